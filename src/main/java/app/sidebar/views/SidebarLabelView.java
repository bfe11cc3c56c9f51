/*
 * A TextView for a row's text. Its minimum height, layout size, weight, layout gravity, text
 * gravity and text colour come from styled attributes, with dimension and colour resources or
 * fixed constants as fallbacks.
 */
package app.sidebar.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import res.AttrRes;
import res.ColorRes;
import res.DimenRes;
import res.StyleRes;

public class SidebarLabelView extends TextView {

    public SidebarLabelView(Context context) {
        this(context, null);
    }

    public SidebarLabelView(Context context, AttributeSet attrs) {
        this(context, attrs, StyleRes.labelStyle);
    }

    public SidebarLabelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        int defaultLabelHeight = (int) getResources().getDimension(DimenRes.labelMinHeight);
        int defaultLabelHeightAlt = (int) getResources().getDimension(DimenRes.labelMinHeightAlt);
        int defaultTextColor = getResources().getColor(ColorRes.labelDefaultTextColor);

        TypedArray a = context.obtainStyledAttributes(attrs, AttrRes.labelAttrs, defStyleAttr, 0);

        int labelHeight = (int) a.getDimension(AttrRes.labelMinHeightAttr, defaultLabelHeight);
        int labelHeightAlt = (int) a.getDimension(AttrRes.labelMinHeightAltAttr, defaultLabelHeightAlt);
        int labelLayoutWidth = a.getLayoutDimension(AttrRes.labelWidthAttr, LinearLayout.LayoutParams.MATCH_PARENT);
        int labelLayoutHeight = a.getLayoutDimension(AttrRes.labelHeightAttr, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Resolves a colour value or colour resource set on the attribute, and otherwise falls
        // back to the resource colour read above.
        int labelTextColor = a.getColor(AttrRes.labelTextColor, defaultTextColor);
        setGravity(a.getInt(AttrRes.labelGravityAttr, Gravity.CENTER_VERTICAL));

        // The default weight of 1 lets the label take the width a horizontal LinearLayout parent
        // has left after unweighted siblings, such as the icon with its default weight of 0.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(labelLayoutWidth, labelLayoutHeight);
        params.width = labelLayoutWidth;
        params.height = labelLayoutHeight;
        params.weight = a.getFloat(AttrRes.labelWeight, 1.0f);
        params.gravity = a.getInteger(AttrRes.labelLayoutGravity, Gravity.END | Gravity.CENTER_VERTICAL);
        setLayoutParams(params);

        setMinHeight(labelHeight);
        setMinHeight(labelHeightAlt);
        setTextColor(labelTextColor);
        a.recycle();
    }
}
