package app.folders;

import com.dalrovo.android.justinstalled.AppDbUtils;

/**
 * Gives empty progress and start handlers, so subclasses implement only the folder callbacks they
 * need.
 */
public abstract class DefaultEditCallbacks implements AppDbUtils.FolderListener {

    @Override
    public void onProgress(int current, int total) {

    }

    @Override
    public void onStart() {

    }
}
