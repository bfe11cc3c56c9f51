// Stand-in for the OnePreference library's CustomPreferenceCategory (not served): a preference category, plus the title tint this app calls.
package com.sa90.onepreference.widgets;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class CustomPreferenceCategory extends PreferenceCategory {

    public CustomPreferenceCategory(Context context) {
        super(context);
    }

    public CustomPreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomPreferenceCategory(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Colours the title text of a bound preference view; a view without a title is left as it is.
     */
    public static void setTitleColor(View view, int color) {
        View title = view.findViewById(android.R.id.title);
        if (title instanceof TextView) {
            ((TextView) title).setTextColor(color);
        }
    }
}
