/*
 * Declares a single no-argument refresh() callback that implementers run on demand.
 */
package app.folders;

public interface Refreshable {
    void refresh();
}
