// Stand-in for rubensousa's BottomSheetBuilder library (not served): the bottom sheet dialog that lists a menu's items and reports the picked one.
package com.github.rubensousa.bottomsheetbuilder;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.github.rubensousa.bottomsheetbuilder.adapter.BottomSheetItemClickListener;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * Built by BottomSheetBuilder. A picked item closes the sheet and is then handed to the listener.
 * A title set on the dialog is shown above the items.
 */
public class BottomSheetMenuDialog extends BottomSheetDialog implements BottomSheetItemClickListener {

    private BottomSheetItemClickListener itemClickListener;
    private boolean expandOnStart;
    private TextView titleView;

    public BottomSheetMenuDialog(Context context, int theme) {
        super(context, theme);
    }

    void setItemClickListener(BottomSheetItemClickListener listener) {
        this.itemClickListener = listener;
    }

    void setExpandOnStart(boolean expandOnStart) {
        this.expandOnStart = expandOnStart;
    }

    void setTitleView(TextView titleView) {
        this.titleView = titleView;
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        if (titleView != null) {
            titleView.setText(title);
            titleView.setVisibility(title != null && title.length() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setTitle(int titleId) {
        setTitle(getContext().getText(titleId));
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (expandOnStart) {
            getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    @Override
    public void onBottomSheetItemClick(MenuItem item) {
        dismiss();
        if (itemClickListener != null) {
            itemClickListener.onBottomSheetItemClick(item);
        }
    }
}
