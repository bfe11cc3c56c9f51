package com.dalrovo.android.justinstalled;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.github.paolorotolo.appintro.AppIntroBase;
import com.github.paolorotolo.appintro.ISlidePolicy;
import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.List;

import app.picker.IntroSlideFragment;
import app.picker.IntroSlidePrivacy;
import app.picker.WelcomeFragment;
import logging.LogTags;

/**
 * First-run intro: a welcome slide and the data statement, which must be accepted before the app
 * reads any data. Also opened again from the navigation drawer, to show the intro
 * (SECOND_TIME) or only the statement that was accepted.
 */
public class ThemeChooserActivity extends AppIntroBase {

    public static ThemeChooserActivity instance;

    private final List<Fragment> slides = new ArrayList<>();
    private DotIndicatorController indicatorController;
    private Button doneButton;
    private boolean secondTime = false;
    private boolean statementOnly = false;
    private int currentSlide = 0;

    /**
     * Asks for the data consent; once it is given, the original intent is started again.
     */
    public static void startForCookies(Activity activity, Intent originalIntent) {
        Intent intent = new Intent(activity, ThemeChooserActivity.class);
        if (originalIntent != null) {
            intent.putExtra("ORIGINAL_INTENT", originalIntent);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    /**
     * Shows the data statement that was accepted, with a close button only.
     */
    public static void startForStatement(Activity activity, Intent originalIntent) {
        Intent intent = new Intent(activity, ThemeChooserActivity.class);
        intent.putExtra("STATEMENT", true);
        if (originalIntent != null) {
            intent.putExtra("ORIGINAL_INTENT", originalIntent);
        }
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        instance = this;
        ThemeUtils.applyMainTheme(this);
        super.onCreate(savedInstanceState);
        secondTime = getIntent().getBooleanExtra("SECOND_TIME", false);
        statementOnly = getIntent().getBooleanExtra("STATEMENT", false);

        // The pager goes into the intro layout, above the dots and the done button.
        ViewGroup pagerParent = (ViewGroup) getPager().getParent();
        if (pagerParent != null) {
            pagerParent.removeView(getPager());
        }
        setContentView(R.layout.activity_theme_chooser);
        ((FrameLayout) findViewById(R.id.introPagerFrame)).addView(getPager());

        if (!statementOnly) {
            slides.add(WelcomeFragment.newInstance(R.layout.intro_welcome));
        }
        IntroSlidePrivacy privacySlide = IntroSlidePrivacy.newInstance(R.layout.intro_privacy);
        // Already accepted: the statement is shown with the close button only.
        privacySlide.setPolicyAccepted(JustInstalledApplication.cookiesAccepted && (statementOnly || secondTime));
        privacySlide.setForcedVisible(statementOnly);
        slides.add(privacySlide);

        getPager().setAdapter(new SlidesAdapter(getSupportFragmentManager()));
        getPager().addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                Fragment previous = slides.get(currentSlide);
                if (previous instanceof IntroSlideFragment) {
                    ((IntroSlideFragment) previous).onSlideDeselected();
                }
                currentSlide = position;
                if (slides.get(position) instanceof IntroSlideFragment) {
                    ((IntroSlideFragment) slides.get(position)).onSlideSelected();
                }
                indicatorController.selectPosition(position);
                updateDoneButton();
            }
        });

        indicatorController = new DotIndicatorController();
        ((FrameLayout) findViewById(R.id.introIndicator)).addView(indicatorController.newInstance(this));
        indicatorController.initialize(slides.size());
        indicatorController.setLayoutVisibility(slides.size() > 1 ? View.VISIBLE : View.GONE);

        doneButton = findViewById(R.id.btnIntroDone);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNextPressed();
            }
        });
        updateDoneButton();
    }

    @Override
    protected void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    private boolean isLastSlide() {
        return getPager().getCurrentItem() >= slides.size() - 1;
    }

    private void updateDoneButton() {
        doneButton.setText(isLastSlide() ? R.string.intro_done : R.string.intro_next);
    }

    /**
     * A slide with a policy keeps the user on it until the policy is respected.
     */
    protected void onNextPressed() {
        Fragment slide = slides.get(getPager().getCurrentItem());
        if (slide instanceof ISlidePolicy && !((ISlidePolicy) slide).isPolicyRespected() && !JustInstalledApplication.cookiesAccepted) {
            ((ISlidePolicy) slide).onUserIllegallyRequestedNextPage();
            Toast.makeText(this, R.string.intro_accept_first, Toast.LENGTH_SHORT).show();
            return;
        }
        if (isLastSlide()) {
            onIntroDone();
        } else {
            getPager().goToNextSlide();
        }
    }

    /**
     * Stores the consent on the first run, then goes back to the screen that asked for it.
     */
    protected void onIntroDone() {
        if (!JustInstalledApplication.cookiesAccepted && JustInstalledApplication.privacyAccepted) {
            JustInstalledApplication.acceptCookies();
        }
        SharedPreferences cookiesPreferences = getSharedPreferences("coockiesPreferences", MODE_PRIVATE);
        cookiesPreferences.edit().putBoolean("introFinished", true).apply();
        if (getApplication() instanceof JustInstalledApplication) {
            ((JustInstalledApplication) getApplication()).themeChooserDone = true;
        }
        if (!secondTime && !statementOnly) {
            Intent original = getIntent().getParcelableExtra("ORIGINAL_INTENT");
            Intent next = original != null ? original : new Intent(this, JinaMainActivity.class);
            next.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(next);
            } catch (Exception e) {
                Log.e(LogTags.TAG, "Error in onIntroDone", e);
            }
        }
        setResult(RESULT_OK);
        finish();
    }

    private class SlidesAdapter extends FragmentPagerAdapter {

        SlidesAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return slides.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            slides.set(position, fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            return slides.size();
        }
    }
}
