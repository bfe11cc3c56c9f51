/*
 * Builds intents that open this app's folders, filtered folders and tag sidebars, or an app's
 * launcher activity, and turns them into home-screen shortcuts. Each public shortcut method
 * prepares a target intent and an icon bitmap, then hands them to createShortcutIntent. That
 * method either asks the launcher to pin a shortcut through ShortcutManagerCompat or builds the
 * legacy INSTALL_SHORTCUT intent and broadcasts it. The allowPinned flag decides whether anything
 * reaches the launcher, and the static PrefsManager.dualAppsEnabled and legacyShortcuts settings
 * change which intent and which request are used. FolderType supplies the numeric codes put into
 * folder intents.
 */
package com.dalrovo.android.justinstalled.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LauncherApps;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.FolderActivity;
import com.dalrovo.android.justinstalled.SideBarActivity;
import com.dalrovo.android.justinstalled.db.Folders;
import com.dalrovo.android.justinstalled.db.InstalledAppInfo;
import com.dalrovo.android.justinstalled.dto.PrefsManager;

import java.util.List;

import logging.LogTags;

public abstract class ShortcutUtils {
    /**
     * The id joins the component, the label and the current time in milliseconds, so pinning the
     * same target twice makes two distinct shortcuts rather than updating one. Shortcuts whose
     * intent targets this app are attached to FolderActivity, and on Android Q and later they are
     * marked long-lived.
     */
    private static ShortcutInfoCompat buildShortcutInfo(final Context context, final Intent intent, final Bitmap bitmap, final String label) {
        String uniqueId = intent.getComponent() + "#" + label + "#" + System.currentTimeMillis();
        IconCompat adaptiveIcon = IconCompat.createFromIcon(AppDbUtils.createAdaptiveIcon(context, bitmap));
        ShortcutInfoCompat.Builder builder = new ShortcutInfoCompat.Builder(context, uniqueId)
                .setIntent(intent)
                .setIcon(adaptiveIcon)
                .setShortLabel(label)
                .setLongLabel(label);

        if (AppUtils.equals(intent.getPackage(), context.getPackageName())) {
            builder.setActivity(new ComponentName(context, FolderActivity.class));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setLongLived(true);
        }

        ShortcutInfoCompat sObj = builder.build();

        return sObj;
    }

    /**
     * Pins a shortcut for activity cls of package pkg, or for the package's launcher entry when
     * cls is empty. Throws NameNotFoundException when pkg is not installed, either from
     * getApplicationInfo here or from getResourcesForApplication below. Returns false when cls is
     * given but no activity resolves.
     */
    public static boolean pinAppShortcut(Context context, String label, String pkg, String cls, Bitmap bitmap) throws PackageManager.NameNotFoundException {
        PackageManager pm = context.getPackageManager();
        // The result is discarded; the call exists to fail fast on an unknown package before any
        // intent or icon is built.
        pm.getApplicationInfo(pkg, PackageManager.GET_META_DATA);

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setPackage(pkg);

        int resId = 0;
        // With an empty cls, resId stays 0 and the non-dual branch below uses the application icon.
        if (AppUtils.isNotEmpty(cls)) {
            // For dual-app activities the launch intent comes from AppSettings instead, and
            // neither the activity query nor the resource id lookup runs.
            if (PrefsManager.dualAppsEnabled && InstalledAppInfo.isDualAppActivity(cls)) {
                intent = AppSettings.buildLaunchIntentByName(context, pkg, cls);
            } else {
                intent.setComponent(new ComponentName(pkg, cls));
                // This app's own SideBarActivity and FolderActivity are opened with VIEW plus
                // new-task, clear-top and no-animation flags, not as a MAIN launcher entry.
                if (AppUtils.equals(context.getPackageName(), pkg)
                        && (AppUtils.equals(cls, SideBarActivity.class.getName()) || AppUtils.equals(cls, FolderActivity.class.getName()))) {
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                }
                // Takes the first matching activity; an empty result means nothing can be pinned.
                List<ResolveInfo> matches = pm.queryIntentActivities(intent, 0);
                if (matches.isEmpty()) return false;
                ResolveInfo resolveInfo = matches.get(0);
                resId = resolveInfo.activityInfo.getIconResource();
            }
        }

        Bitmap finalIcon;
        if (PrefsManager.dualAppsEnabled && InstalledAppInfo.isDualAppActivity(cls)) {
            finalIcon = AppDbUtils.getBitmapFromDrawable(
                    context,
                    AppDbUtils.getInstalledAppIcon(context, pkg, cls)
            );
        } else {
            // The drawable is read from the target package's resources because resId belongs to
            // that package, not to this app.
            Resources res = pm.getResourcesForApplication(pkg);
            finalIcon = AppDbUtils.getBitmapFromDrawable(context,
                    resId != 0 ? ResourcesCompat.getDrawable(res, resId, null) : pm.getApplicationIcon(pkg));
        }

        // Pinned where the launcher supports it, else the legacy intent is broadcast. True means
        // some intent came back, not that the launcher accepted it.
        Intent intent2 = createShortcutIntent(context, intent, finalIcon, label, true);
        return intent2 != null;
    }

    /**
     * Delegates to folderIntentById with the folder's id, so folder must not be null.
     */
    public static Intent folderIntent(final Context context, final Folders folder) {
        return folderIntentById(context, folder.getId());
    }
    /**
     * Explicit FolderActivity intent with VIEW action, no animation and this app's package,
     * carrying the id under FOLDER_ID.
     */
    public static Intent folderIntentById(final Context context, final Integer id) {
        final Intent intent = new Intent(context, FolderActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.setPackage(context.getPackageName());
        intent.putExtra("FOLDER_ID", id);
        return intent;
    }

    /**
     * Returns the PINNED marker intent or null on the pinned path, and the INSTALL_SHORTCUT intent
     * on the legacy path. The legacy path is taken when allowPinned is false, the device is below
     * Android O, or the launcher cannot pin.
     */
    private static Intent createShortcutIntent(final Context context, final Intent intent, final Bitmap bitmap, final String label, final boolean allowPinned) {

        if (allowPinned && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && ShortcutManagerCompat.isRequestPinShortcutSupported(context)) {
            // A pinned shortcut's intent needs an action, as the legacy path below also sets.
            if (intent.getAction() == null) intent.setAction(Intent.ACTION_VIEW);
            return createPinnedShortcut(context, intent, bitmap, label);
        }

        return createLegacyShortcutIntent(context, intent, bitmap, label, allowPinned);

    }

    /**
     * Returns an Intent with action PINNED when requestPinShortcut reports the request was handed
     * to the launcher, and null otherwise. Any throwable from building or requesting is logged and
     * toasted. The toast names an empty label as the cause when label is null or empty.
     */
    private static Intent createPinnedShortcut(final Context context, final Intent intent, final Bitmap bitmap, final String label) {
        if (!ShortcutManagerCompat.isRequestPinShortcutSupported(context)) return null;

        try {
            ShortcutInfoCompat shortcutInfoCompat = buildShortcutInfo(context, intent, bitmap, label);
            boolean displayed = ShortcutManagerCompat.requestPinShortcut(context, shortcutInfoCompat, null);
            if (displayed) {
                return new Intent("PINNED");
            }
        } catch (Throwable e) {
            Log.e(LogTags.TAG, "Error in createHomeShortcutO", e);
            if (AppUtils.isNullOrEmpty(label)) {
                Toast.makeText(context, "The launcher doesn't allow the creation on shortcuts with empty labels", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, "The launcher denied the shortcut creations.", Toast.LENGTH_LONG).show();
            }
        }

        return null;
    }

    /**
     * Codes go into folder intents as the type extra; fromCode turns any unlisted code, such as
     * 12, into OTHER.
     */
    public enum FolderType {
        TAG(0),
        ALL_GAMES(1),
        ALL_APPS(2),
        FAVOURITES(3),
        LAST_USED(4),
        MOST_USED(5),
        LAST_USED_GAMES(6),
        UNTAGGED(7),
        ALL(8),
        WORK(9),
        MANUAL(10),
        OTHER(15),
        DRAWER_ICON(20),
        SIDEBAR_ICON(40),
        SIDEBAR_ICON_FILTERED(50),
        FAVORITES_SIDEBAR_ICON(60),
        REMOVE(99);

        public final int code;

        FolderType(int code) {
            this.code = code;
        }

        public static FolderType fromCode(int code) {
            switch (code) {
                case 0:  return TAG;
                case 1:  return ALL_GAMES;
                case 2:  return ALL_APPS;
                case 3:  return FAVOURITES;
                case 4:  return LAST_USED;
                case 5:  return MOST_USED;
                case 6:  return LAST_USED_GAMES;
                case 7:  return UNTAGGED;
                case 8:  return ALL;
                case 9:  return WORK;
                case 10: return MANUAL;
                case 15: return OTHER;
                case 20: return DRAWER_ICON;
                case 40: return SIDEBAR_ICON;
                case 50: return SIDEBAR_ICON_FILTERED;
                case 60: return FAVORITES_SIDEBAR_ICON;
                case 99: return REMOVE;
                default: return OTHER;
            }
        }

        /**
         * True for codes 0 to 10, TAG through MANUAL; OTHER (15) and every code above it are not
         * basic.
         */
        public boolean isBasic() {
            return this.code <= 10;
        }
    }

    /**
     * Explicit FolderActivity intent for a filtered view. The type code and label always go in as
     * extras, but tagId only for TAG, so a tagId passed with any other type is dropped.
     */
    public static Intent filterFolderIntent(final Context context, FolderType type, Integer tagId, String label) {
        final Intent intent = new Intent(context, FolderActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setPackage(context.getPackageName());
        intent.putExtra("type", type.code);
        intent.putExtra("folder_label", label);
        if (type == FolderType.TAG)
            intent.putExtra("tag_id", tagId);
        return intent;
    }

    /**
     * Builds the INSTALL_SHORTCUT intent carrying the target intent, name and scaled icon, and
     * broadcasts it only when allowPinned is true; otherwise it is just returned. On Android O and
     * later, unless PrefsManager.legacyShortcuts is set, it also attaches a PinItemRequest. A
     * failure there is logged and toasted, but the legacy extras are still added.
     */
    private static Intent createLegacyShortcutIntent(
            Context context,
            Intent intent,
            Bitmap bitmap,
            String label, final boolean allowPinned) {
        Intent installShortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");

        //If we are on Android O build a shortcut info and try to generate a shortcut request
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !PrefsManager.legacyShortcuts) {

            ShortcutInfoCompat shortcutInfoCompat = buildShortcutInfo(context,
                    intent,
                    bitmap,
                    label);
            try {
                installShortcutIntent.putExtra(
                        LauncherApps.EXTRA_PIN_ITEM_REQUEST,
                        createPinItemRequest(
                                context,
                                shortcutInfoCompat.toShortcutInfo()
                        )
                );

            } catch (Exception exc) {
                Log.e(LogTags.TAG, "Error in createLegacyHomeShortcut", exc);
                Toast.makeText(context, R.string.generic_error, Toast.LENGTH_SHORT).show();
            }

        }

        // Fills a missing action and package on the caller's own intent, so the intent passed in
        // is changed in place.
        if (intent.getAction() == null) intent.setAction(Intent.ACTION_VIEW);
        if (intent.getPackage() == null) intent.setPackage(context.getPackageName());
        if (bitmap != null) {
            installShortcutIntent.putExtra(
                    Intent.EXTRA_SHORTCUT_ICON,
                    AppDbUtils.scaleBitmapToAppIconSize(context, bitmap));
        }
        installShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
        installShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, label);
        if (allowPinned) {
            context.sendBroadcast(installShortcutIntent);
        }
        return installShortcutIntent;
    }

    /**
     * Adds FLAG_ACTIVITY_CLEAR_TOP to the given intent in place, then routes it through
     * createShortcutIntent with the given label and bitmap.
     */
    public static Intent withNewTaskFlag(
            Context context,
            Intent intent,
            String label,
            Bitmap bitmap, final boolean allowPinned) {
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return createShortcutIntent(context, intent, bitmap, label, allowPinned);
    }

    /**
     * Returns null for a null folder; otherwise the folder's intent, bitmap and label go through
     * createShortcutIntent, and its result is returned.
     */
    public static Intent folderShortcutIntent(Context context, Folders folder, final boolean allowPinned) {
        if (folder == null) return null;

        Intent intent = folderIntent(context, folder);
        if (intent == null) {
            Toast.makeText(context, context.getString(R.string.corrupted_folder), Toast.LENGTH_SHORT).show();
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bitmap bitmap = folder.getBitmap(context);
        return createShortcutIntent(
                context,
                intent,
                bitmap,
                folder.getFolderLabel(),
                allowPinned
        );
    }


    /**
     * Wraps the ShortcutInfo in a platform shortcut result intent and asks LauncherApps for the
     * PinItemRequest it carries. These calls need Android O, which the caller in
     * createLegacyShortcutIntent checks first.
     */
    public static LauncherApps.PinItemRequest createPinItemRequest(final Context context,
                                                                   final ShortcutInfo shortcutInfoCompat) {
        final LauncherApps launcherApps = context.getSystemService(LauncherApps.class);
        final ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);

        return launcherApps.getPinItemRequest(shortcutManager.createShortcutResultIntent(shortcutInfoCompat));
    }

    /**
     * Builds an explicit SideBarActivity intent whose tag_name extra is the label prefixed with
     * #TAG#, so label Work gives #TAG#Work. Without a bitmap the tag drawable is used, tinted by
     * badgeColor unless that is 0. When enableBadge is set, the shortcut badge is merged onto
     * whichever icon was chosen.
     */
    public static Intent tagShortcutIntent(final Context context, Integer tagId, String label, Bitmap bitmap, int badgeColor, boolean enableBadge, boolean allowPinned) {
        final Intent intent = new Intent(context, SideBarActivity.class);
        intent.setPackage(context.getPackageName());
        if (label != null) {
            intent.putExtra("tag_name", "#TAG#" + label);
        }
        Bitmap previewIcon = bitmap;
        if (previewIcon == null) {
            //Get the default tag icon from resources
            BitmapDrawable drawable = (BitmapDrawable) context.getResources().getDrawable(R.drawable.tag);
            Bitmap defaultIcon = drawable.getBitmap();
            //Tint the default icon with the badge color
            if (badgeColor != 0) {
                // The resource bitmap is copied as mutable ARGB_8888 because a Canvas needs a
                // mutable bitmap. Drawing it onto itself with a MULTIPLY filter multiplies each
                // pixel by badgeColor.
                Bitmap mutableBitmap = defaultIcon.copy(Bitmap.Config.ARGB_8888, true);
                previewIcon = mutableBitmap;
                Canvas canvas = new Canvas(mutableBitmap);
                Paint paint = new Paint();
                //apply a color filter to modify the bitmap
                ColorFilter filter = new PorterDuffColorFilter(badgeColor, PorterDuff.Mode.MULTIPLY);
                //draw the bitmap on the same canvas using the paint color filter
                paint.setColorFilter(filter);
                canvas.drawBitmap(mutableBitmap, 0, 0, paint);
            }
        }
        if (previewIcon != null && enableBadge) {
            //Apply a small Shortcut badge if needed
            Bitmap shortcutBadge = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_sidebar_base_shortcut);
            previewIcon = AppDbUtils.mergeBitmaps(previewIcon, shortcutBadge);
        }

        return createShortcutIntent(context, intent, previewIcon, label, allowPinned);
    }

    /**
     * Queries the platform ShortcutManager directly, whereas createShortcutIntent uses the
     * ShortcutManagerCompat check.
     */
    public static boolean isPinShortcutSupported(Context context) {
        return context.getSystemService(ShortcutManager.class).isRequestPinShortcutSupported();
    }
}
