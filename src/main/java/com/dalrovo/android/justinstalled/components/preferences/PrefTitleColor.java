package com.dalrovo.android.justinstalled.components.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import com.sa90.onepreference.widgets.CustomPreferenceCategory;

import app.picker.StyleableIds;

/**
 * The title color that the check box and switch preferences take from XML, if any.
 */
final class PrefTitleColor {

    private PrefTitleColor() {
    }

    /**
     * The color given in XML, or 0 when none is.
     */
    static int read(Context context, AttributeSet attr) {
        TypedArray a = context.obtainStyledAttributes(attr, StyleableIds.commonAttrs);
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /**
     * A color of 0 means none was set, so the default styling is left alone.
     */
    static void apply(View view, int color) {
        if (color != 0) {
            CustomPreferenceCategory.setTitleColor(view, color);
        }
    }
}
