package app.folders;

/**
 * Caller of ShortcutEditHelper: told about a deleted shortcut, a saved one, or asked to refresh
 * when the edit is cancelled.
 */
public interface ShortcutEditCaller {

    void onShortcutItemSelected(Object shortcut);

    void onShortcutSelected(Object shortcut);

    void refresh();
}
