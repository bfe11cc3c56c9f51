package listeners;

/**
 * Reads the app list again after the search text or the filters changed.
 */
public interface ActionConfirmListener {

    void readAppList(boolean scrollToTop);

    void onLoadingChanged(boolean isLoading);
}
