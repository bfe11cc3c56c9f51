package com.dalrovo.android.justinstalled.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.dalrovo.android.justinstalled.services.workers.CalcAppSizeServiceWorker;

import logging.LogTags;

/**
 * Front door for the app size calculation. From API 26 the request goes to
 * CalcAppSizeServiceWorker as an intent URI; below that this service runs the delegate.
 */
public class CalcAppSizeService extends Service {
    protected static CalcAppSizeDelegate delegate = new CalcAppSizeDelegate();

    /**
     * Calculates the size of every app; the result notification is shown when it is done.
     */
    public static void startCalcAll(Context context, String referInfo) {
        Log.v(LogTags.TAG, String.format("CalcAppSizeService.startCalcAll: "));

        if (!"axjkf".equals(referInfo))
            throw new UnsupportedOperationException("Refer invalid");

        Intent serviceIntent = new Intent(context, CalcAppSizeService.class);
        serviceIntent.setAction("CALC_ALL");
        serviceIntent.putExtra("NOTIFY", true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Data.Builder data = new Data.Builder();
            data.putString("INTENT", serviceIntent.toUri(0));
            data.putString("ACTION", "CALC_ALL");
            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(CalcAppSizeServiceWorker.class)
                    .setInputData(data.build())
                    .addTag("CALC_APP_SIZE_SERVICE_WORKER_TAG")
                    .build();
            WorkManager.getInstance(context).enqueue(request);
        } else {
            context.startService(serviceIntent);
        }
    }

    @Override
    public void onCreate() {
        Log.v(LogTags.TAG, String.format("CalcAppSizeService.onCreate: "));
        delegate.onCreate(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return delegate.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        Log.d(LogTags.TAG, String.format("CalcAppSizeService.onDestroy: "));
        delegate.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
