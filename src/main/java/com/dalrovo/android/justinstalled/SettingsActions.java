/*
 * Carries out actions for a settings screen on behalf of a host activity: choosing a background
 * image or an export folder, storing the results, handling permission results and asking for
 * usage-access permission. Pickers start with fixed request codes (3349 for the image, 3341 for
 * the system folder tree), or with a caller-supplied code for the in-app explorer.
 * handleActivityResult maps those codes back to values saved through PrefsManager and
 * SharedPreferences. Static dialog helpers accept either an activity or a fragment and record in a
 * shared static flag whether the usage-access settings screen was launched. The remaining methods
 * reset sidebar handler preferences, open the sidebar blacklist chooser or show the
 * quick-shortcuts dialog.
 */
package com.dalrovo.android.justinstalled;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.folders.PermissionHelper;
import app.folders.QuickShortcutsDialog;
import com.dalrovo.android.getdirectory.FileExplorerActivity;
import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.components.slimsidebar.services.SidebarOverlayService;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.utils.AppFileUtils;
import com.dalrovo.android.justinstalled.utils.AppUtils;
import com.dalrovo.android.justinstalled.utils.ExportStorage;
import com.dalrovo.android.justinstalled.utils.AppDbUtils;
import com.dalrovo.android.justinstalled.utils.ThemeUtils;

import java.io.File;

import logging.LogTags;

public class SettingsActions {

    /**
     * Static and therefore shared by all instances. It is cleared when a usage dialog is built and
     * on every activity result, and set true only after the settings screen starts without an
     * exception.
     */
    protected static boolean usageAccessRequested;

    /**
     * Null until setThemeAttributes is called; startManageQuickAccess dereferences it, so it must
     * be set first.
     */
    protected ThemeUtils.ThemeAttributes themeAttributes;

    private final AppCompatActivity activity;


    public SettingsActions( AppCompatActivity act) {
        activity = act;
    }

    /**
     * Returns the dialog without showing it; the caller must call show.
     */
    public static AlertDialog showUsageAccessDialog(final Activity activity, Integer message, final Integer requestCode) {
        return buildUsageAccessDialog(activity, message, requestCode);
    }

    public static AlertDialog showUsageAccessDialogForFragment(final Fragment fragment, Integer message, final Integer requestCode) {
        return buildUsageAccessDialog(fragment, message, requestCode);
    }

    /**
     * Takes Object so that one body serves both activities and fragments; null or any other type
     * throws IllegalStateException before anything is built.
     */
    private static AlertDialog  buildUsageAccessDialog(final Object aoF, Integer message, final Integer requestCode) {
        if (aoF == null || (!(aoF instanceof Activity) && !(aoF instanceof Fragment))) {
            throw  new IllegalStateException("Must be and activity or a fragment");
        }

        usageAccessRequested = false;

        // For a fragment this is getContext, which is null if the fragment is detached.
        final Context ctx = (aoF instanceof Activity) ? (Activity)aoF : ((Fragment)aoF).getContext();

        AlertDialog  dialog = new AlertDialog.Builder(ctx).create();
        // Outside touches are ignored, but a back press still cancels the dialog, which runs the
        // permission check below.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setTitle(R.string.apps_stats_menu);
        dialog.setIcon(R.drawable.ic_statistics_empty);
        // A null message falls back to the generic usage-stats text.
        dialog.setMessage(ctx.getString(message != null ? message : R.string.ensure_usage_stats_permission));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, ctx.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The sidebar handlers are turned off before leaving for system settings; if the
                // launch throws, they are restored with a toast.
                SidebarOverlayService.disableHandlersSilently();
                Intent intent = new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS);

                try {
                    // A null requestCode becomes 10, the code FoldersFragment handles in its
                    // onActivityResult.
                    if (aoF instanceof Activity) {
                        ((Activity) aoF).startActivityForResult(intent, requestCode != null ? requestCode : 10);
                        usageAccessRequested = true;
                    } else if (aoF instanceof  Fragment) {
                        ((Fragment)aoF).startActivityForResult(intent, requestCode != null ? requestCode : 10);
                        usageAccessRequested = true;
                    }
                } catch (Exception e) {
                    Toast.makeText(ctx, R.string.system_stats_not_available, Toast.LENGTH_SHORT).show();
                    SidebarOverlayService.restoreAfterPermissionsWithToast();
                }
            }
        });

        // Cancelling re-checks the permission, which shows the denial toast if access is still
        // missing.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                checkUsageAccess(ctx);
            }
        });

        return dialog;
    }

    /**
     * Returns the current usage-stats permission and shows a toast only when it is absent.
     */
    public static boolean checkUsageAccess(Context context) {
        boolean res = PermissionHelper.hasUsageStatsPermission(context);
        if (!res) {
            Toast.makeText(context, R.string.permission_access_stats_denied_msg, Toast.LENGTH_SHORT).show();
        }
        return res;
    }

    /**
     * Returns true for 3349, 3341, 44444 and 44544 even when the result is not OK, and false for
     * any other code. The usage flag is reset on every call.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent intent) {
        usageAccessRequested = false;
        switch (requestCode) {
            case 3349:
                if (resultCode == Activity.RESULT_OK) {
                    Uri selectedImageUri = intent.getData();
                    if ( selectedImageUri != null ) {
                        try {
                            Bitmap src = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), selectedImageUri);

                            AppDbUtils.IconCategory icnCat = AppDbUtils.IconCategory.WALLPAPER;
                            String f = AppDbUtils.saveIconBitmap(activity, src, icnCat, "drawer");

                            PrefsManager.bkgImageUri =  "file://" + f;
                            PrefsManager.savePref(activity, "bkg_image_uri", PrefsManager.bkgImageUri);

                            // The dominant-colour extraction and its saved preferences run only on
                            // API 22 and above.
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
                                // Dominant colours of the picked picture
                                androidx.palette.graphics.Palette.Swatch swatch = androidx.palette.graphics.Palette.from(src).generate().getDominantSwatch();
                                PrefsManager.dominantBackground = swatch.getRgb();
                                PrefsManager.dominantText = swatch.getBodyTextColor();
                                PrefsManager.savePref(activity, "DOMINANT_BKG", PrefsManager.dominantBackground);
                                PrefsManager.savePref(activity, "DOMINANT_TEXT", PrefsManager.dominantText);
                            }
                            if (JinaMainActivity.getInstance() != null) JinaMainActivity.getInstance().restoreBackground();
                        } catch (Exception e) {
                            Log.e(LogTags.TAG, "Error in onActivityResult", e);
                            Toast.makeText(activity, R.string.generic_error, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                break;
            case 3341:
                if (resultCode == Activity.RESULT_OK) {
                        // The result of the system document-tree picker is stored as its URI
                        // string.
                        setExportPath(intent.getData().toString());
                    Log.d("MPChart", String.format("Open Directory result Uri : %s", intent.getData()));
                }
                break;
            case 44444:

                if (resultCode == Activity.RESULT_OK) {
                    // The in-app explorer returns the chosen path in the intent's action field
                    // instead of its data.
                    setExportPath(intent.getAction());
                }
                break;
            // Consumed without any action.
            case 44544:
                break;
            default:
                return false;
        }
        return true;
    }


    /**
     * commit writes the path synchronously before the static copy is updated. For a content URI, a
     * persistable read/write grant is also taken so that access lasts beyond this session; if
     * taking it fails, the error is only logged and the path stays saved.
     */
    public void setExportPath(String s) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor edit = settings.edit();
        edit.putString("export_path", s);
        edit.commit();
        PrefsManager.exportPath = s;

        try {
            if (AppFileUtils.isContentUri(Uri.parse(s))) {
                activity.getContentResolver().takePersistableUriPermission(Uri.parse(s), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        } catch (Exception e) {
            Log.e("MPChart", "Error in onFolderSelected", e);
        }
    }

    /**
     * Only request 96 is handled. An empty result array, as from a cancelled request, counts as a
     * denial and shows a toast; any other code returns false.
     */
    public boolean handlePermissionResult(int requestCode, String permissions[], int[] grantResults) {
        boolean rc = false;
        switch (requestCode) {
            case 96:
                rc = true;
                if ( grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickBackgroundImage();
                } else {
                    Toast.makeText(activity, R.string.permission_read_storage_denied_msg, Toast.LENGTH_LONG).show();
                }
                break;
        }
        return rc;
    }

    public void setThemeAttributes(ThemeUtils.ThemeAttributes themeAttributes) {
        this.themeAttributes = themeAttributes;
    }

    /**
     * Always opens the in-app explorer with the given request code.
     */
    public void chooseFolder(int requestCode) {
        launchFolderPicker(requestCode, true);
    }


    /**
     * When aApp is false, the system tree picker opens at the export path and always uses 3341,
     * ignoring requestCode. Otherwise FileExplorerActivity starts at the export path, or at the
     * base export folder when that path is empty. A missing handler activity produces a toast
     * only.
     */
    public void launchFolderPicker(int requestCode, boolean aApp) {
        try {
            if (!aApp) {
                Intent mediaIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                mediaIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                mediaIntent.putExtra("android.provider.extra.INITIAL_URI", Uri.fromFile(new File(PrefsManager.exportPath)));
                activity.startActivityForResult(mediaIntent, 3341);
            } else {
                Intent intent = new Intent(activity, FileExplorerActivity.class);
                intent.putExtra("START_PATH", (AppUtils.isNullOrEmpty(PrefsManager.exportPath) ?
                        (ExportStorage.getBaseFolder().getAbsolutePath()) :
                        PrefsManager.exportPath));
                activity.startActivityForResult(intent, requestCode);
            }
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity.getApplication(),
                    "Sorry, no apps installed to choose the folder",
                    Toast.LENGTH_SHORT).show();
            Log.e("MPChart", "Error in onClick", e);
        }
    }

    public void onChooseExportFolderClick(View v) {
        // The explorer opens only when the permission helper returns true; its result comes back
        // as 44444.
        if (PermissionHelper.requestStoragePermission(activity, 80, true)) {
            chooseFolder(44444);
        }
    }


    /**
     * The result arrives as request code 3349, which handleActivityResult stores as the
     * background.
     */
    public void pickBackgroundImage() {
        Intent intent = new Intent();
        // Show only images, no videos or anything else
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Always show the chooser (if there are multiple options available)
        activity.startActivityForResult(
                Intent.createChooser(intent, activity.getString(R.string.select_bkg_picture)),
                3349);
    }

    /**
     * Uses request code 10.
     */
    public void showUsageAccessPrompt() {
        SettingsActions.showUsageAccessDialog(activity, R.string.ensure_usage_stats_permission, 10).show();
    }

    public void showUsageAccessPromptWithRequestCode(Integer requestCode) {
        SettingsActions.showUsageAccessDialog(activity, R.string.ensure_usage_stats_permission, requestCode).show();
    }

    protected void trackScreen(String screenName) {
        JustInstalledApplication.trackPageView(screenName);
    }

    /**
     * Clears the full-screen handler preferences and puts the sidebar back on the left. It then
     * restarts the overlays, finishes SideBarActivity if one is running, and relaunches this
     * activity with its own intent.
     */
    public void resetFullSidebarHandler(View v) {
        PrefsManager.removeHandlerPrefs(activity, SidebarOverlayService.OverlayTarget.HANDLER_FS);
        PrefsManager.savePref(activity, "sidebar_to_right", false);

        JustInstalledApplication.getInstance().restartOverlays();
        Intent i = activity.getIntent();
        if (SideBarActivity.getInstance()!=null)
            SideBarActivity.getInstance().finish();
        activity.startActivity(i);

        Toast.makeText(activity, R.string.action_done, Toast.LENGTH_SHORT).show();
    }

    /**
     * Unlike the full reset, this clears only the slim handler and restarts the overlays, without
     * relaunching the activity.
     */
    public void resetSlimSidebarHandler(View v) {
        PrefsManager.removeHandlerPrefs(activity, SidebarOverlayService.OverlayTarget.HANDLER);
        JustInstalledApplication.getInstance().restartOverlays();

        Toast.makeText(activity, R.string.action_done, Toast.LENGTH_SHORT).show();
    }


    // Sidebar black list management
    public void showSidebarBlackList(View v) {
        trackScreen("/ShowWhiteList");
        // Without usage-stats permission, the prompt is shown with request code 12 instead of the
        // list.
        if (!PermissionHelper.hasUsageStatsPermission(activity))
            showUsageAccessPromptWithRequestCode(12);
        else {
            Intent appListIntent = new Intent(activity.getApplication(), PlainAppListActivity.class);
            // Theme attributes are forwarded only when the host is a JinaBaseActivity.
            if (activity instanceof JinaBaseActivity)
                appListIntent.putExtra("THEME_ATTRS", ((JinaBaseActivity) activity).getThemeAttributes());
            appListIntent.putExtra("BLACKLIST_CHOOSER", true);
            activity.startActivity(appListIntent);
        }
    }

    public void startManageQuickAccess(View v) {
        // Requires themeAttributes to be set, since its background and primary colours are read
        // directly.
        QuickShortcutsDialog d = new QuickShortcutsDialog(activity, themeAttributes.defaultBackgroundSolid, themeAttributes.colorPrimary);
        d.show();
    }

}
