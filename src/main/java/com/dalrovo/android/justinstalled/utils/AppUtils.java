package com.dalrovo.android.justinstalled.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.JustInstalledApplication;
import com.dalrovo.android.justinstalled.db.InstalledAppInfo;

import org.apache.commons.io.IOUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import logging.LogTags;

/**
 * General helpers: null-safe string checks, file and folder copies, preference backups, date
 * parsing, and small view and intent builders shared by the screens.
 */
public abstract class AppUtils {

    /**
     * Null-safe: two nulls are equal, a null and a value are not.
     */
    public static boolean equals(String s1, String s2) {
        if (s1 == null) {
            return s2 == null;
        }
        return s1.equals(s2);
    }

    /**
     * Same as equals for any two objects, for example Integer ids.
     */
    public static boolean safeEquals(Object o1, Object o2) {
        if (o1 == null) {
            return o2 == null;
        }
        return o1.equals(o2);
    }

    /**
     * Compares a string with an object such as a view tag; a tag that is not a String never
     * matches a non-null value.
     */
    public static boolean equalsObject(String value, Object obj) {
        if (value == null) {
            return obj == null;
        }
        return value.equals(obj);
    }

    public static boolean stringEquals(String s1, String s2, boolean ignoreCase) {
        if (s1 == null || s2 == null) {
            return s1 == s2;
        }
        return ignoreCase ? s1.equalsIgnoreCase(s2) : s1.equals(s2);
    }

    /**
     * Compares two texts as typed, ignoring leading and trailing blanks, so "Maps " and "Maps" are
     * the same text.
     */
    public static boolean sameText(String s1, String s2) {
        return equals(s1 == null ? null : s1.trim(), s2 == null ? null : s2.trim());
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isNullOrEmpty(s);
    }

    /**
     * Unlike isNullOrEmpty, a string of blanks counts as empty too.
     */
    public static boolean isEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }

    /**
     * Returns value unless it is null or empty, and fallback otherwise.
     */
    public static String firstNonEmpty(String value, String fallback) {
        return isNullOrEmpty(value) ? fallback : value;
    }

    /**
     * True when value equals one of the candidates; a null value matches nothing.
     */
    public static boolean matchesAny(String value, String... candidates) {
        if (value == null || candidates == null) {
            return false;
        }
        for (String candidate : candidates) {
            if (value.equals(candidate)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Names and labels end up in SQL filters, so single quotes are dropped while typing. The
     * filter is added to the ones the field already has.
     */
    public static void addSingleQuoteFilter(EditText editText) {
        InputFilter quoteFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                for (int i = start; i < end; i++) {
                    if (source.charAt(i) == '\'') {
                        StringBuilder filtered = new StringBuilder();
                        for (int j = start; j < end; j++) {
                            if (source.charAt(j) != '\'') {
                                filtered.append(source.charAt(j));
                            }
                        }
                        return filtered.toString();
                    }
                }
                // null keeps the typed text as it is
                return null;
            }
        };
        InputFilter[] current = editText.getFilters();
        InputFilter[] filters = Arrays.copyOf(current, current.length + 1);
        filters[current.length] = quoteFilter;
        editText.setFilters(filters);
    }

    /**
     * Copies one file, replacing the target. Errors other than a missing source or an unwritable
     * target are rethrown unchecked, because only FileNotFoundException is declared.
     */
    public static void copyFile(File src, File dst) throws FileNotFoundException {
        try (InputStream in = new FileInputStream(src)) {
            try (OutputStream out = new FileOutputStream(dst)) {
                byte[] buf = new byte[8192];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Copies a folder with all its content into target, creating it as needed. A plain file as
     * source is copied to target as a file. Files that cannot be copied are skipped and returned,
     * so one unreadable icon does not stop a backup.
     */
    public static List<File> copyDirectory(File source, File target) throws FileNotFoundException {
        List<File> skipped = new ArrayList<>();
        if (!source.exists()) {
            throw new FileNotFoundException(source.getAbsolutePath());
        }
        if (source.isDirectory()) {
            if (!target.exists()) {
                target.mkdirs();
            }
            File[] children = source.listFiles();
            if (children != null) {
                for (File child : children) {
                    if (child.isDirectory()) {
                        skipped.addAll(copyDirectory(child, new File(target, child.getName())));
                    } else {
                        try {
                            copyFile(child, new File(target, child.getName()));
                        } catch (Exception e) {
                            Log.e(LogTags.TAG, "Error in copyDirectory: skipped " + child.getName(), e);
                            skipped.add(child);
                        }
                    }
                }
            }
        } else {
            copyFile(source, target);
        }
        return skipped;
    }

    /**
     * True when a file with the same name already exists in the directory.
     */
    public static boolean existsInDirectory(File file, File directory) {
        return new File(directory, file.getName()).exists();
    }

    /**
     * Epoch milliseconds as written with Long.toString; an empty or unreadable value gives 0.
     */
    public static long parseTimestamp(String value) {
        if (isEmpty(value)) {
            return 0L;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            Log.e(LogTags.TAG, "Error in parseTimestamp: " + value, e);
        }
        return 0L;
    }

    /**
     * Parses a store date such as "Mar 5, 2024", first in the device language, then in English,
     * then as "yyyy-MM-dd". Returns epoch milliseconds, or 0 when no format fits.
     */
    public static long parseDateString(String value) {
        if (isEmpty(value)) {
            return 0L;
        }
        String text = value.trim();
        DateFormat[] formats = {
                DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()),
                DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault()),
                new SimpleDateFormat("MMM d, yyyy", Locale.ENGLISH),
                new SimpleDateFormat("d MMM yyyy", Locale.ENGLISH),
                new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
        };
        for (DateFormat format : formats) {
            try {
                return format.parse(text).getTime();
            } catch (ParseException e) {
                // try the next format
            }
        }
        Log.d(LogTags.TAG, String.format("AppUtils.parseDateString: unparsed %s", value));
        return 0L;
    }

    /**
     * The label of a zoom value as listed in R.array.zoomLabels, for example 110 gives "110%".
     * Values not in the list are shown as a plain percentage.
     */
    public static String getZoomLevelName(Context context, int zoom) {
        String[] values = context.getResources().getStringArray(R.array.zoomLabelsNewValues);
        String[] labels = context.getResources().getStringArray(R.array.zoomLabels);
        for (int i = 0; i < values.length && i < labels.length; i++) {
            if (String.valueOf(zoom).equals(values[i])) {
                return labels[i];
            }
        }
        return zoom + "%";
    }

    /**
     * The PNG bytes of the bundled icon for a category, from assets "cat_icons/default/", looked
     * up by the category code. Categories without an own icon get the generic tag icon.
     */
    public static byte[] getDefaultCatIconBytes(Context context, String category) {
        if (!isNullOrEmpty(category)) {
            String code = AppSettings.categoryCodes.getProperty(category, category);
            String assetName = "cat_icons/default/" + code.toLowerCase(Locale.ENGLISH) + ".png";
            try (InputStream is = context.getAssets().open(assetName)) {
                return IOUtils.toByteArray(is);
            } catch (IOException e) {
                Log.d(LogTags.TAG, String.format("AppUtils.getDefaultCatIconBytes: no icon %s", assetName));
            }
        }
        return AppDbUtils.encodeBitmapToPng(null, context.getResources(), R.drawable.ic_label_white_36dp, 100);
    }

    /**
     * A title view for AlertDialog.Builder.setCustomTitle, in the given colour, with the padding
     * of a standard dialog title.
     */
    public static View createDialogTitleView(Context context, String title, int textColor) {
        TextView titleView = new TextView(context);
        int horizontal = AppDbUtils.dpToPx(context, 24);
        int vertical = AppDbUtils.dpToPx(context, 18);
        titleView.setPadding(horizontal, vertical, horizontal, vertical / 2);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setSingleLine(false);
        titleView.setTextColor(textColor);
        titleView.setText(title);
        return titleView;
    }

    /**
     * Path of the installed base APK, or null when the package is not installed.
     */
    public static String getApkPath(Context context, InstalledAppInfo appInfo) {
        String[] paths = AppListManager.getApkPath(context, appInfo.getPackageName());
        return paths != null ? paths[0] : null;
    }

    /**
     * The file name, without extension, under which the APK of this app version is saved. It is
     * the same base name that the backup lookups search for.
     */
    public static String getApkBaseName(Context context, InstalledAppInfo appInfo) {
        return appInfo.getBaseName();
    }

    /**
     * Shows a folder picked through the storage access framework as a path, for example
     * "primary:Jina" becomes "/storage/emulated/0/Jina". Plain paths are returned as they are.
     */
    public static String buildReadableExportPath(Context context, String path) {
        if (isNullOrEmpty(path)) {
            return "";
        }
        if (!AppFileUtils.isContentUriString(path)) {
            return path;
        }
        String documentId = Uri.decode(Uri.parse(path).getLastPathSegment());
        if (documentId == null) {
            return path;
        }
        int separator = documentId.indexOf(':');
        if (separator < 0) {
            return documentId;
        }
        String volume = documentId.substring(0, separator);
        String folder = documentId.substring(separator + 1);
        String root = "primary".equalsIgnoreCase(volume) ?
                Environment.getExternalStorageDirectory().getPath() : "/storage/" + volume;
        return folder.length() > 0 ? root + File.separator + folder : root;
    }

    /**
     * Writes all values of a preferences file into file; a null name stands for the default
     * preferences. restorePreferences reads the same format.
     */
    public static boolean backupPreferences(Context context, String prefsName, File file) {
        SharedPreferences prefs = getPreferences(context, prefsName);
        ObjectOutputStream output = null;
        boolean res = false;
        try {
            output = new ObjectOutputStream(new FileOutputStream(file));
            output.writeObject(new HashMap<String, Object>(prefs.getAll()));
            res = true;
        } catch (IOException e) {
            Log.e(LogTags.TAG, "Error in backupPreferences " + prefsName, e);
        } finally {
            try {
                if (output != null) {
                    output.flush();
                    output.close();
                }
            } catch (IOException e) {
                Log.e(LogTags.TAG, "Error in backupPreferences", e);
            }
        }
        return res;
    }

    /**
     * Replaces the preferences with the saved ones: values missing from the file are removed.
     */
    public static boolean restorePreferences(Context context, String prefsName, File file) {
        return restorePreferencesFromFile(context, prefsName, file, true);
    }

    /**
     * With clearFirst false the saved values are merged into the current ones, and values that
     * are not in the file stay as they are. A missing file changes nothing.
     */
    public static boolean restorePreferencesFromFile(Context context, String prefsName, File file, boolean clearFirst) {
        if (!file.exists()) {
            return false;
        }
        boolean res = false;
        ObjectInputStream input = null;
        try {
            input = new ObjectInputStream(new FileInputStream(file));
            SharedPreferences.Editor editor = getPreferences(context, prefsName).edit();
            if (clearFirst) {
                editor.clear();
            }
            Map<String, ?> entries = (Map<String, ?>) input.readObject();
            for (Map.Entry<String, ?> entry : entries.entrySet()) {
                Object value = entry.getValue();
                String key = entry.getKey();
                if (value instanceof Boolean) {
                    editor.putBoolean(key, (Boolean) value);
                } else if (value instanceof Float) {
                    editor.putFloat(key, (Float) value);
                } else if (value instanceof Integer) {
                    editor.putInt(key, (Integer) value);
                } else if (value instanceof Long) {
                    editor.putLong(key, (Long) value);
                } else if (value instanceof String) {
                    editor.putString(key, (String) value);
                } else if (value instanceof Set) {
                    editor.putStringSet(key, (Set<String>) value);
                }
            }
            res = editor.commit();
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in restorePreferences " + prefsName, e);
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException e) {
                Log.e(LogTags.TAG, "Error in restorePreferences", e);
            }
        }
        return res;
    }

    private static SharedPreferences getPreferences(Context context, String prefsName) {
        return prefsName == null ? PreferenceManager.getDefaultSharedPreferences(context)
                : context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    public static boolean isOreoOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * From Android 10 on, launches from the overlays can be held back by the system after a home
     * press, which the sidebar warns about.
     */
    public static boolean isStoragePermissionRequired() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public static int getTargetSdk(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        return applicationInfo.targetSdkVersion;
    }

    /**
     * The "use_file_uris" preference makes shares hand out file URIs instead of FileProvider
     * ones, for targets that cannot read content URIs.
     */
    public static boolean useFileUris() {
        Context context = JustInstalledApplication.getInstance();
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("use_file_uris", false);
    }

    /**
     * True when the running flavor is the one this build was made for; a mismatch is logged.
     */
    public static boolean checkFlavor() {
        boolean matches = LogTags.flavor == LogTags.FLAVOR;
        if (!matches) {
            Log.w(LogTags.TAG, String.format("AppUtils.checkFlavor: running %s, built for %s", LogTags.flavor, LogTags.FLAVOR));
        }
        return matches;
    }

    /**
     * Hit test in screen coordinates against the view's bounds grown by the given factors around
     * its centre; 1.1 makes the area 10% wider or taller.
     */
    public static boolean isTouchInsideView(MotionEvent ev, View view, float scaleX, float scaleY) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        float extraX = view.getWidth() * (scaleX - 1f) / 2f;
        float extraY = view.getHeight() * (scaleY - 1f) / 2f;
        return ev.getRawX() >= location[0] - extraX
                && ev.getRawX() <= location[0] + view.getWidth() + extraX
                && ev.getRawY() >= location[1] - extraY
                && ev.getRawY() <= location[1] + view.getHeight() + extraY;
    }

    public static int hashString(String value) {
        return value == null ? 0 : value.hashCode();
    }

    /**
     * Index of the numeric entry nearest to target; ties go to the first one.
     */
    public static int findClosestIndex(String[] values, int target) {
        int closest = 0;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < values.length; i++) {
            try {
                int distance = Math.abs(Integer.parseInt(values[i].trim()) - target);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    closest = i;
                }
            } catch (NumberFormatException e) {
                Log.e(LogTags.TAG, "Error in findClosestIndex", e);
            }
        }
        return closest;
    }

    /**
     * Loads the page and takes the icon it declares, falling back to "/favicon.ico" on the same
     * host. Runs network I/O, so it must not be called on the main thread. Returns null when no
     * icon can be read.
     */
    public static Bitmap fetchWebsiteIcon(Context context, String url) {
        String iconUrl = null;
        try {
            Document document = Jsoup.connect(url).timeout(10000).get();
            Element link = document.select("link[rel~=(?i)^(shortcut )?icon$], link[rel~=(?i)apple-touch-icon]").first();
            if (link != null) {
                iconUrl = link.absUrl("href");
            }
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in fetchWebsiteIcon: " + url, e);
        }
        if (isNullOrEmpty(iconUrl)) {
            try {
                URL pageUrl = new URL(url);
                iconUrl = new URL(pageUrl.getProtocol(), pageUrl.getHost(), pageUrl.getPort(), "/favicon.ico").toString();
            } catch (Exception e) {
                Log.e(LogTags.TAG, "Error in fetchWebsiteIcon: " + url, e);
                return null;
            }
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(iconUrl).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setInstanceFollowRedirects(true);
            InputStream is = connection.getInputStream();
            Bitmap icon = BitmapFactory.decodeStream(is);
            is.close();
            if (icon != null) {
                return AppDbUtils.scaleBitmapToAppIconSize(context, icon);
            }
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in fetchWebsiteIcon: " + iconUrl, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    /**
     * A web link shortcut in the form a launcher's create-shortcut result has: the url opened in
     * the default browser, named by the url.
     */
    public static Intent createShortcutIntent(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Intent shortcut = new Intent();
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, url);
        return shortcut;
    }

    /**
     * One explicit copy of intent for each activity that handles it, for a chooser with initial
     * intents. excludedClass leaves out that activity; when it is null this app's own activities
     * are left out, since callers add their own entry.
     */
    public static List<Intent> buildChooserIntents(Context context, Intent intent, String excludedClass) {
        List<Intent> result = new ArrayList<>();
        List<ResolveInfo> activities = StringUtils2.queryFilteredActivities(context, intent, excludedClass);
        for (ResolveInfo resolveInfo : activities) {
            if (excludedClass == null && context.getPackageName().equals(resolveInfo.activityInfo.packageName)) {
                continue;
            }
            Intent target = new Intent(intent);
            target.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
            result.add(target);
        }
        return result;
    }

    /**
     * Case-insensitive order of the values' text, with nulls first.
     */
    public static Comparator<Object> getStringComparator() {
        return new Comparator<Object>() {
            @Override
            public int compare(Object o1, Object o2) {
                if (o1 == null || o2 == null) {
                    return o1 == null ? (o2 == null ? 0 : -1) : 1;
                }
                return o1.toString().compareToIgnoreCase(o2.toString());
            }
        };
    }

    /**
     * Puts the icons of the page before and the page after the visible rows into the
     * application's icon cache, so a following scroll shows them without decoding.
     */
    public static void preCacheIcons(AbsListView view, JustInstalledApplication app) {
        int first = view.getFirstVisiblePosition();
        int last = view.getLastVisiblePosition();
        int page = Math.max(1, last - first + 1);
        int from = Math.max(0, first - page);
        int to = Math.min(view.getCount() - 1, last + page);
        for (int i = from; i <= to; i++) {
            if (i >= first && i <= last) {
                continue;
            }
            try {
                Object item = view.getItemAtPosition(i);
                InstalledAppInfo appInfo = null;
                if (item instanceof InstalledAppInfo) {
                    appInfo = (InstalledAppInfo) item;
                } else if (item instanceof Cursor) {
                    appInfo = new InstalledAppInfo((Cursor) item);
                }
                if (appInfo != null && appInfo.getId() != null && isNotEmpty(appInfo.getAppIconPath())) {
                    JustInstalledApplication.getCachedAppIcon(appInfo, true);
                }
            } catch (Exception e) {
                Log.e(LogTags.TAG, "Error in preCacheIcons", e);
            }
        }
    }

    // Rethrows any throwable without declaring it as checked.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
