package com.dalrovo.android.justinstalled.components.preferences;

import android.content.Context;
import android.preference.SwitchPreference;
import android.util.AttributeSet;
import android.view.View;

/**
 * Switch preference whose title takes the color given in XML, if any.
 */
public class CustomSwPref extends SwitchPreference {

    protected int color = 0;

    public CustomSwPref(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.color = PrefTitleColor.read(context, attrs);
    }

    public CustomSwPref(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.color = PrefTitleColor.read(context, attrs);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        PrefTitleColor.apply(view, this.color);
    }
}
