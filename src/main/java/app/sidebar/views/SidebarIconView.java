/*
 * An ImageView sized for a LinearLayout row. Its width, height, side margins, weight and gravity
 * come from styled attributes, with dimension resources as fallbacks, and the image is scaled down
 * to fit its bounds while staying centred.
 */
package app.sidebar.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import res.AttrRes;
import res.DimenRes;
import res.StyleRes;

public class SidebarIconView extends ImageView {

    public SidebarIconView(Context context) {
        this(context, null);
    }

    public SidebarIconView(Context context, AttributeSet attrs) {
        this(context, attrs, StyleRes.iconStyle);
    }

    public SidebarIconView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // getDimension returns float pixels and the cast truncates, so 47.6px becomes 47. The
        // margins below use getDimensionPixelSize, which would round an attribute of 47.6px to 48.
        int defaultIconSize = (int) getResources().getDimension(DimenRes.iconWidth);
        int defaultIconHeight = (int) getResources().getDimension(DimenRes.iconHeight);
        int defaultIconMarginLeft = (int) getResources().getDimension(DimenRes.iconMarginLeft);
        int defaultIconMarginRight = (int) getResources().getDimension(DimenRes.iconMarginRight);

        TypedArray a = context.obtainStyledAttributes(attrs, AttrRes.iconAttrs, defStyleAttr, 0);

        int maxHeight = (int) a.getDimension(AttrRes.iconMaxHeight, defaultIconSize);
        int maxHeightAlt = (int) a.getDimension(AttrRes.iconMaxHeightAlt, defaultIconHeight);

        int iconWidth = a.getLayoutDimension(AttrRes.iconWidthAttr, defaultIconSize);
        int iconHeight = a.getLayoutDimension(AttrRes.iconHeightAttr, defaultIconHeight);

        // LinearLayout.LayoutParams are used because weight and gravity are read only by a
        // LinearLayout parent.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(iconWidth, iconHeight);

        params.rightMargin = a.getDimensionPixelSize(AttrRes.iconMarginRightAttr, defaultIconMarginRight);
        params.leftMargin = a.getDimensionPixelSize(AttrRes.iconMarginLeftAttr, defaultIconMarginLeft);
        params.width = iconWidth;
        params.height = iconHeight;
        // A default weight of 0 keeps the icon at its own width instead of sharing the row's
        // leftover space.
        params.weight = a.getFloat(AttrRes.iconWeight, 0.0f);
        params.gravity = a.getInteger(AttrRes.iconGravity, Gravity.START | Gravity.CENTER_VERTICAL);

        setScaleType(ScaleType.CENTER_INSIDE);
        setMaxHeight(maxHeight);
        setMaxHeight(maxHeightAlt);
        setLayoutParams(params);
        a.recycle();
    }
}
