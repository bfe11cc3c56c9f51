/*
 * Supplies empty onProgress and onStarted bodies, so subclasses of this abstract listener need not
 * write them.
 */
package app.folders;

import com.dalrovo.android.justinstalled.JinaBaseActivity;

public abstract class DefaultEditCallbacks implements JinaBaseActivity.ProgressListener {

    @Override
    public void onProgress(int current, int total) {

    }

    @Override
    public void onStarted() {

    }
}
