/*
 * A fragment slide in an AppIntro pager that shows privacy and data-use texts, reveals them with a
 * timed fade, and lets the user accept or decline. onCreateView inflates the layout given to
 * newInstance, and onViewCreated binds the views and picks which buttons to show.
 * manageScreenContent then runs on every visibility change, including the first from
 * onViewCreated. The policyAccepted, forcedVisible and userVisible flags are shared between these
 * steps, so the setters should be called before the view is created. Accepting sets the global
 * JustInstalledApplication flag and moves the pager on, while declining asks for confirmation and
 * closes the app's task.
 */
package app.picker;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.github.paolorotolo.appintro.AppIntroBase;
import com.github.paolorotolo.appintro.ISlidePolicy;
import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.JustInstalledApplication;

import logging.LogTags;

import org.sufficientlysecure.htmltextview.HtmlTextView;

public class IntroSlidePrivacy extends IntroSlideFragment implements ISlidePolicy {

    private int layoutResId;
    private HtmlTextView privacyMessageView;
    private HtmlTextView dataMessageView;
    private Button okCookiesButton;
    private Button koCookiesButton;
    private TextView privacyPopup;
    /**
     * When true, manageScreenContent plays the reveal even while the slide is not visible to the
     * user.
     */
    private boolean forcedVisible = false;
    /**
     * Puts the slide in review mode: only the close button is shown, there is no intro popup, and
     * OK finishes the activity with RESULT_OK.
     */
    private boolean policyAccepted = false;
    private ViewGroup contentLayout;
    private Button closeCookiesButton;
    private ViewGroup buttonsLayout;
    private ScrollView scrollContent;
    /**
     * Last value from setUserVisibleHint, kept so that onViewCreated can apply a hint that arrived
     * before the view existed.
     */
    private boolean userVisible = false;
    /**
     * Recomputed as !policyAccepted on each manageScreenContent call and read again later by the
     * delayed animation runnable.
     */
    private boolean showPopup = true;

    /**
     * Prefers rootView, which onCreateView assigns, and falls back to getView(); returns null if
     * neither exists yet.
     */
    private View findChildView(int p) {
        if (rootView != null) {
            return rootView.findViewById(p);
        } else {
            if (getView() != null) {
                return getView().findViewById(p);
            } else {
                return null;
            }
        }
    }

    /**
     * The View parameter is unused; it is there only so this method fits View.OnClickListener as a
     * method reference.
     */
    private void finishIfAccepted(View v) {
        if (policyAccepted) {
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }

    }

    /**
     * The parameter shadows the userVisible field, so callers pass the value they want applied
     * right now.
     */
    private void manageScreenContent(boolean userVisible) {
        Log.v(LogTags.TAG, String.format("IntroSlidePrivacy.manageScreenContent: %s", userVisible));

        // se e' stato accettato non mostro popup
        showPopup = !policyAccepted;

        // Any one of forced, accepted or visible starts the reveal; contentLayout is null before
        // onViewCreated, and then nothing happens.
        if (forcedVisible || policyAccepted || userVisible) {
            if (contentLayout != null) {
                contentLayout.setVisibility(View.INVISIBLE);
                if (policyAccepted) {
                    okCookiesButton.setAlpha(1.0f);
                    okCookiesButton.setText(R.string.ok);
                    findChildView(R.id.txtDataAgreement).setVisibility(View.GONE);
                }
                if (showPopup) {
                    privacyPopup.setVisibility(View.VISIBLE);
                } else {
                    privacyPopup.setVisibility(View.GONE);
                }
                if (!policyAccepted) {
                    // Buttons stay hidden until the fade-in ends or the fallback timer below
                    // fires, whichever comes first.
                    buttonsLayout.setVisibility(View.INVISIBLE);
                }
                // Animations start 200 ms later on the calling thread's looper, after the
                // visibility changes above.
                new Handler().postDelayed(new Runnable() {
                    public void run() {

                        AnimationSet animSet = new AnimationSet(true);

                        // impacchetta l'animazione e poi fai vedere
                        privacyPopup.clearAnimation();
                        // The popup fades out from 1500 ms to 3300 ms, and fillAfter keeps it
                        // transparent afterwards.
                        if (showPopup) {
                            Animation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
                            fadeOutAnimation.setDuration(1800);
                            fadeOutAnimation.setStartOffset(1500);
                            fadeOutAnimation.setFillAfter(true);
                            privacyPopup.setAnimation(fadeOutAnimation);
                            animSet.addAnimation(fadeOutAnimation);
                        }

                        contentLayout.setVisibility(View.VISIBLE);
                        contentLayout.clearAnimation();
                        final Animation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
                        fadeInAnimation.setDuration(1200);
                        // With the popup, the content fades in from 1300 ms to 2500 ms, so it
                        // overlaps the popup's fade-out; without the popup it runs from 0 to 1200
                        // ms.
                        if (showPopup) {
                            fadeInAnimation.setStartOffset(1300);
                        }

                        fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // Once the content is fully shown, the popup is removed and its
                                // touch listener dropped, so later touches reach the content.
                                if (animation == fadeInAnimation) {
                                    Log.v(LogTags.TAG, String.format("IntroSlidePrivacy.onAnimationEnd: %d",
                                            System.currentTimeMillis()));
                                    privacyPopup.setVisibility(View.GONE);
                                    privacyPopup.setOnTouchListener(null);
                                    buttonsLayout.setVisibility(View.VISIBLE);
                                    System.gc();
                                }
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }

                            @Override
                            public void onAnimationStart(Animation animation) {
                                Log.v(LogTags.TAG, String.format("IntroSlidePrivacy.onAnimationStart: %d",
                                        System.currentTimeMillis()));

                            }
                        });

                        // Each animation is attached to its own view and also added to animSet,
                        // which is then started.
                        contentLayout.setAnimation(fadeInAnimation);
                        animSet.addAnimation(fadeInAnimation);

                        animSet.start();
                    }
                }, 200);

                // Fallback that shows the buttons after 1800 + Math.round(1500 * 1.5) = 1800 +
                // 2250 = 4050 ms, whatever the animation listener does.
                rootView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (buttonsLayout != null) {
                                buttonsLayout.setVisibility(View.VISIBLE);
                            }
                        } catch (Exception ex) {
                            Log.e(LogTags.TAG, "Error in run", ex);
                        }
                    }
                }, 1800 + Math.round(1500 * 1.5));
            }
        } else {
            // While hidden, the content is kept invisible and the popup is left ready, so the
            // reveal can replay when the slide becomes visible.
            if (contentLayout != null) {
                contentLayout.setVisibility(View.INVISIBLE);
                if (showPopup) {
                    privacyPopup.setVisibility(View.VISIBLE);
                }
            }
        }

    }

    /**
     * The layout id travels in the arguments Bundle, which survives fragment recreation; onCreate
     * reads it back.
     */
    public static IntroSlidePrivacy newInstance(int layoutResId) {
        IntroSlidePrivacy frag = new IntroSlidePrivacy();

        Bundle args = new Bundle();
        args.putInt("layoutResId", layoutResId);
        frag.setArguments(args);
        return frag;
    }

    @Override
    protected int getLayoutId() {
        return layoutResId;
    }

    @Override
    public boolean isPolicyRespected() {
        // True only when the global privacy flag is set and this slide is not in review mode, so
        // the pager may leave the slide only during first-run acceptance.
        return JustInstalledApplication.privacyAccepted && policyAccepted == false;
    }

    /**
     * Sets the global privacy flag first, so the isPolicyRespected check that follows passes
     * unless policyAccepted is true; it advances only for visible slides hosted by an
     * AppIntroBase.
     */
    protected void advanceIfRespected(boolean userVisible) {
        if (!JustInstalledApplication.privacyAccepted) {
            JustInstalledApplication.acceptPrivacy();
        }
        if (isPolicyRespected() && getActivity() != null && getActivity() instanceof AppIntroBase) {
            if (userVisible) {
                ((AppIntroBase) getActivity()).getPager().goToNextSlide();
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the argument, layoutResId stays 0.
        if ((getArguments() != null) && getArguments().containsKey("layoutResId")) {
            this.layoutResId = getArguments().getInt("layoutResId");
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.v(LogTags.TAG, String.format("IntroSlidePrivacy.onViewCreated: ", ""));

        // The layout must contain every id looked up here, because the results are used without
        // null checks.
        privacyPopup = (TextView) findChildView(R.id.privacyIntroPopup);
        dataMessageView = (HtmlTextView) findChildView(R.id.htmlMsgData);
        dataMessageView.setHtml(getString(R.string.privacy_stm_data_html));
        privacyMessageView = (HtmlTextView) findChildView(R.id.htmlMsgPrivacy);
        privacyMessageView.setHtml(getString(R.string.privacy_stm_html));
        scrollContent = (ScrollView) findChildView(R.id.scrollContent);
        contentLayout = (ViewGroup) findChildView(R.id.layContent);
        // Both groups start hidden; manageScreenContent decides when they appear.
        contentLayout.setVisibility(View.INVISIBLE);
        buttonsLayout = (ViewGroup) findChildView(R.id.layButtons);
        buttonsLayout.setVisibility(View.INVISIBLE);

        privacyPopup.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d(LogTags.TAG, String.format("IntroSlidePrivacy.onClick: txtPrivacyIntroPopup"));

                // A touch-down while the popup is still animating skips the popup and moves the
                // content fade-in's start offset from 1300 ms to 750 ms; other touches are not
                // consumed.
                if (privacyPopup.getAnimation() != null && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    privacyPopup.clearAnimation();

                    privacyPopup.setVisibility(View.GONE);

                    if (contentLayout.getAnimation() != null) {
                        contentLayout.getAnimation().setStartOffset(750);
                    }
                    privacyPopup.setVisibility(View.GONE);
                    return true;
                } else {
                    return false;
                }
            }
        });

        okCookiesButton = (Button) findChildView(R.id.btnOkCookies);
        okCookiesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In review mode OK closes the activity with RESULT_OK; otherwise it records
                // acceptance and moves to the next slide.
                if (policyAccepted) {
                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();
                } else {
                    advanceIfRespected(true);
                }
            }
        });

        koCookiesButton = (Button) findChildView(R.id.btnKoCookies);
        koCookiesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Declining needs confirmation: Yes calls finishAffinity, which closes every
                // activity of this affinity below this one in the task, and Cancel only dismisses
                // the dialog.
                AlertDialog.Builder mb = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.exit_confirm)
                        .setMessage(R.string.must_accept_data)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                getActivity().finishAffinity();
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                mb.show();
            }
        });
        closeCookiesButton = (Button) findChildView(R.id.btnCloseCookies);
        closeCookiesButton.setOnClickListener(this::finishIfAccepted);

        // Button visibility is set only here, so setPolicyAccepted must be called before the view
        // is created to take effect.
        if (policyAccepted) {
            closeCookiesButton.setVisibility(View.VISIBLE);
            okCookiesButton.setVisibility(View.GONE);
            koCookiesButton.setVisibility(View.GONE);
        } else {
            closeCookiesButton.setVisibility(View.GONE);
            okCookiesButton.setVisibility(View.VISIBLE);
            koCookiesButton.setVisibility(View.VISIBLE);
        }

        // Applies a visibility hint that may have arrived before the view existed.
        manageScreenContent(userVisible);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Log.v(LogTags.TAG, String.format("IntroSlidePrivacy.setUserVisibleHint: %s, %s, %s",
                isVisibleToUser, userVisible, rootView != null));

        // Stored even without a view, so that onViewCreated can replay it later.
        userVisible = isVisibleToUser;
        // Before onCreateView there are no views to change; the stored value is used later
        // instead.
        if (rootView != null) {
            manageScreenContent(isVisibleToUser);
        }
    }

    @Override
    public void onSlideDeselected() {
        // Slide 2 is a hard-coded label used only in the log.
        Log.d(LogTags.TAG, String.format("Slide %s has been deselected.", "2"));
    }

    @Override
    public void onSlideSelected() {
        Log.d(LogTags.TAG, String.format("Slide %s has been selected.", "2"));
    }

    @Override
    public void onResume() {
        Log.v(LogTags.TAG, String.format("IntroSlidePrivacy.onResume: ", ""));
        super.onResume();
    }

    @Override
    public void onUserIllegallyRequestedNextPage() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.v(LogTags.TAG, String.format("IntroSlidePrivacy.onCreateView: ", ""));
        // rootView is assigned here, which enables findChildView and the setUserVisibleHint
        // updates.
        rootView = inflater.inflate(layoutResId, container, false);
        return rootView;
    }

    /**
     * Read by manageScreenContent, so it should be set before the slide is shown.
     */
    public void setForcedVisible(boolean forcedVisible) {
        this.forcedVisible = forcedVisible;
    }

    /**
     * Changes button layout and popup behaviour; it should be set before the view is created.
     */
    public void setPolicyAccepted(boolean policyAccepted) {
        this.policyAccepted = policyAccepted;
    }
}
