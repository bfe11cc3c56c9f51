/*
 * Static helpers that check and request Android runtime permissions (overlay, notifications,
 * storage and usage stats) according to the API level. Request methods return whether the
 * permission is already held. When it is not, and the caller asked explicitly, they start the
 * system request, calling SidebarOverlayService.disableHandlersSilently first. The notification
 * request can first show an explanatory dialog, remembered by a UsageCounter key, and one static
 * field stops a second copy opening while it is visible. Results come back through the activity's
 * or fragment's permission callback, under the given request code.
 */
package app.folders;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.JustInstalledApplication;
import com.dalrovo.android.justinstalled.components.slimsidebar.services.SidebarOverlayService;
import com.dalrovo.android.justinstalled.utils.ThemeUtils;
import com.dalrovo.android.justinstalled.utils.UsageCounter;

import org.apache.commons.lang3.StringUtils;

public abstract class PermissionHelper {

    /**
     * The notification explanation dialog last shown. It is checked so a second one is not opened
     * while it is showing, and cleared when OK is pressed.
     */
    private static AlertDialog permissionDialog;

    /**
     * Before API 23 the overlay permission is granted at install time, so true is returned.
     */
    public static boolean isOverlayPermissionGranted(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(context);
        }
        return true;
    }

    public static boolean requestNotificationPermission(Activity activity, int requestCode, boolean explicitRequest) {
        return requestNotificationPermissionWithDialog(activity, requestCode, explicitRequest,false);
    }

    /**
     * The return value is the state before any request is made. Example: permission missing,
     * explicit request, dialog never shown: the key is marked, the dialog opens and false is
     * returned. On later calls the system request starts directly, unless forceDialog is set.
     * Nothing happens while the dialog is visible.
     */
    public static boolean requestNotificationPermissionWithDialog(Activity activity, int requestCode, boolean explicitRequest,boolean forceDialog) {

        boolean result = hasNotificationPermission(activity);

        if (!result) {
            if (explicitRequest && (permissionDialog==null || !permissionDialog.isShowing())) {

                boolean alreadyRequested = UsageCounter.isUsed(activity, "sidebar_notification_shown");

                if (forceDialog || !alreadyRequested) {
                    // Marked before showing, so without forceDialog the dialog appears at most
                    // once.
                    UsageCounter.markUsed(activity, "sidebar_notification_shown");
                    permissionDialog = new AlertDialog.Builder(activity)
                            .setTitle(R.string.notification)
                            .setIcon(
                                    ThemeUtils.darkTheme ? R.drawable.ic_warning_white_18dp
                                            : R.drawable.ic_warning_black_24dp
                            )
                            .setMessage(R.string.notification_permission_required_31)
                            .setNeutralButton(R.string.permission_screen, (dialog, which) -> PermissionHelper.openAppSettings(activity, dialog, which))
                            .setPositiveButton(R.string.ok, (dialog, which) -> PermissionHelper.requestNotificationAfterDialog(activity, requestCode, dialog, which))
                            .show();
                } else {
                    SidebarOverlayService.disableHandlersSilently();
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, requestCode);
                }
            }
        }

        return result;
    }

    /**
     * Notifications have needed a runtime permission only since API 33; older levels report true.
     */
    public static boolean hasNotificationPermission(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return  true;
        } else {
            return  (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED);
        }
    }

    /**
     * Returns true when the permission is held or needs no request, and false when a request has
     * just been started. On API 33 and up, the legacy storage read and write permissions are
     * reported as granted without a check.
     */
    public static boolean requestPermission(Activity activity, String permission, int requestCode, boolean explicitRequest) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && StringUtils.equalsAny(permission, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                return true;
            }
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                SidebarOverlayService.disableHandlersSilently();
                ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
                return false;
            }
        }
        return true;
    }

    /**
     * Below API 33 it asks for storage read and write. From API 33 it asks for READ_MEDIA_IMAGES
     * plus write, matching what hasStoragePermission checks.
     */
    public static boolean requestStoragePermission(Activity activity, int requestCode, boolean explicitRequest) {

        boolean result = hasStoragePermission(activity);

        if (!result) {
            if (explicitRequest) {
                SidebarOverlayService.disableHandlersSilently();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                } else {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_MEDIA_IMAGES,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                }
            }
        }

        return result;
    }

    /**
     * From API 33 only READ_MEDIA_IMAGES decides the result. On API 23 to 32 both read and write
     * must be granted.
     */
    public static boolean hasStoragePermission(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED;
            } else {
                return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            }
        }
    }

    /**
     * Same as requestStoragePermission, but the result is delivered to the fragment. It asks for
     * the same permissions as requestStoragePermission for the API level.
     */
    public static boolean requestStoragePermissionFragment(Fragment fragment, int requestCode, boolean explicitRequest) {
        boolean result = hasStoragePermission(fragment.getContext());
        if (!result) {
            if (explicitRequest) {
                SidebarOverlayService.disableHandlersSilently();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    fragment.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                } else {
                    fragment.requestPermissions(new String[]{Manifest.permission.READ_MEDIA_IMAGES,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                }
            }
        }
        return result;
    }

    /**
     * Reads the app-op mode for this app's own uid and package. Only MODE_ALLOWED counts, so a
     * mode the user never set (MODE_DEFAULT) reads as not granted.
     */
    public static boolean hasUsageStatsPermission(Context context) {
        AppOpsManager appOps = (AppOpsManager) context
                .getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), context.getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    /**
     * The app-op is checked only on API 26 and up; earlier levels are treated as granted.
     */
    public static boolean isUsageStatsGranted(ContextWrapper contextWrapper) {
        boolean autoTag = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            autoTag = hasUsageStatsPermission(contextWrapper);
        }
        return autoTag;
    }

    /**
     * Opens the system details screen for this app's package, where the user can grant permissions
     * by hand.
     */
    private static void openAppSettings(Activity activity, DialogInterface dialog, int which) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", JustInstalledApplication.getInstance().getPackageName(), null);
        intent.setData(uri);
        activity.startActivity(intent);
    }

    /**
     * Clearing permissionDialog lets a later forced call show the dialog again. The system request
     * follows the same pre-request call as the other paths.
     */
    private static void requestNotificationAfterDialog(Activity activity, int requestCode, DialogInterface dialog, int which) {
        dialog.dismiss();
        permissionDialog = null;
        SidebarOverlayService.disableHandlersSilently();
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, requestCode);
    }
}
