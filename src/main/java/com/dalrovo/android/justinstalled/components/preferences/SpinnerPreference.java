/*
 * Base for spinner-style preferences that load their option labels and values from string-array
 * resources named in XML. The constructor sets the spinner layout, then readEntryArrays fills
 * entries and entryValues and calls readCommonAttributes for the default value, color and step.
 * Subclasses get these values as protected fields.
 */
package com.dalrovo.android.justinstalled.components.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.Preference;

import com.dalrovo.android.jinaFS.R;

import app.picker.StyleableIds;

public abstract class SpinnerPreference extends Preference {

    protected int defaultValue = 0;
    protected int color = 0;
    protected int step = 0;
    protected String[] entries = new String[0];
    protected String[] entryValues = new String[0];
    private int valueIndex = 0;

    public SpinnerPreference(Context context, AttributeSet attr) {
        this(context, attr, 0);
    }

    private void readCommonAttributes(Context context, AttributeSet attr) {
        TypedArray a = context.obtainStyledAttributes(attr, StyleableIds.commonAttrs);
        this.defaultValue = a.getInt(4, this.defaultValue);
        this.color = a.getColor(0, this.color);
        this.step = a.getInt(2, 0);
        a.recycle();
    }

    private void readEntryArrays(Context context, AttributeSet attr) {
        TypedArray a = context.obtainStyledAttributes(attr, StyleableIds.spinnerAttrs);
        // A resource id of 0 means the attribute is absent, so the array keeps its empty default
        // instead of being loaded; each of the two arrays is checked on its own.
        int entriesId = a.getResourceId(0, 0);
        if (entriesId!=0) {
            this.entries = context.getResources().getStringArray(entriesId);
        }
        int entryValuesId = a.getResourceId(1, 0);
        if (entryValuesId!=0) {
            this.entryValues = context.getResources().getStringArray(entryValuesId);
        }
        a.recycle();
        readCommonAttributes(context, attr);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    public SpinnerPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setLayoutResource(R.layout.preference_spinner);
        readEntryArrays(context, attrs);
    }
}
