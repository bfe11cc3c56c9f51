// Stand-in for rubensousa's BottomSheetBuilder library (not served): the listener told which menu item was picked in a bottom sheet.
package com.github.rubensousa.bottomsheetbuilder.adapter;

import android.view.MenuItem;

public interface BottomSheetItemClickListener {
    void onBottomSheetItemClick(MenuItem item);
}
