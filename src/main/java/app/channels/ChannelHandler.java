/*
 * Contract for offering an element to a channel and closing it with a cause.
 */
package app.channels;

public interface ChannelHandler {
    public Object offerElement(Object itemPicker);
    public boolean closeWith(Throwable throwable);
}
