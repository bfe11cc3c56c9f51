/*
 * Supplies a layout resource ID through its single method, getLayoutId.
 */
package prefs;

public interface ValueProvider {
    int getLayoutId();
}
