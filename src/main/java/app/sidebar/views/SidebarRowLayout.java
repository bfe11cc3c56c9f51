/*
 * A horizontal LinearLayout used as a row container. Its width is match_parent unless an attribute
 * sets it, and its height comes from an attribute or falls back to a dimension resource. Its
 * background likewise comes from an attribute or a default drawable. Unlike SidebarItemLayout, it
 * sets no padding, minimum size, child gravity or clickable state.
 */
package app.sidebar.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import res.AttrRes;
import res.DimenRes;
import res.DrawableRes;
import res.StyleRes;

public class SidebarRowLayout extends LinearLayout {

    public SidebarRowLayout(Context context) {
        this(context, null);
    }

    public SidebarRowLayout(Context context, AttributeSet attrs) {
        this(context, attrs, StyleRes.rowStyle);
    }

    public SidebarRowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray a = context.obtainStyledAttributes(attrs, AttrRes.rowLayoutAttrs, defStyleAttr, 0);

        Drawable defaultBackgroundRes = getResources().getDrawable(DrawableRes.rowDefaultBackgroundAlt);
        // getDimensionPixelSize rounds to whole pixels, so a 47.6px dimension gives a 48px default
        // height. A style can replace it with an exact size, match_parent or wrap_content.
        int defaultLabelHeight = getResources().getDimensionPixelSize(DimenRes.rowDefaultHeight);

        ViewGroup.LayoutParams params = getLayoutParams();

        int layoutRowWidth = a.getLayoutDimension(AttrRes.rowLayoutWidthAttr, LayoutParams.MATCH_PARENT);
        int layoutRowHeight = a.getLayoutDimension(AttrRes.rowLayoutHeightAttr, defaultLabelHeight);

        if (params == null) {
            params = new ViewGroup.LayoutParams(layoutRowWidth, layoutRowHeight);
        } else {
            params.width = layoutRowWidth;
            params.height = layoutRowHeight;
        }
        setOrientation(LinearLayout.HORIZONTAL);

        // The attribute's drawable takes precedence; the default is used only when XML and style
        // leave it unset.
        Drawable selectableItemBackground = a.getDrawable(AttrRes.rowLayoutBackgroundAttr);
        if (selectableItemBackground != null) {
            setBackgroundDrawable(selectableItemBackground);
        } else {
            setBackgroundDrawable(defaultBackgroundRes);
        }

        setLayoutParams(params);

        a.recycle();
    }
}
