/*
 * Forwards each result to a single ResultListener along with the request code fixed at
 * construction, so one listener can tell several receivers apart. The Handler passed to the
 * ResultReceiver constructor decides which thread runs the callback.
 */
package com.dalrovo.android.common.receivers;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.os.ResultReceiver;

public class JinaResultReceiver extends ResultReceiver {

    public static String RECEIVER_TAG = "receiverTag";

    private int requestCode;

    private boolean enabled = true;

    private ResultListener listener;

    public JinaResultReceiver(int requestCode, Handler handler) {
        super(handler);
        this.requestCode = requestCode;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
       // If no listener has been set yet, the result is dropped and not kept for later.
       if (listener != null) {
           // A null bundle is replaced with an empty one, so the listener never receives null and
           // can add the flag below.
           if (resultData == null) {
               resultData = new Bundle();
           }
           // A disabled receiver still delivers the result, marked only with WAS_DISABLED set to
           // true.
           if (! enabled) {
               resultData.putBoolean("WAS_DISABLED", true);
           }

           listener.onResult(requestCode, resultCode, resultData);
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public static interface ResultListener {
        void onResult(int requestCode, int resultCode, Bundle resultData);
    }


    public void setListener(ResultListener listener) {
        this.listener = listener;
    }
}
