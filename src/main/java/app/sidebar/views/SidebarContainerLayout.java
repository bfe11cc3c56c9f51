/*
 * A vertical LinearLayout whose width and height come from styled attributes, with wrap_content as
 * the fallback for each when neither the XML nor the default style supplies a value.
 */
package app.sidebar.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import res.AttrRes;
import res.StyleRes;

public class SidebarContainerLayout extends LinearLayout {

    public SidebarContainerLayout(Context context) {
        this(context, null);
    }

    /**
     * With no XML attributes, as from the one-argument constructor, every value comes from the
     * default style that StyleRes.containerStyle resolves to, or from the fixed fallbacks.
     */
    public SidebarContainerLayout(Context context, AttributeSet attrs) {
        this(context, attrs, StyleRes.containerStyle);
    }

    public SidebarContainerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(LinearLayout.VERTICAL);

        TypedArray a = context.obtainStyledAttributes(attrs, AttrRes.layoutAttrs, defStyleAttr, 0);

        // Existing params are updated in place and new ones are created otherwise; a parent that
        // later assigns its own params replaces these values.
        ViewGroup.LayoutParams params = getLayoutParams();
        int layoutHeight = a.getLayoutDimension(AttrRes.heightAttr, ViewGroup.LayoutParams.WRAP_CONTENT);
        int layoutWidth = a.getLayoutDimension(AttrRes.widthAttr, ViewGroup.LayoutParams.WRAP_CONTENT);

        if (params == null) {
            params = new ViewGroup.LayoutParams(layoutWidth, layoutHeight);
        } else {
            params.width = layoutWidth;
            params.height = layoutHeight;
        }
        setLayoutParams(params);
        a.recycle();
    }
}
