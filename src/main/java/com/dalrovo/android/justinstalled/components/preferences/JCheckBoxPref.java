package com.dalrovo.android.justinstalled.components.preferences;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;

/**
 * Check box preference whose title takes the color given in XML, if any.
 */
public class JCheckBoxPref extends CheckBoxPreference {

    protected int color = 0;

    public JCheckBoxPref(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.color = PrefTitleColor.read(context, attrs);
    }

    public JCheckBoxPref(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.color = PrefTitleColor.read(context, attrs);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        PrefTitleColor.apply(view, this.color);
    }
}
