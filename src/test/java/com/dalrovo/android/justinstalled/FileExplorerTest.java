package com.dalrovo.android.justinstalled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.dalrovo.android.getdirectory.FileCopyActivity;
import com.dalrovo.android.getdirectory.FileExplorerActivity;
import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.dto.PrefsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * The in-app file explorer: the folder picker of the export path, and the copy of a shared file.
 */
@RunWith(RobolectricTestRunner.class)
public class FileExplorerTest {

    @Before
    public void newDevice() throws Exception {
        Start.newDevice();
    }

    @Test
    public void theExplorerPicksAFolder() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File start = new File(context.getExternalFilesDir(null), "storage");
        new File(start, "Backups").mkdirs();
        new File(start, "Music").mkdirs();

        Activity explorer = Start.launch(new Intent(context, FileExplorerActivity.class)
                .putExtra("START_PATH", start.getAbsolutePath()));
        ListView list = findList(explorer.findViewById(R.id.fragment_container));
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Backups", list.getAdapter().getItem(0));
        list.performItemClick(null, 0, 0);
        explorer.findViewById(R.id.btnOk).performClick();
        assertTrue(explorer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(explorer).getResultCode());
        assertEquals(new File(start, "Backups").getAbsolutePath(), shadowOf(explorer).getResultIntent().getAction());

        // A start folder that isn't there: the storage roots are shown, and there is nothing to pick
        Activity roots = Start.launch(new Intent(context, FileExplorerActivity.class)
                .putExtra("START_PATH", new File(start, "gone").getAbsolutePath()));
        assertEquals(View.GONE, roots.findViewById(R.id.btnOk).getVisibility());
    }

    @Test
    public void aSharedFileIsCopied() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File shared = new File(context.getCacheDir(), "jina3_bck.dat");
        Files.write(shared.toPath(), "backup".getBytes(StandardCharsets.UTF_8));
        File target = new File(context.getExternalFilesDir(null), "target");
        target.mkdirs();

        // Into the folder chosen in the explorer
        Activity explorer = Start.launch(new Intent(context, FileExplorerActivity.class)
                .setAction(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared))
                .putExtra("START_PATH", target.getAbsolutePath()));
        explorer.findViewById(R.id.btnOk).performClick();
        Start.settle();
        assertEquals("backup", new String(Files.readAllBytes(new File(target, "jina3_bck.dat").toPath()), StandardCharsets.UTF_8));
        assertEquals(Activity.RESULT_OK, shadowOf(explorer).getResultCode());

        // Into the export folder
        File export = new File(context.getExternalFilesDir(null), "export");
        PrefsManager.exportPath = export.getAbsolutePath();
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(Uri.fromFile(shared));
        Activity copy = Start.launch(new Intent(context, FileCopyActivity.class)
                .setAction(Intent.ACTION_SEND).putParcelableArrayListExtra("URI_TO_COPY", uris));
        assertTrue(copy.isFinishing());
        assertTrue(new File(export, "jina3_bck.dat").isFile());

        // Nothing to copy: the explorer closes
        Activity empty = Start.launch(new Intent(context, FileExplorerActivity.class).setAction(Intent.ACTION_SEND));
        assertTrue(empty.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(empty).getResultCode());
    }

    private static ListView findList(View v) {
        if (v instanceof ListView) {
            return (ListView) v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                ListView found = findList(((android.view.ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
