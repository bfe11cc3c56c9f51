/*
 * Copies every URI in the URI_TO_COPY list of an ACTION_SEND intent into storage through
 * ExportStorage, naming each copy after the last segment of its URI. It then shows one toast and
 * finishes with a result code. A failed URI marks the whole run as failed, but the remaining URIs
 * are still copied.
 */
package com.dalrovo.android.getdirectory;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dalrovo.android.justinstalled.utils.AppUtils;
import com.dalrovo.android.justinstalled.utils.ExportStorage;
import logging.LogTags;

import java.io.File;
import java.util.ArrayList;

public class FileCopyActivity extends AppCompatActivity {

    /**
     * Called when the activity is first created.
     * @param savedInstanceState If the activity is being re-initialized after 
     * previously being shut down then this Bundle contains the data it most 
     * recently supplied in onSaveInstanceState(Bundle).  <b>Note: Otherwise it is null.</b>
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (AppUtils.equals(Intent.ACTION_SEND, getIntent().getAction())) {
            // Selection from Open with
            if (getIntent().hasExtra("URI_TO_COPY")) {
                ArrayList<Uri> uris = getIntent().getParcelableArrayListExtra("URI_TO_COPY");
                // -1 is the value of Activity.RESULT_OK and 0 that of RESULT_CANCELED; one
                // exception sets 0 and nothing sets it back.
                int result = -1;
                for (Uri currUri : uris) {
                    try {
                        ExportStorage.saveUri(getApplicationContext(), fileNameOf(currUri), currUri);
                    } catch (Exception e) {
                        Log.e(LogTags.TAG, "Error in onCreate", e);
                        result = 0;
                    }
                }

                if (result == -1) {
                    Toast.makeText(this, com.dalrovo.android.jinaFS.R.string.action_done, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, com.dalrovo.android.jinaFS.R.string.unable_backup_apk, Toast.LENGTH_SHORT).show();
                }

                setResult(result);
                finish();
            }
        }
   }

    /**
     * Keeps only the part after the last separator of the decoded last path segment, so a segment
     * "docs/a.txt" gives "a.txt". It returns null when the URI has no path segment.
     */
    private static String fileNameOf(Uri uri) {
        String segment = uri.getLastPathSegment();
        return segment == null ? null : new File(segment).getName();
    }
}
