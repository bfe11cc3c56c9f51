/*
 * Callback pair that reports an entry being selected or cleared, plus refresh.
 */
package app.folders;

public interface SelectionListener extends Refreshable {
    public void onSelected(Object appEntry);
    public void onCleared(Object appEntry);
}
