package popupmenu;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalrovo.android.justinstalled.utils.AppDbUtils;

import menuanimation.MenuAnimator;

/**
 * A popup list of the visible items of a Menu, dropped down from an anchor view. Each row shows
 * the item's icon and title; a tap closes the popup and reports the item's id.
 */
public class PowerMenu {

    public interface OnDismissListener {
        void call();
    }

    private final PopupWindow popupWindow;
    private final View contentView;
    private final View anchor;
    private final boolean animated;
    private final MenuAnimator animator;

    private PowerMenu(final Builder builder) {
        this.anchor = builder.anchor;
        this.animated = builder.animated;
        this.animator = builder.animator;
        Context context = builder.context;

        final LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        int padH = AppDbUtils.dpToPx(context, 16);
        int padV = AppDbUtils.dpToPx(context, 12);
        if (builder.menu != null) {
            for (int i = 0; i < builder.menu.size(); i++) {
                final MenuItem item = builder.menu.getItem(i);
                if (!item.isVisible()) continue;
                TextView row = new TextView(context);
                row.setText(item.getTitle());
                row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(padH, padV, padH, padV);
                row.setEnabled(item.isEnabled());
                if (builder.textColor != null) row.setTextColor(builder.textColor);
                Drawable icon = item.getIcon();
                if (icon != null) {
                    row.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null);
                    row.setCompoundDrawablePadding(padH);
                }
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popupWindow.dismiss();
                        if (builder.itemClickListener != null) {
                            builder.itemClickListener.onItemClick(v, item.getItemId());
                        }
                    }
                });
                list.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
        ScrollView scroll = new ScrollView(context);
        scroll.addView(list);
        if (builder.backgroundColor != null) scroll.setBackgroundColor(builder.backgroundColor);
        contentView = scroll;

        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(builder.backgroundColor != null ? builder.backgroundColor : 0xFFFFFFFF));
        popupWindow.setElevation(AppDbUtils.dpToPx(context, 8));
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (builder.dismissListener != null) builder.dismissListener.call();
            }
        });
    }

    public void show() {
        popupWindow.showAsDropDown(anchor);
        if (animated && animator != null) animator.animateIn(contentView);
    }

    public boolean isShowing() {
        return popupWindow.isShowing();
    }

    public void dismiss(boolean animate) {
        if (!popupWindow.isShowing()) return;
        if (animate && animator != null) {
            animator.animateOut(contentView, new Runnable() {
                @Override
                public void run() {
                    popupWindow.dismiss();
                }
            });
        } else {
            popupWindow.dismiss();
        }
    }

    public static class Builder {
        private final Context context;
        private final View anchor;
        private Menu menu;
        private boolean animated = true;
        private MenuAnimator animator;
        private OnMenuItemClickListener itemClickListener;
        private OnDismissListener dismissListener;
        private Integer backgroundColor;
        private Integer textColor;

        public Builder(Context context, View anchor) {
            this.context = context;
            this.anchor = anchor;
        }

        public Builder setMenu(Menu menu) {
            this.menu = menu;
            return this;
        }

        public Builder setAnimated(boolean animated) {
            this.animated = animated;
            return this;
        }

        public Builder setAnimation(MenuAnimator animator) {
            this.animator = animator;
            return this;
        }

        public Builder setOnItemClickListener(OnMenuItemClickListener listener) {
            this.itemClickListener = listener;
            return this;
        }

        public Builder setOnDismissListener(OnDismissListener listener) {
            this.dismissListener = listener;
            return this;
        }

        public Builder setBackgroundColor(int color) {
            this.backgroundColor = color;
            return this;
        }

        public Builder setTextColor(int color) {
            this.textColor = color;
            return this;
        }

        public PowerMenu build() {
            return new PowerMenu(this);
        }
    }
}
