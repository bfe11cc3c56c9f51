/*
 * Spinner preference that reads the common attribute set a second time into its own defaultValue2,
 * color2 and step2 fields. Because both readCommonAttributes methods are private, neither
 * overrides the other: the parent's runs inside the super constructor, then this one runs, so both
 * sets of fields hold the same attribute values.
 */
package com.dalrovo.android.justinstalled.components.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import app.picker.StyleableIds;

public class ThemePreference extends SpinnerPreference {

    protected int defaultValue2 = 0;
    protected int color2 = 0;
    protected int step2 = 0;
    private final LayoutInflater layoutInflater;

    public ThemePreference(Context context, AttributeSet attr) {
        this(context, attr, 0);
    }

    private void readCommonAttributes(Context context, AttributeSet attr) {
        TypedArray a = context.obtainStyledAttributes(attr, StyleableIds.commonAttrs);
        this.defaultValue2 = a.getInt(4, this.defaultValue2);
        this.color2 = a.getColor(0, this.color2);
        this.step2 = a.getInt(2, 0);
        a.recycle();
    }

    public ThemePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.layoutInflater = LayoutInflater.from(getContext());
        readCommonAttributes(context, attrs);
    }
}
