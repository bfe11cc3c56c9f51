/*
 * A ScrollView whose width, height and background come from styled attributes. Both sizes fall
 * back to wrap_content, and a default drawable is used when no background is set. It reads the
 * same attribute array, AttrRes.layoutAttrs, as SidebarContainerLayout, but through its own scroll
 * indices.
 */
package app.sidebar.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ScrollView;

import res.AttrRes;
import res.DrawableRes;
import res.StyleRes;

public class SidebarScrollView extends ScrollView {

    public SidebarScrollView(Context context) {
        this(context, null);
    }

    public SidebarScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, StyleRes.scrollStyle);
    }

    public SidebarScrollView(Context context, AttributeSet attrs, int defStyleAttr) {

        super(context, attrs, defStyleAttr);

        Drawable defaultBackgroundRes = getResources().getDrawable(DrawableRes.scrollDefaultBackground);

        // Recycled at the end, after the last read, because the array must not be read once
        // recycled.
        TypedArray a = context.obtainStyledAttributes(attrs, AttrRes.layoutAttrs, defStyleAttr, 0);

        Drawable backgroundDrawable = a.getDrawable(AttrRes.scrollBackgroundAttr);
        int layoutScrollHeight = a.getLayoutDimension(AttrRes.scrollHeightAttr, ViewGroup.LayoutParams.WRAP_CONTENT);
        int layoutScrollWidth = a.getLayoutDimension(AttrRes.scrollWidthAttr, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Existing params are updated in place and new ones are created otherwise; whatever size
        // results, a ScrollView still hosts at most one direct child.
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(layoutScrollWidth, layoutScrollHeight);
        } else {
            params.width = layoutScrollWidth;
            params.height = layoutScrollHeight;
        }
        setLayoutParams(params);
        if (backgroundDrawable != null) {
            setBackgroundDrawable(backgroundDrawable);
        } else {
            setBackgroundDrawable(defaultBackgroundRes);
        }
        a.recycle();
    }
}
