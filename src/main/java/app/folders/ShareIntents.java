/*
 * Builds an Intent for sharing content URIs as generic binary data with read and write grants. The
 * send intent is copied into an explicit target for this app's file explorer. When AppUtils finds
 * other chooser targets, the explorer, and optionally a copy-to-export-folder target, become
 * initial intents of a system chooser, and each target package is granted access to every URI.
 * With no other targets, the explorer intent is returned on its own.
 */
package app.folders;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;

import com.dalrovo.android.getdirectory.FileCopyActivity;
import com.dalrovo.android.getdirectory.FileExplorerLollipopActivity;
import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.utils.AppUtils;
import com.dalrovo.android.justinstalled.utils.ExportStorage;

import java.util.ArrayList;
import java.util.List;

public abstract class ShareIntents {

    /**
     * Wraps the URI in a one-element list without splitting, so the result carries ACTION_SEND and
     * a single EXTRA_STREAM.
     */
    public static Intent createSingleShareIntent(
            Context context,
            Uri uri) {
        ArrayList uriList = new ArrayList<>();
        uriList.add(uri);
        return createShareIntent(context, uriList, false);
    }

    public static Intent createShareIntent(
            Context context,
            ArrayList<Uri> uris,
            boolean splitIntents) {
        Intent shareIntent = new Intent(
                splitIntents || uris.size() > 1
                        ? Intent.ACTION_SEND_MULTIPLE
                        : Intent.ACTION_SEND);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        shareIntent.setType("application/octet-stream");

        // With splitting or several URIs, the whole list goes into EXTRA_STREAM; otherwise the single URI does.
        // An empty list gets no stream extra at all.
        if (splitIntents || uris.size() > 1) {
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        } else if (uris.size() > 0) {
            shareIntent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        }

        Intent fileExplorerIntent = new Intent(shareIntent);
        // Targets are gathered from the copy before setClass makes it explicit, so they reflect
        // the implicit send intent.
        List<Intent> extraIntents = AppUtils.buildChooserIntents(context, fileExplorerIntent, null);
        fileExplorerIntent.setClass(context, FileExplorerLollipopActivity.class);
        // With nothing else to offer, the explicit explorer intent is returned with no chooser and
        // no per-package grants.
        if (extraIntents.size() == 0) {
            return fileExplorerIntent;
        }
        extraIntents.add(fileExplorerIntent);

        for (Intent extraIntent : extraIntents) {
            String explorerPackage = extraIntent.getComponent().getPackageName();
            if (explorerPackage != null) {
                for (Uri uri : uris) {
                    context.grantUriPermission(explorerPackage, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
            }
        }

        // Below API 24 the URIs are also attached as ClipData, so the grant flags cover every
        // item. Each URI is added once per target, so 2 targets and 3 URIs give a clip of 6 items.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            ClipData clip = null;
            for (Intent extraIntent : extraIntents) {
                for (Uri uri : uris) {
                    if (clip == null) {
                        clip = ClipData.newRawUri(null, uri);
                    } else {
                        clip.addItem(new ClipData.Item(uri));
                    }
                    context.grantUriPermission(extraIntent.getComponent().getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
            }
            fileExplorerIntent.setClipData(clip);
        }

        // The FileCopyActivity target, which carries the URIs under URI_TO_COPY, is offered only
        // when the default export folder is writable.
        if (ExportStorage.isDefaultApkExportFolderWritable(context)) {
            Intent apkRecoveryMode = new Intent(fileExplorerIntent);
            apkRecoveryMode.setClass(context, FileCopyActivity.class);
            apkRecoveryMode.setAction(Intent.ACTION_SEND);
            apkRecoveryMode.putParcelableArrayListExtra("URI_TO_COPY", uris);
            extraIntents.add(apkRecoveryMode);
        }

        // The chooser wraps the implicit shareIntent, and the explicit targets are listed first as
        // initial intents.
        Intent chooserIntent = Intent.createChooser(shareIntent, context.getString(R.string.intent_chooser_title));
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents.toArray(new Parcelable[0]));
        return chooserIntent;
    }
}
