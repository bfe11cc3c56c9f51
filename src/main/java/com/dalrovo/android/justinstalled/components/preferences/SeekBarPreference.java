/*
 * Reads a seek-bar preference's settings from XML attributes once, at construction, into protected
 * fields for subclasses or binding code to use. The constructor sets the seek-bar layout and then
 * calls readAttributes, which reads the range, thumb size and summary and then hands off to
 * readCommonAttributes for the default value, color and step.
 */
package com.dalrovo.android.justinstalled.components.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.Preference;

import com.dalrovo.android.jinaFS.R;

import app.picker.StyleableIds;

public class SeekBarPreference extends Preference {

    protected int defaultValue = 0;
    protected int color = 0;
    protected int step = 0;
    protected int minValue = 0;
    protected int maxValue = 255;
    protected int thumbSize = 0;
    protected String summary;

    public SeekBarPreference(Context context, AttributeSet attr) {
        this(context, attr, 0);
    }

    /**
     * An unset default value or color keeps the current field value, but an unset step becomes 0.
     */
    private void readCommonAttributes(Context context, AttributeSet attr) {
        TypedArray a = context.obtainStyledAttributes(attr, StyleableIds.commonAttrs);
        this.defaultValue = a.getInt(4, this.defaultValue);
        this.color = a.getColor(0, this.color);
        this.step = a.getInt(2, 0);
        a.recycle();
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.seekBarAttrs);
        // An unset max keeps the 255 field default; other missing attributes read as 0.
        this.maxValue = a.getInt(3, this.maxValue);
        this.minValue = a.getInt(5, 0);
        // Converted to whole pixels and 0 when unset; summary on the next line is null when unset.
        this.thumbSize = a.getDimensionPixelSize(9, 0);
        this.summary = a.getString(7);
        a.recycle();
        readCommonAttributes(context, attrs);
    }

    public SeekBarPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setLayoutResource(R.layout.preference_seekbar);
        readAttributes(context, attrs);
    }
}
