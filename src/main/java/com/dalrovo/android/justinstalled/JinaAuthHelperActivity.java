/*
 * Shows a blocking dialog for one failed startup check and then shuts down the app's visible
 * parts. The request type comes from the "PHT" extra. Code 1020 shows the emulator dialog, 1030
 * shows the broken-signature dialog, and any other value removes the task at once. Closing either
 * dialog calls finishAllActivities. That method finishes the main and sidebar activities, stops
 * the sidebar overlay and the drawer service, and then removes this activity's own task.
 */
package com.dalrovo.android.justinstalled;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.services.DrawerEverywhereService;

public class JinaAuthHelperActivity extends AppCompatActivity {

    /**
     * Read from the "PHT" extra in onCreate. It is 0 when the extra is absent, so the switch falls
     * to its default case and the task is finished without a dialog.
     */
    protected int requestType = 0;
    protected JustInstalledApplication app;
    protected Intent originalIntent;
    /**
     * Set to the most recently created instance in onCreate, so other code can reach the activity
     * statically.
     */
    public static JinaAuthHelperActivity instance = null;

    public static void launch(Context ctx, int pht) {
        launchWithIntent(ctx, pht, null);
    }

    public static void launchWithIntent(Context ctx, int pht, Intent originalIntent) {
        // Request type 1000 is refused before any intent is built, so callers get an
        // IllegalStateException instead of a launch.
        if (pht == 1000) {
            throw new IllegalStateException("Perform Restore is no more allowed here....");
        }
        Intent intent = new Intent(ctx, JinaAuthHelperActivity.class);
        // Starting an activity from a non-Activity context, such as a service or the application,
        // requires FLAG_ACTIVITY_NEW_TASK, or startActivity throws. An Activity caller keeps the
        // launch in its own task.
        if (!(ctx instanceof android.app.Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("PHT", pht);
        // The extra is written only when there is an intent to carry. onCreate checks hasExtra and
        // otherwise leaves originalIntent null.
        if (originalIntent!=null)
            intent.putExtra("ORIGINAL_INTENT", originalIntent);

        ctx.startActivity(intent);
    }

    /**
     * Order matters here. The other activities and the overlay services go first, and finishTask
     * runs last, so this activity is the final visible surface to go away. A null getInstance
     * result simply skips that activity.
     */
    protected void finishAllActivities() {
        if ( JinaMainActivity.getInstance() != null)
            JinaMainActivity.getInstance().finish();

        if (SideBarActivity.getInstance() !=null)
            SideBarActivity.getInstance().finish();

        JustInstalledApplication.getInstance().stopSidebarOverlay();

        DrawerEverywhereService.stopDrawerService();

        finishTask();

    }

    /**
     * finishAndRemoveTask also drops the task from the recents list, unlike plain finish.
     */
    protected void finishTask() {
        finishAndRemoveTask();
    }

    public void showBrokenSignatureDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        // With outside touches ignored, the dialog closes only through the button or the back key.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setTitle(getString(R.string.broken_signature));
        alertDialog.setMessage(getString(R.string.broken_signature_msg));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        // The teardown is tied to dismissal rather than to the button. Back-key cancellation also
        // ends in a dismiss, so every way of closing the dialog reaches finishAllActivities.
        alertDialog.setOnDismissListener( new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finishAllActivities();
            }
        });
        alertDialog.show();
    }

    public void showEmulatorDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        // Same pattern as the broken-signature dialog: closing it by any route runs
        // finishAllActivities.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setTitle(getString(R.string.emulator_detected));
        alertDialog.setMessage(getString(R.string.emulator_detected_msg));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.setOnDismissListener( new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finishAllActivities();
            }
        });
        alertDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before a dialog may be shown, so the dialog has a window behind it.
        setContentView(R.layout.activity_starter);

        app = (JustInstalledApplication) getApplication();
        instance = JinaAuthHelperActivity.this;

        requestType = getIntent().getIntExtra("PHT", 0);

        originalIntent = null;

        // originalIntent stays null when the extra is missing.
        if (getIntent().hasExtra("ORIGINAL_INTENT")) {
            originalIntent = (Intent) getIntent().getParcelableExtra("ORIGINAL_INTENT");
        } else {
            originalIntent = null;
        }

        // Example: launch(ctx, 1030) sets requestType to 1030 and shows the broken-signature
        // dialog. launch(ctx, 5) reaches default and removes the task with no UI.
        switch (requestType) {
            case 1020:
                showEmulatorDialog();
                break;
            case 1030:
                showBrokenSignatureDialog();
                break;
            default:
                finishTask();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request type 1000 is rejected here as well, matching the check in launchWithIntent.
        if (requestType == 1000) {
            throw new IllegalStateException("Perform Restore is no more allowed here....");
        }
    }
}
