package com.dalrovo.android.justinstalled.components.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.SwitchPreference;
import android.util.AttributeSet;
import android.view.View;

import com.sa90.onepreference.widgets.CustomPreferenceCategory;

import app.picker.StyleableIds;

/**
 * Switch preference whose title takes the color given in XML, if any.
 */
public class CustomSwPref extends SwitchPreference {

    protected int color = 0;

    public CustomSwPref(Context context, AttributeSet attrs) {
        super(context, attrs);
        readCommonAttributes(context, attrs);
    }

    public CustomSwPref(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readCommonAttributes(context, attrs);
    }

    private void readCommonAttributes(Context context, AttributeSet attr) {
        TypedArray a = context.obtainStyledAttributes(attr, StyleableIds.commonAttrs);
        this.color = a.getColor(0, this.color);
        a.recycle();
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // A color of 0 means none was set, so the default styling is left alone.
        if (this.color != 0) {
            CustomPreferenceCategory.setTitleColor(view, this.color);
        }
    }
}
