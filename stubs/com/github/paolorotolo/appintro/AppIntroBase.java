// Stand-in for the AppIntro library (not served in a usable form): an activity that shows its slides in an AppIntroViewPager, with the members this app calls.
package com.github.paolorotolo.appintro;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Subclasses give the pager its adapter; the pager is the activity's content.
 */
public abstract class AppIntroBase extends AppCompatActivity {

    protected AppIntroViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pager = new AppIntroViewPager(this);
        pager.setId(View.generateViewId());
        setContentView(pager);
    }

    public AppIntroViewPager getPager() {
        return pager;
    }
}
