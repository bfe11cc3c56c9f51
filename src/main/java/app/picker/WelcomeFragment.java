/*
 * Welcome page whose layout resource id comes through the arguments set in newInstance. When the
 * view is created, the title and message are hidden, an optional translation note is shown or
 * hidden, and a usage counter is marked. When the page becomes visible to the user, a task run 200
 * ms later gives the title rainbow colors, shows it and fades the message in.
 */
package app.picker;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import com.hanks.htextview.rainbow.RainbowTextView;
import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.utils.UsageCounter;
import logging.LogTags;

public class WelcomeFragment extends BaseFragment {
	/**
	 * Stays 0 when the arguments lack the key.
	 */
	private int layoutResId;

	private TextView messageView;
	private TextView descriptionView;


    /**
     * The id goes into the arguments bundle, so it is restored when the framework recreates the
     * fragment.
     */
    public static WelcomeFragment newInstance(int layoutResId)
    {
    	WelcomeFragment pane = new WelcomeFragment();
        Bundle args = new Bundle();
        args.putInt("layoutResId", layoutResId);
        pane.setArguments(args);
        return pane;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments()!= null && getArguments().containsKey("layoutResId"))
        layoutResId = getArguments().getInt("layoutResId");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(layoutResId, container, false);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		rootView.findViewById(R.id.txtWelcome).setVisibility(View.INVISIBLE);
		messageView = (TextView) rootView.findViewById(R.id.txtMsg);

		descriptionView = (TextView) rootView.findViewById(R.id.descr2);
		// The description view is optional in the layout. It is shown only when the
		// translation-in-progress boolean resource is true.
		if (descriptionView != null && getResources().getBoolean(R.bool.translation_in_progess))
			descriptionView.setVisibility(View.VISIBLE);
		else if (descriptionView != null)
			descriptionView.setVisibility(View.GONE);


		if (com.dalrovo.android.justinstalled.utils.AppSettings.isTablet(getContext()))
			messageView.setGravity(Gravity.CENTER);

		messageView.setVisibility(View.INVISIBLE);

		// Marks the counter each time the view is created, not only the first time.
		UsageCounter.markUsed(getContext(), "translation_in_progress_shown");
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		if (isVisibleToUser) {
			// The delay gives the view time to exist. If it runs before the view is created, the
			// animation is skipped.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					if (rootView == null || messageView == null)
						return;

					// Opaque white, then white with lower alpha. The symmetric array dims the
					// middle of the rainbow gradient.
					int colorY = 0xFFFFFFFF;
					int colorX = 0xCCFFFFFF;
					int color1 = 0xAAFFFFFF;

					int colorsTitle[] = {colorY, colorX, color1, colorX, colorY};

			        // If the title is missing or not a RainbowTextView, the error is logged and
			        // the message still fades in.
			        try {
						RainbowTextView tv = rootView.findViewById(R.id.txtWelcome);
						tv.setColors(colorsTitle);
						rootView.findViewById(R.id.txtWelcome).setVisibility(View.VISIBLE);
					} catch (Exception e) {
				        Log.e(LogTags.TAG, "Error in run", e);
					}

					Animation anim = new AlphaAnimation(0.0f, 1.0f);

					// Clearing any running animation first makes each repeated visibility restart
					// the fade from fully transparent.
					messageView.clearAnimation();
					messageView.setVisibility(View.VISIBLE);

					anim.setDuration(1000);
					messageView.setAnimation(anim);
					anim.start();
				}

			}, 200);
		}
	}

}
