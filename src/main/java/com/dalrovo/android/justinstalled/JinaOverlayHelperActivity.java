/*
 * Invisible launcher step that opens SideBarActivity and then finishes at once. Its context is
 * wrapped with the system locale, and the static instance is set on each creation.
 */
package com.dalrovo.android.justinstalled;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.dalrovo.android.justinstalled.utils.LocaleHelper;

public class JinaOverlayHelperActivity extends Activity {

    public static JinaOverlayHelperActivity instance = null;

    public void openSideBar() {
        Intent intent = new Intent(this, SideBarActivity.class);
        // NO_ANIMATION suppresses the transition into the sidebar. BROUGHT_TO_FRONT and
        // RESET_TASK_IF_NEEDED are launch flags passed to the system as part of the same start
        // request.
        int flags = Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED|
                Intent.FLAG_ACTIVITY_NO_ANIMATION;
        intent.setFlags(flags);
        startActivity(intent);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.wrapWithSystemLocale(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        instance = JinaOverlayHelperActivity.this;

        Log.v("JinaOverlayHelper","onCreate");
        openSideBar();
        // finish runs right after startActivity, so this activity never stays on screen behind the
        // sidebar.
        finish();
    }

}
