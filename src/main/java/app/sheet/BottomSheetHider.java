/*
 * Hides a bottom sheet 300 ms later by posting the state change to a Handler on the main looper,
 * so the call may come from any thread.
 */
package app.sheet;

import android.os.Handler;
import android.os.Looper;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

public abstract class BottomSheetHider {
    public static void hideSheetDelayed(final BottomSheetBehavior behaviour) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                behaviour.setState(BottomSheetBehavior.STATE_HIDDEN);
            }
        }, 300);
    }

}
