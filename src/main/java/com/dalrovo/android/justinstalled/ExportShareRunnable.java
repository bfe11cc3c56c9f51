/*
 * Offers to share exported files once an export finishes: either asks first with a dialog whose OK
 * and No buttons are handled by StartShareClickListener and DismissClickListener, which read this
 * object's fields, or starts the share activity directly. A missing share target produces a toast
 * and any other failure a generic error.
 */
package com.dalrovo.android.justinstalled;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;

import com.dalrovo.android.jinaFS.R;

import java.util.ArrayList;
import java.util.List;

import app.folders.ShareIntents;

class ExportShareRunnable
        implements Runnable
{
    /**
     * Read by both click listeners after run has returned.
     */
    final JinaBaseActivity activity;
    final boolean showShareDialog;
    final ArrayList uris;
    final List items;

    ExportShareRunnable(JinaBaseActivity jinaBaseActivity, boolean showShareDialog, ArrayList uris, List items)
    {
        this.activity = jinaBaseActivity;
        this.showShareDialog = showShareDialog;
        this.uris = uris;
        this.items = items;
    }

    @Override
    public void run()
    {
        try
        {
            if (this.showShareDialog)
            {
                AlertDialog localAlertDialog = new AlertDialog.Builder(this.activity).create();
                localAlertDialog.setCanceledOnTouchOutside(false);
                localAlertDialog.setTitle(R.string.also_share);
                localAlertDialog.setMessage(this.activity.getString(R.string.apk_saved_also_share));
                DialogInterface.OnClickListener okListener = new StartShareClickListener(this);
                DialogInterface.OnClickListener noListener = new DismissClickListener(this);
                localAlertDialog.setButton(-1, this.activity.getString(R.string.ok), okListener);
                localAlertDialog.setButton(-2, this.activity.getString(R.string.no), noListener);
                localAlertDialog.show();
            }
            else
            {
                // More than one item gives a multi-item share intent; request code 400 matches the
                // one StartShareClickListener uses, so results arrive with the same code from both
                // paths.
                this.activity.startActivityForResult(ShareIntents.createShareIntent(activity, uris, this.items.size() > 1), 400);
            }
        }
        catch (ActivityNotFoundException localActivityNotFoundException)
        {
            this.activity.showToast(this.activity.getString(R.string.no_export_activity));
        }
        catch (Exception localException)
        {
            this.activity.showGenericError();
        }
    }
}
