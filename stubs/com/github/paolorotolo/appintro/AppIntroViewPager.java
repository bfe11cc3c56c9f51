// Stand-in for the AppIntro library (not served in a usable form): the pager of an intro's slides, with the members this app calls.
package com.github.paolorotolo.appintro;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

public class AppIntroViewPager extends ViewPager {

    public AppIntroViewPager(Context context) {
        super(context);
    }

    public AppIntroViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Moves to the following slide; on the last slide it stays.
     */
    public void goToNextSlide() {
        setCurrentItem(getCurrentItem() + 1);
    }
}
