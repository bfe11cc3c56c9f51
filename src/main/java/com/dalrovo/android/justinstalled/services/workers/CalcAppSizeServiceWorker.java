/*
 * Runs the app size calculation from WorkManager by rebuilding the intent stored in its input data
 * and handing it to a CalcAppSizeDelegate.
 */
package com.dalrovo.android.justinstalled.services.workers;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;
import com.dalrovo.android.justinstalled.services.CalcAppSizeDelegate;
import logging.LogTags;

import java.net.URISyntaxException;

public class CalcAppSizeServiceWorker extends Worker {
    private String action;
    private Intent intent;

    public CalcAppSizeServiceWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        action = workerParams.getInputData().getString("ACTION");
        try {
            // The intent travels as a URI string under INTENT; if parsing throws, intent stays
            // null and onStartCommand later only logs and shows a toast.
            intent = Intent.parseUri(workerParams.getInputData().getString("INTENT"), 0);
        } catch (URISyntaxException ex) {
            Log.e(LogTags.TAG, "Error in CalcAppSizeServiceWorker", ex);
        }
    }

    @Override
    public Result doWork() {
        Log.v(LogTags.TAG, String.format("CalcAppSizeServiceWorker.doWork: "));
        final CalcAppSizeDelegate delegate = new CalcAppSizeDelegate();
        // With a null service the delegate never calls stopSelf; the request is queued on the
        // delegate's own thread, so success is reported before the pass finishes.
        delegate.onCreate(null);
        delegate.onStartCommand(intent, 0, 0);

        return Result.success();
    }

}
