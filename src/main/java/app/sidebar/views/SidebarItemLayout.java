/*
 * A horizontal LinearLayout for one sidebar entry, clickable only if the attribute or resource
 * says so. Its minimum size, layout width and height, child gravity, padding and background each
 * come from a styled attribute. Each one falls back to a resource or a fixed layout constant, so a
 * theme or XML can restyle every row without code.
 */
package app.sidebar.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import res.AttrRes;
import res.BoolRes;
import res.DimenRes;
import res.DrawableRes;
import res.StyleRes;

public class SidebarItemLayout extends LinearLayout {
    public SidebarItemLayout(Context context) {
        this(context, null);
    }

    public SidebarItemLayout(Context context, AttributeSet attrs) {
        this(context, attrs, StyleRes.itemStyle);
    }

    public SidebarItemLayout(Context context, AttributeSet attrs, int defStyleAttr) {

        super(context, attrs, defStyleAttr);

        TypedArray a = context.obtainStyledAttributes(attrs, AttrRes.rowAttrs, defStyleAttr, 0);

        Drawable defaultBackgroundRes = getResources().getDrawable(DrawableRes.rowDefaultBackground);
        float defaultLabelWidth = getResources().getDimension(DimenRes.rowMinWidth);
        float defaultLabelHeight = getResources().getDimension(DimenRes.rowMinHeight);
        boolean defaultClickable = getResources().getBoolean(BoolRes.rowDefaultClickable);

        float rowMinWidth = a.getDimension(AttrRes.rowMinWidthAttr, defaultLabelWidth);
        float rowMinHeight = a.getDimension(AttrRes.rowMinHeightAttr, defaultLabelHeight);

        ViewGroup.LayoutParams params = getLayoutParams();
        // Minimum sizes are truncated pixel values; a row whose children are smaller is still
        // measured at least this large.
        setMinimumWidth((int) rowMinWidth);
        setMinimumHeight((int) rowMinHeight);

        int layoutRowWidth = a.getLayoutDimension(AttrRes.rowWidthAttr, ViewGroup.LayoutParams.MATCH_PARENT);
        int layoutRowHeight = a.getLayoutDimension(AttrRes.rowHeightAttr, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Plain ViewGroup.LayoutParams carry only width and height, defaulting to match_parent
        // width and wrap_content height; they stand until a parent assigns its own.
        if (params == null) {
            params = new ViewGroup.LayoutParams(layoutRowWidth, layoutRowHeight);
        } else {
            params.width = layoutRowWidth;
            params.height = layoutRowHeight;
        }
        // A clickable row receives press state for a state-list background and consumes the
        // touches that reach it.
        setClickable(a.getBoolean(AttrRes.rowClickableAttr, defaultClickable));
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(a.getInteger(AttrRes.rowGravityAttr, Gravity.CENTER_VERTICAL));

        // The resource default is truncated to int before it serves as the float fallback, and the
        // result is truncated again, so fractional pixels are dropped either way.
        int paddingTop = (int) a.getDimension(AttrRes.rowPaddingTopAttr, (int) getResources().getDimension(DimenRes.paddingTop));
        int paddingBottom = (int) a.getDimension(AttrRes.rowPaddingBottomAttr, (int) getResources().getDimension(DimenRes.paddingBottom));
        int paddingLeft = (int) a.getDimension(AttrRes.rowPaddingLeftAttr, (int) getResources().getDimension(DimenRes.paddingLeft));
        int paddingRight = (int) a.getDimension(AttrRes.rowPaddingRightAttr, (int) getResources().getDimension(DimenRes.paddingRight));
        setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

        // A background set by XML or the style wins; the preloaded default drawable is used only
        // when the attribute is absent.
        Drawable selectableItemBackground = a.getDrawable(AttrRes.rowBackgroundAttr);
        if (selectableItemBackground != null) {
            setBackgroundDrawable(selectableItemBackground);
        } else {
            setBackgroundDrawable(defaultBackgroundRes);
        }

        setLayoutParams(params);

        a.recycle();
    }
}
