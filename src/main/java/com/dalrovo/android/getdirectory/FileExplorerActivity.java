/*
 * Lets the user browse folders in a FolderBrowserFragment and either returns the chosen folder
 * path or, when started by a share intent, copies the shared URIs into it. The OK button picks
 * between the two modes, and in share mode an AsyncTask works through pendingUris one at a time.
 * On a name clash the worker sets copying and waits on lock while the UI thread shows an overwrite
 * dialog. That dialog's buttons clear copying, may put the URI back with overwriteNext, and notify
 * the worker. Storage permission is requested at startup with code 92, and a denial closes the
 * activity as cancelled.
 */
package com.dalrovo.android.getdirectory;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.components.slimsidebar.services.SidebarOverlayService;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.utils.AppUtils;
import com.dalrovo.android.justinstalled.utils.ThemeUtils;
import logging.LogTags;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import app.folders.PermissionHelper;

import org.apache.commons.io.FileUtils;

public class FileExplorerActivity extends AppCompatActivity implements View.OnClickListener {

    private FragmentTransaction transaction;
    private Toolbar toolbar;
    private Toolbar bottomToolbar;
    private FolderBrowserFragment folderFragment;
    private FragmentManager fragmentManager = null;
    /**
     * True when started by ACTION_SEND or ACTION_SEND_MULTIPLE; it decides whether OK copies files
     * or returns the path.
     */
    public boolean shareMode = false;
    private ProgressDialog progressDialog;
    /**
     * URIs still to copy, head first; both the worker thread and the overwrite dialog change it
     * while holding lock.
     */
    public ArrayList pendingUris;
    /**
     * Set by the worker when it hands a name clash to the overwrite dialog; while it is true the
     * worker waits on lock.
     */
    protected Boolean copying = false;
    protected final Object lock = new Object();
    /**
     * Applies to the next copy only: the overwrite button sets it and the worker clears it as soon
     * as it reads it.
     */
    private boolean overwriteNext = false;
    /**
     * Folder to open first, read from the START_PATH extra and passed on to the fragment as an
     * argument.
     */
    private String startPath = null;

    /**
     * Called when the activity is first created.
     * @param savedInstanceState If the activity is being re-initialized after 
     * previously being shut down then this Bundle contains the data it most 
     * recently supplied in onSaveInstanceState(Bundle).  <b>Note: Otherwise it is null.</b>
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        copying = false;
        // The theme is applied before super.onCreate so every view created afterwards uses it.
        ThemeUtils.applyMainTheme(this);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.file_explorer_activity_main);

        if (AppUtils.equals(Intent.ACTION_SEND, getIntent().getAction())
                || AppUtils.equals(Intent.ACTION_SEND_MULTIPLE, getIntent().getAction())) {
            // Selection from Open with
            shareMode = true;
            pendingUris = new ArrayList();

            // ACTION_SEND carries one Uri in EXTRA_STREAM, while ACTION_SEND_MULTIPLE carries a
            // list of them.
            if (AppUtils.equals(Intent.ACTION_SEND, getIntent().getAction())) {
                if (getIntent().hasExtra(Intent.EXTRA_STREAM)) {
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
        if (getIntent().hasExtra("START_PATH")) {
            startPath = getIntent().getStringExtra("START_PATH");
        }
        // A share that brought no stream is cancelled right away, as there is nothing to copy.
        if (shareMode && pendingUris.size() == 0) {
            Toast.makeText(this, "No files to copy...", Toast.LENGTH_SHORT).show();

            setResult(RESULT_CANCELED);
            finish();
        }

        // Passing 0 for both animations opens the activity without a transition.
        overridePendingTransition(0, 0);

        bottomToolbar = (Toolbar) findViewById(R.id.fileExplorerBottomToolbar);

        findViewById(R.id.btnOk).setOnClickListener(this);
        findViewById(R.id.btnCancel).setOnClickListener(this);
        findViewById(R.id.imgCreateFolder).setOnClickListener(this);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle("Choose a Folder");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The first toolbar child is assumed to be the title view; any exception, such as that
        // child not being a TextView, is only logged and the default title style stays.
        try {
            TextView titleText = (TextView)toolbar.getChildAt(0);
            titleText.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in onCreate", e);
        }
        fragmentManager = getSupportFragmentManager();
        transaction = fragmentManager.beginTransaction();

        folderFragment = new FolderBrowserFragment();

        Bundle args = new Bundle();

        if (startPath != null) {
            args.putString("START_PATH", startPath);
        }
        folderFragment.setArguments(args);
        // Each navigation refreshes the bottom bar and shows the current path as the title, with
        // "Choose a Folder" for a null or empty path.
        folderFragment.setPathListener(new FolderBrowserFragment.PathListener() {
            @Override
            public void onPathChanged(String pathToShow) {
                updateBottomBar();
                if (pathToShow == null || "".equals(pathToShow)) {
                    pathToShow = "Choose a Folder";
                }
                toolbar.setTitle(pathToShow);
            }

            @Override
            public void onPathSelected(FolderBrowserFragment fragment, ArrayList paths) {
                // A selection opens only the first selected path.
                folderFragment.openPath(paths.get(0).toString());
            }
        });

        transaction.add(R.id.fragment_container, folderFragment, "" + folderFragment.toString());
        transaction.commit();

        // Request code 92 is the one checked in onRequestPermissionsResult.
        PermissionHelper.requestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 92, true);
    }

    @Override
    protected void onDestroy() {
        folderFragment.release();
        super.onDestroy();
    }

    /**
     * Shows the spinner and starts a worker that copies pendingUris into the current folder. Once
     * the list is empty and no dialog is pending, onPostExecute shows a toast and finishes the
     * activity, setting RESULT_OK only if every copy succeeded.
     */
    private void copyPendingFiles() {
        showProgress();

        copying = false;
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                boolean hasErrors = false;
                // The loop keeps running while copying is set, even with an empty list, because
                // the overwrite dialog may put the last URI back. Example: a single URI whose name
                // already exists. copyFile removes it and sets copying, and the worker waits. OK
                // re-adds it with overwriteNext true, and the next pass copies it with overwrite.
                while (pendingUris.size() > 0 || copying) {
                    synchronized (lock) {
                        // wait releases lock, so the dialog buttons can enter their synchronized
                        // blocks, change the state and notify.
                        while (copying) {
                            try {
                                lock.wait();
                            } catch (InterruptedException e) {
                                // An interrupt clears copying, so the worker carries on instead of
                                // waiting again.
                                copying = false;
                                Log.e(LogTags.TAG, "Wait interrupted in copyFile", e);
                            }
                        }
                        // After Skip on the last URI the list is empty; continue goes back to the
                        // outer condition, which now ends the loop.
                        if (pendingUris.size() == 0) {
                            continue;
                        }
                        // overwriteNext must cover exactly one copy, so it is read and cleared
                        // together under lock.
                        boolean overwrite = overwriteNext;
                        overwriteNext = false;
                        // The URI leaves the list before it is copied, and a clash that opens the
                        // dialog still counts as success here.
                        if (!copyFile((Uri) pendingUris.remove(0), overwrite)) {
                            hasErrors = true;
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

                if (!hasErrors) {
                    setResult(RESULT_OK);
                    Toast.makeText(FileExplorerActivity.this, com.dalrovo.android.jinaFS.R.string.exported_succesfully, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(FileExplorerActivity.this, com.dalrovo.android.jinaFS.R.string.generic_error, Toast.LENGTH_SHORT).show();
                }
                finish();
            }
        } .execute(new Void[0]);
    }



    /**
     * Runs on the UI thread while the worker waits. Both buttons restart the spinner, clear
     * copying and notify lock. OK puts the URI back at the head with overwriteNext so it replaces
     * the existing file. Skip leaves it out, since copyFile already removed it.
     */
    private void showOverwriteDialog(Uri uri) {
        final Uri finalUri = uri;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(com.dalrovo.android.jinaFS.R.string.confirm_overwrite_title);
        builder.setMessage(FileExplorerActivity.this.getString(com.dalrovo.android.jinaFS.R.string.confirm_overwrite_msg, new Object[]{uri.getPath()}));
        builder.setPositiveButton(com.dalrovo.android.jinaFS.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                synchronized (lock) {
                    showProgress();
                    copying = false;
                    pendingUris.add(0, finalUri);
                    overwriteNext = true;
                    lock.notifyAll();
                }
            }
        });
        builder.setNegativeButton(com.dalrovo.android.jinaFS.R.string.skip, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                synchronized (lock) {
                    showProgress();
                    copying = false;
                    lock.notifyAll();
                }
            }
        });
        // The spinner is dismissed first so it does not cover the dialog.
        dismissProgress();
        builder.show();
    }

    /**
     * Creates a folder with the typed name inside the current folder and opens it. mkdir returns
     * false, and a toast is shown, when the folder already exists or cannot be made.
     */
    private void showNewFolderDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("New folder");

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        builder.setView(input);

        builder.setPositiveButton(com.dalrovo.android.jinaFS.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String item = input.getText().toString();
                try {
                    File createdDir = new File(folderFragment.getCurrentDir(), item);
                    if (createdDir.mkdir()) {
                        folderFragment.refresh();
                        folderFragment.openDir(createdDir);
                    } else {
                        Toast.makeText(getBaseContext(), com.dalrovo.android.jinaFS.R.string.unable_to_save_generic, Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {
                    Log.e(LogTags.TAG, "Error creating folder", e);
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Copies one URI into the current folder under the file name of its last path segment, and
     * returns false only after an IOException and a toast. When that name exists and overWrite is
     * false, nothing is copied: copying is set, the overwrite dialog is posted to the UI thread,
     * and true is returned.
     */
    protected boolean copyFile(Uri uri, boolean overWrite) {
        final File downloadedFile;
        final Uri uriToCopy;

        downloadedFile = new File(uri.getLastPathSegment());
        uriToCopy = uri;
        try {
            // The source is opened before the existence check, so an unreadable source fails here
            // as an IOException, whether or not the name clashes.
            ParcelFileDescriptor inputPFD = getContentResolver().openFileDescriptor(uri, "r");
            ParcelFileDescriptor.AutoCloseInputStream inputStream = new ParcelFileDescriptor.AutoCloseInputStream(inputPFD);
            if (overWrite || ! AppUtils.existsInDirectory(downloadedFile, folderFragment.getCurrentDir())) {
                FileUtils.copyInputStreamToFile(inputStream, new File(folderFragment.getCurrentDir().getPath(), downloadedFile.getName()));
            } else {
                copying = true;
                runOnUiThread(new Runnable() {
                    public void run() {
                        showOverwriteDialog(uriToCopy);
                    }
                });
            }
        } catch (IOException e22) {
            Log.e(LogTags.TAG, "Error in copyFile", e22);
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(FileExplorerActivity.this, "Unable to copy " + downloadedFile.getAbsolutePath(), Toast.LENGTH_SHORT).show();
                }
            });
            return false;
        }
        return true;
    }

    /**
     * The field is cleared too, so a show still pending from showProgress finds null and does
     * nothing.
     */
    protected void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

        /**
         * Replaces any showing spinner with a new one that cannot be cancelled and shows it 10 ms
         * later. The Handler uses the calling thread's looper, so this must be called from the UI
         * thread, as every caller here does.
         */
        protected void showProgress() {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle("Performing batch action...");
            progressDialog.setMessage("Please wait.");
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

            Handler mHandler = new Handler();

            mHandler.postDelayed(new Runnable() {
                public void run() {
                    if (progressDialog != null) {
                        progressDialog.show();
                    }
                }
            }, 10L);
        }

        /**
         * At the root no folder can be chosen, so OK, Cancel and New folder are hidden. Elsewhere
         * OK and Cancel are shown, and New folder only when the fragment allows creating one.
         */
        protected void updateBottomBar() {
            if (this.folderFragment.isAtRoot()) {
                findViewById(R.id.btnOk).setVisibility(View.GONE);
                findViewById(R.id.btnCancel).setVisibility(View.GONE);
                findViewById(R.id.imgCreateFolder).setVisibility(View.GONE);
            } else {
                findViewById(R.id.btnOk).setVisibility(View.VISIBLE);
                findViewById(R.id.btnCancel).setVisibility(View.VISIBLE);
                if (this.folderFragment.canCreateFolder()) {
                    findViewById(R.id.imgCreateFolder).setVisibility(View.VISIBLE);
                }
            }
        }

    @Override
    public void onBackPressed() {
        // goBack returns true when it moved up a level; otherwise Back closes the activity.
        if ( this.folderFragment.goBack() ) {
            updateBottomBar();
        } else {
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnCancel:
                this.setResult( Activity.RESULT_CANCELED );
                finish();
                break;

            case R.id.btnOk:
                if ( shareMode ) {
                    copyPendingFiles();
                } else {
                    // The chosen folder's absolute path is returned as the action string of the
                    // result intent.
                    this.setResult(Activity.RESULT_OK, new Intent(folderFragment.getCurrentDir().getAbsolutePath()));
                    finish();
                }

                // Saved as LAST_PATH_CHOSEN in both modes, even while a share copy is still
                // running.
                PrefsManager.saveInternalPref(this, "LAST_PATH_CHOSEN", folderFragment.getCurrentDir().getAbsolutePath());
                break;

            case R.id.imgCreateFolder:
                showNewFolderDialog();
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up moves one level up unless already at the root, where it cancels like the Cancel
            // button.
            if (!folderFragment.isAtRoot()) {
                this.folderFragment.goBack();
                return false;
            } else {
                this.setResult( Activity.RESULT_CANCELED );
                finish();
            }

        }
        return true;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The sidebar overlay is restored for every request code.
        SidebarOverlayService.restoreAfterPermissionsWithToast();

        if (requestCode == 92) {
            // Only the first result is checked, since request 92 asks for a single permission.
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, R.string.permission_storage_denied_msg, Toast.LENGTH_LONG).show();
                this.setResult( Activity.RESULT_CANCELED );
                finish();
            }
        }
    }
}
