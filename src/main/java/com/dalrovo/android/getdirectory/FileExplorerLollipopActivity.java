/*
 * Lets the user pick a directory through the system document-tree picker. It either hands the
 * chosen tree back to the caller or, when started by a share intent, copies the shared items into
 * that tree. onCreate gathers the shared Uris into pendingUris and launches the picker;
 * onActivityResult stores targetUri and starts copyPendingFiles. A background task copies the head
 * item of the queue on each pass. When a name already exists, it sets copying and shows an
 * overwrite dialog on the UI thread, then blocks on lock until a dialog button clears copying,
 * optionally sets overwriteNext, and wakes it.
 */
package com.dalrovo.android.getdirectory;

import android.app.Activity;
import androidx.documentfile.provider.DocumentFile;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.components.slimsidebar.services.SidebarOverlayService;
import com.dalrovo.android.justinstalled.utils.AppFileUtils;
import com.dalrovo.android.justinstalled.utils.AppUtils;
import com.dalrovo.android.justinstalled.utils.ThemeUtils;
import logging.LogTags;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;

public class FileExplorerLollipopActivity extends AppCompatActivity {

    /**
     * True when launched with ACTION_SEND or ACTION_SEND_MULTIPLE; onActivityResult uses it to
     * choose between copying and just returning the picked tree.
     */
    public boolean shareMode = false;
    private ProgressDialog progressDialog;
    /**
     * Queue of shared Uris, head first; the head is removed only after it is copied, fails or is
     * skipped. Stays null outside share mode.
     */
    public ArrayList pendingUris;
    /**
     * Tree Uri chosen in the picker; every copy writes into it.
     */
    private Uri targetUri;

    /**
     * Set while an overwrite dialog waits on the user; the copy loop waits on lock until a dialog
     * button clears it. Read and written under lock.
     */
    protected Boolean copying = false;
    protected final Object lock = new Object();
    /**
     * One-shot flag set by the overwrite button; the copy loop consumes and resets it, so only the
     * retried head item is overwritten.
     */
    private boolean overwriteNext = false;


    /**
     * Called when the activity is first created.
     *
     * @param savedInstanceState If the activity is being re-initialized after
     *                           previously being shut down then this Bundle contains the data it most
     *                           recently supplied in onSaveInstanceState(Bundle).  <b>Note: Otherwise it is null.</b>
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeUtils.applyMainTheme(this);
        super.onCreate(savedInstanceState);

        if (AppUtils.equals(Intent.ACTION_SEND, getIntent().getAction())
                || AppUtils.equals(Intent.ACTION_SEND_MULTIPLE, getIntent().getAction())) {
            // Selection from Open with
            shareMode = true;
            pendingUris = new ArrayList();

            if (AppUtils.equals(Intent.ACTION_SEND, getIntent().getAction())) {
                if (getIntent().hasExtra(Intent.EXTRA_STREAM)) {
                    // A single share carries one Uri in EXTRA_STREAM, while a multiple share
                    // carries a list of them.
                    pendingUris.add((Uri) getIntent().getExtras().get(Intent.EXTRA_STREAM));
                }
            } else if (AppUtils.equals(Intent.ACTION_SEND_MULTIPLE, getIntent().getAction())) {
                if (getIntent().hasExtra(Intent.EXTRA_STREAM)) {
                    pendingUris.addAll(getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM));
                }
            }
        } else {
            shareMode = false;
        }
        // The picker is launched in both modes; request code 3341 is matched again in
        // onActivityResult.
        Intent openDirectoryIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);

        startActivityForResult(openDirectoryIntent, 3341);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (requestCode == 3341) {
            if (resultCode == Activity.RESULT_OK) {
                targetUri = resultData.getData();
                // Grant permission for the persistable state
                final int takeFlags = resultData.getFlags()
                        & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // Keeping only the read and write grant bits of the result makes access to the
                // tree persist beyond this activity.
                getContentResolver().takePersistableUriPermission(targetUri, takeFlags);

                if (shareMode) {
                    copyPendingFiles();
                } else {
                    // Outside share mode, the picker's result Intent, tree Uri included, is passed
                    // straight back to the caller.
                    setResult(Activity.RESULT_OK, resultData);
                    finish();
                }
                Log.d(LogTags.TAG, String.format("Open Directory result Uri : %s", resultData.getData()));
            } else {
                // A cancelled picker cancels this activity too, and nothing is copied.
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        }
    }


    private void copyPendingFiles() {
        showProgress();

        copying = false;
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                boolean hasErrors = false;
                // Each pass handles the head item; the outer loop ends once the queue is empty.
                while (pendingUris.size() > 0) {
                    synchronized (lock) {
                        // Waits while a dialog is open. wait releases lock, so the dialog buttons
                        // can take it, change the queue and notify. An interrupt clears copying
                        // and ends the wait.
                        while (copying) {
                            try {
                                lock.wait();
                            } catch (InterruptedException e) {
                                copying = false;
                                Log.e(LogTags.TAG, "Wait interrupted in copyFile", e);
                            }
                        }
                        // The skip button may have emptied the queue during the wait; continue
                        // then re-tests the outer condition and leaves the loop.
                        if (pendingUris.size() == 0) {
                            continue;
                        }
                        boolean overwrite = overwriteNext;
                        overwriteNext = false;
                        // A name conflict returns true with copying set, so it is not counted as
                        // an error.
                        if (!copyUri((Uri) pendingUris.get(0), overwrite)) {
                            hasErrors = true;
                        }
                        // After a conflict the head stays queued, so the next pass can retry it
                        // with overwrite, or the skip button removes it. Example: queue [a, b]
                        // with a already in the target; one pass sets copying, keeps a and waits,
                        // then overwrite copies a with overwrite true and removes it, leaving [b].
                        if (!copying) {
                            pendingUris.remove(0);
                        }
                    }
                }
                return hasErrors;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                onCopyDone(aBoolean);
            }

            protected void onCopyDone(Boolean hasErrors) {
                dismissProgress();

                // Only an error-free run sets RESULT_OK; otherwise the activity finishes with its
                // default result.
                if (!hasErrors) {
                    setResult(RESULT_OK);
                    Toast.makeText(FileExplorerLollipopActivity.this, R.string.exported_succesfully, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(FileExplorerLollipopActivity.this, R.string.generic_error, Toast.LENGTH_SHORT).show();
                }
                finish();
            }
        }.execute(new Void[0]);
    }


    private void showOverwriteDialog(String fileName, Uri uri) {
        final Uri finalUri = uri;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.confirm_overwrite_title);
        builder.setMessage(FileExplorerLollipopActivity.this.getString(R.string.confirm_overwrite_msg, new Object[]{uri.getPath()}));
        // Overwrite clears copying and arms overwriteNext, so the waiting loop retries the same
        // head item with overwrite.
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            dialog.dismiss();
            synchronized (lock) {
                showProgress();
                copying = false;
                overwriteNext = true;
                lock.notifyAll();
            }
            }
            });
        // Skip clears copying and drops the head item. The removal runs while lock is still held,
        // so the woken loop sees the shortened queue.
        builder.setNegativeButton(R.string.skip, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                synchronized (lock) {
                    showProgress();
                    copying = false;
                    lock.notifyAll();
                    if (pendingUris.size() > 0) {
                        pendingUris.remove(0);
                    }
                }
                }
        });
        // The spinner is removed so the dialog can be used; each button shows it again.
        dismissProgress();
        builder.show();
    }

    /**
     * Content Uris are read through the content resolver; any other Uri is treated as a local file
     * path.
     */
    protected boolean copyUri(Uri uri, boolean overwrite) {
        if (AppFileUtils.isContentUri(uri)) {
            return copyContentUri(uri, overwrite);
        } else {
            return copyFileToTarget(uri, overwrite);
        }
    }

    protected boolean copyFileToTarget(final Uri uri, boolean overwrite) {
        final File sourceFile = new File(uri.getPath());
        try {
            // A directory is copied whole to a path derived from the tree Uri, with no existence
            // check and no dialog.
            if (sourceFile.isDirectory()) {
                AppUtils.copyDirectory(sourceFile, new File(AppUtils.buildReadableExportPath(this, targetUri.toString())));
            } else {
                // The existence check uses the readable path built from targetUri, while the write
                // itself goes through the document tree.
                if (overwrite || !AppUtils.existsInDirectory(sourceFile, new File(AppUtils.buildReadableExportPath(this, targetUri.toString())))) {
                    DocumentFile targetFolder = DocumentFile.fromTreeUri(this, targetUri);
                    DocumentFile targetFile = targetFolder.createFile("application/octet-stream", sourceFile.getName());

                    FileUtils.copyFile(sourceFile, getContentResolver().openOutputStream(targetFile.getUri()));
                } else {
                    // Runs inside the copy loop while it holds lock, so its next wait check sees
                    // this flag.
                    copying = true;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            showOverwriteDialog(sourceFile.getName(), uri);
                        }
                    });
                    // Returning true marks the conflict as pending rather than failed.
                    return true;
                }
            }
        } catch (IOException e22) {
            Log.e(LogTags.TAG, "Error in copyFile", e22);
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(FileExplorerLollipopActivity.this, "Unable to copy " + sourceFile.getAbsolutePath(), Toast.LENGTH_SHORT).show();
                }
            });
            // A failed copy returns false, which makes the loop report an error, and the loop then
            // drops this item.
            return false;
        }
        return true;
    }

    protected boolean copyContentUri(final Uri uri, boolean overwrite) {
        DocumentFile targetFolder = DocumentFile.fromTreeUri(this, targetUri);
        final DocumentFile sourceFile = DocumentFile.fromSingleUri(this, uri);
        try {
            // A clash is found by searching the target tree for a document with the source's
            // display name.
            if (overwrite || targetFolder.findFile(sourceFile.getName()) == null) {
                DocumentFile targetFolder2 = DocumentFile.fromTreeUri(this, targetUri);
                DocumentFile newFile = targetFolder2.createFile("application/octet-stream", sourceFile.getName());

                // Bytes are streamed from the source Uri into the newly created document, whatever
                // the source's own type.
                AppFileUtils.copyStream(getContentResolver().openInputStream(uri), getContentResolver().openOutputStream(newFile.getUri()));
            } else {
                copying = true;
                runOnUiThread(new Runnable() {
                    public void run() {
                        showOverwriteDialog(sourceFile.getName(), sourceFile.getUri());
                    }
                });
                return true;
            }
        } catch (IOException e22) {
            Log.e(LogTags.TAG, "Error in copyFile", e22);
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(FileExplorerLollipopActivity.this, "Unable to copy " + uri, Toast.LENGTH_SHORT).show();
                }
            });
            return false;
        }
        return true;
    }


    /**
     * Nulling the field also cancels a show that is still pending from showProgress.
     */
    protected void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    protected void showProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Any dialog already showing is replaced by a fresh one.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Performing batch action...");
        progressDialog.setMessage("Please wait.");
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        // The Handler binds to the calling thread's looper; every caller here runs on the UI
        // thread.
        Handler mHandler = new Handler();

        // Showing is deferred by 10 ms; if dismissProgress nulls the field first, the dialog is
        // never shown.
        mHandler.postDelayed(new Runnable() {
            public void run() {
                if (progressDialog != null) {
                    progressDialog.show();
                }
            }
        }, 10L);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Restores the sidebar overlay before the request code is checked, whatever the outcome.
        SidebarOverlayService.restoreAfterPermissionsWithToast();

        // For request code 92, a denial of the first permission shows the storage-denied message,
        // cancels and finishes.
        if (requestCode == 92) {
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, com.dalrovo.android.jinaFS.R.string.permission_storage_denied_msg, Toast.LENGTH_LONG).show();
                this.setResult(Activity.RESULT_CANCELED);
                finish();
            }
        }
    }
}
