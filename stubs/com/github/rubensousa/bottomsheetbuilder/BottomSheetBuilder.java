// Stand-in for rubensousa's BottomSheetBuilder library (not served): builds a bottom sheet dialog listing a menu's items, with the members this app calls.
package com.github.rubensousa.bottomsheetbuilder;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.github.rubensousa.bottomsheetbuilder.adapter.BottomSheetItemClickListener;

/**
 * Collects a menu, a layout mode and colours, and turns them into a BottomSheetMenuDialog. In
 * list mode each visible item is a row with its icon and title; in grid mode the items fill rows
 * of GRID_COLUMNS cells. An item with a sub-menu becomes a title followed by the sub-menu's items.
 */
public class BottomSheetBuilder {

    public static final int MODE_LIST = 0;
    public static final int MODE_GRID = 1;

    private static final int GRID_COLUMNS = 3;

    private final Context context;
    private final int theme;
    private int mode = MODE_LIST;
    private boolean expandOnStart = false;
    private Menu menu;
    private Integer backgroundColor;
    private Integer itemTextColor;
    private Integer iconTintColor;
    private Integer titleTextColor;
    private BottomSheetItemClickListener itemClickListener;

    public BottomSheetBuilder(Context context) {
        this(context, 0);
    }

    public BottomSheetBuilder(Context context, int theme) {
        this.context = context;
        this.theme = theme;
    }

    public BottomSheetBuilder setMode(int mode) {
        this.mode = mode;
        return this;
    }

    public BottomSheetBuilder expandOnStart(boolean expandOnStart) {
        this.expandOnStart = expandOnStart;
        return this;
    }

    public BottomSheetBuilder setMenu(Menu menu) {
        this.menu = menu;
        return this;
    }

    public BottomSheetBuilder setBackgroundColor(int color) {
        this.backgroundColor = color;
        return this;
    }

    public BottomSheetBuilder setItemTextColor(int color) {
        this.itemTextColor = color;
        return this;
    }

    public BottomSheetBuilder setIconTintColor(int color) {
        this.iconTintColor = color;
        return this;
    }

    public BottomSheetBuilder setTitleTextColor(int color) {
        this.titleTextColor = color;
        return this;
    }

    public BottomSheetBuilder setItemClickListener(BottomSheetItemClickListener listener) {
        this.itemClickListener = listener;
        return this;
    }

    public BottomSheetMenuDialog createDialog() {
        final BottomSheetMenuDialog dialog = new BottomSheetMenuDialog(context, theme);
        dialog.setExpandOnStart(expandOnStart);
        dialog.setItemClickListener(itemClickListener);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        if (backgroundColor != null) {
            content.setBackgroundColor(backgroundColor);
        }
        TextView titleView = createTitleView(null);
        titleView.setVisibility(View.GONE);
        content.addView(titleView);
        dialog.setTitleView(titleView);
        if (menu != null) {
            addItems(content, menu, dialog);
        }

        NestedScrollView scrollView = new NestedScrollView(context);
        scrollView.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setContentView(scrollView);
        return dialog;
    }

    private void addItems(LinearLayout content, Menu menu, BottomSheetMenuDialog dialog) {
        LinearLayout row = null;
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (!item.isVisible()) {
                continue;
            }
            if (item.hasSubMenu()) {
                row = null;
                content.addView(createTitleView(item.getTitle()));
                addItems(content, item.getSubMenu(), dialog);
                continue;
            }
            View itemView = createItemView(item, dialog);
            if (mode == MODE_GRID) {
                if (row == null || row.getChildCount() == GRID_COLUMNS) {
                    row = new LinearLayout(context);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    row.setWeightSum(GRID_COLUMNS);
                    content.addView(row);
                }
                row.addView(itemView, new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            } else {
                content.addView(itemView);
            }
        }
    }

    private TextView createTitleView(CharSequence title) {
        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        int padding = dp(16);
        titleView.setPadding(padding, padding, padding, dp(8));
        if (titleTextColor != null) {
            titleView.setTextColor(titleTextColor);
        }
        return titleView;
    }

    private View createItemView(final MenuItem item, final BottomSheetMenuDialog dialog) {
        LinearLayout itemView = new LinearLayout(context);
        boolean grid = mode == MODE_GRID;
        itemView.setOrientation(grid ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        itemView.setGravity(grid ? Gravity.CENTER : Gravity.CENTER_VERTICAL);
        int padding = dp(16);
        itemView.setPadding(padding, grid ? dp(12) : padding, padding, grid ? dp(12) : padding);
        itemView.setEnabled(item.isEnabled());

        Drawable icon = item.getIcon();
        if (icon != null) {
            ImageView iconView = new ImageView(context);
            if (iconTintColor != null) {
                // The tint goes on a copy, so the menu item's own icon keeps its colours.
                Drawable.ConstantState state = icon.getConstantState();
                icon = (state != null ? state.newDrawable(context.getResources()) : icon).mutate();
                icon.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
            }
            iconView.setImageDrawable(icon);
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(24), dp(24));
            if (grid) {
                iconParams.bottomMargin = dp(8);
            } else {
                iconParams.rightMargin = dp(32);
            }
            itemView.addView(iconView, iconParams);
        }

        TextView textView = new TextView(context);
        textView.setText(item.getTitle());
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, grid ? 14 : 16);
        if (grid) {
            textView.setGravity(Gravity.CENTER);
        }
        if (itemTextColor != null) {
            textView.setTextColor(itemTextColor);
        }
        itemView.addView(textView);

        itemView.setOnClickListener(v -> dialog.onBottomSheetItemClick(item));
        return itemView;
    }

    private int dp(int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics()));
    }
}
