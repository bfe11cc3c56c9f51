/*
 * Shows the about screen and alternates its promo between a share and a rate panel. It counts
 * openings in private preferences, and the parity of that count picks both the inflated promo
 * layout and what the promo image does on click. It also fills the legal and info text from raw
 * HTML resources, replacing placeholders in the info text. It shows the process start time and the
 * last share time. Tapping the container closes the dialog, and the logo opens a web page.
 */
package app.picker;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.format.DateFormat;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.JustInstalledApplication;
import com.dalrovo.android.justinstalled.utils.AppFileUtils;

import app.sidebar.prefs.AppInfoLibrary;
import logging.LogTags;

public class AboutDialog extends Dialog {

    protected ImageView logoView;
    protected ImageView rateView;
    /**
     * Taken from the application singleton when the dialog is built, not when it is created, so it
     * is ready before onCreate reads preferences and timestamps.
     */
    protected JustInstalledApplication app = JustInstalledApplication.getInstance();

    public AboutDialog(ContextWrapper context) {
        super(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Android requires window features before setContentView; calling this afterwards throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.about);

        // The stub exists only until inflate() replaces it, so its layout must be chosen before
        // that call.
        ViewStub promoLayoutStub = (ViewStub) findViewById(R.id.promoStub);

        final SharedPreferences prefs = app.getSharedPreferences("apptweet", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();

        findViewById(R.id.aboutContainer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });


        // The stored count starts at 0, so the first opening gives 1 (odd, rate panel), the second
        // gives 2 (even, share panel), and so on.
        final long launchCount = prefs.getLong("about_launch_count", 0) + 1;


        editor.putLong("about_launch_count", launchCount);

        // alternate between the share and the rate promo on each launch
        if (launchCount % 2 == 0) {
            promoLayoutStub.setLayoutResource(R.layout.about_share);
        } else {
            promoLayoutStub.setLayoutResource(R.layout.about_rate);
        }

        // apply() writes in the background; this method keeps using the local launchCount, so it
        // does not wait for the write.
        editor.apply();
        promoLayoutStub.inflate();

        TextView tv = (TextView) findViewById(R.id.legal_text);
        // The legal HTML becomes styled text, and Linkify then also turns plain URLs, emails and
        // phone numbers in it into links.
        tv.setText(Html.fromHtml(AppFileUtils.readRawResource(getContext(), R.raw.legal)));
        tv.setLinkTextColor(Color.BLUE);

        Linkify.addLinks(tv, Linkify.ALL);

        TextView tvST = (TextView) findViewById(R.id.start_time);
        int myPid = android.os.Process.myPid();
        // Shows the process start time as a medium date plus time, followed by the current process
        // id.
        tvST.setText(DateFormat.getMediumDateFormat(getContext()).format(Long.valueOf(app.startTimeMillis)) + " "
                + DateFormat.getTimeFormat(getContext()).format(Long.valueOf(app.startTimeMillis)) + " (pid:" + myPid + ")");

        TextView tvET = (TextView) findViewById(R.id.enabled_time);
        tvET.setText(DateFormat.getMediumDateFormat(getContext()).format(Long.valueOf(app.lastShareTime)) + " "
                + DateFormat.getTimeFormat(getContext()).format(Long.valueOf(app.lastShareTime)));
        // A zero timestamp means no share was recorded, so the line is hidden even though its text
        // was already formatted.
        if (app.lastShareTime == 0) {
            tvET.setVisibility(View.GONE);
        } else {
            tvET.setVisibility(View.VISIBLE);
        }

        TextView info_text = (TextView) findViewById(R.id.info_text);
        String txt = AppFileUtils.readRawResource(getContext(), R.raw.info);

        // Each placeholder is replaced in every place it occurs; the app name is the label the
        // package manager reports.
        txt = txt.replace("##APP_NAME##", app.getApplicationInfo().loadLabel(app.getPackageManager()));

        try {
            txt = txt.replace("##APP_VERSION##", app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // If the app's own package info cannot be found, the version placeholder gets a fixed
            // literal so the text never shows the raw token.
            txt = txt.replace("##APP_VERSION##", "2");
        }

        txt = txt.replace("##HELP_URL##", AppInfoLibrary.helpUrl);

        info_text.setText(Html.fromHtml(txt));
        info_text.setLinkTextColor(Color.BLUE);

        Linkify.addLinks(info_text, Linkify.ALL);


        logoView = (ImageView) findViewById(R.id.imgLogo);
        logoView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Uri uri = Uri.parse("http://www.vendor.example/mobile-apps");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                getContext().startActivity(intent);
            }
        });

        logoView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // A long press only adds a breadcrumb to the Crashlytics log; returning true
                // consumes it, so the click handler does not also run.
                FirebaseCrashlytics.getInstance().log("pressed imgLogo");
                return true;
            }
        });

        rateView = (ImageView) findViewById(R.id.imageRate);
        rateView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Uses the same parity as the layout choice, so an even count shares the app and
                // an odd count opens the store listing; a missing store app shows a toast instead
                // of crashing.
                if (launchCount % 2 == 0) {
                    try {
                        app.shareApp();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        getContext().startActivity(new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=com.dalrovo.android.jinaFS")));
                    } catch (Exception e) {
                        Toast.makeText(app, "Sorry, Google Play Store is not available in your device", Toast.LENGTH_SHORT).show();
                        Log.e(LogTags.TAG, "Error in onClick", e);
                    }

                }

            }
        });
    }

}
