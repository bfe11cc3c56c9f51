// Stand-in for the OnePreference library's Placeholder (not served): the preference-screen element that stands for the preferences of another XML resource.
package com.sa90.onepreference.widgets;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * The headers parser expands it into the referenced resource's headers; on a preference screen
 * itself it takes no room.
 */
public class Placeholder extends Preference {

    public Placeholder(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSelectable(false);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View view = new View(getContext());
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        return view;
    }
}
