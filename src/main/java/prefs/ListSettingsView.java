/*
 * Supplies a list screen's ListView, an adapter built from items, a wrapping FrameLayout and the
 * row layout ID.
 */
package prefs;

import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.List;

/**
 * Interface for list management activities
 */
public interface ListSettingsView {
    ListView getListView();
    ArrayAdapter createAdapter(List items);
    FrameLayout getFrameLayout();
    int getItemLayoutId();
}
