package com.dalrovo.android.justinstalled;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.startup.InitializationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Starts the app as the device does: the manifest's application, then the launcher intent, with the
 * installed apps read from a text file (-Dapps=..., default start/installed-apps.txt). Prints what
 * the screen shows (-Dlog also prints the app's log). Run with:
 * mvn -B -ntp test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    static {
        if (System.getProperty("log") != null) {
            ShadowLog.stream = System.out;
        }
    }

    @Test
    public void start() throws Exception {
        newDevice();
        Context context = RuntimeEnvironment.getApplication();
        installApps(context, System.getProperty("apps", "start/installed-apps.txt"));
        show(startApp(context, true));
    }

    /**
     * The device's part of a start: its start-up provider (WorkManager's initializer), then the
     * launcher intent; follows the screens the app opens in turn (the first-run intro, then the
     * drawer), going through the intro as a user does: accepting and pressing its button.
     */
    static Activity startApp(Context context, boolean print) throws Exception {
        Robolectric.setupContentProvider(InitializationProvider.class, context.getPackageName() + ".androidx-startup");
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        ResolveInfo ri = context.getPackageManager().resolveActivity(launcher, 0);
        launcher.setComponent(new ComponentName(context, ri.activityInfo.name));
        Activity activity = launch(launcher);
        for (int step = 0; step < 5 && activity.isFinishing(); step++) {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null) {
                break;
            }
            activity = launch(next);
            View done = activity.findViewById(context.getResources().getIdentifier("btnIntroDone", "id", context.getPackageName()));
            for (int press = 0; done != null && press < 5 && !activity.isFinishing(); press++) {
                if (print) {
                    show(activity);
                }
                acceptAll(activity.getWindow().getDecorView());
                View accept = activity.findViewById(context.getResources().getIdentifier("btnOkCookies", "id", context.getPackageName()));
                if (accept != null && accept.isShown()) {
                    accept.performClick();
                    settle();
                }
                done.performClick();
                settle();
            }
        }
        return activity;
    }

    static Activity launch(Intent intent) throws Exception {
        Activity activity = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        settle();
        return activity;
    }

    /** Lets the main thread and the app's background loading run for a while. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view of a window's tree that matches. */
    static View find(View v, java.util.function.Predicate<View> match) {
        if (match.test(v)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void show(Activity activity) {
        System.out.println("=== " + activity.getClass().getSimpleName() + " ===");
        print(activity.getWindow().getDecorView(), "");
    }

    static void acceptAll(View v) {
        if (v instanceof CompoundButton && v.isShown() && !((CompoundButton) v).isChecked()) {
            v.performClick();
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                acceptAll(((ViewGroup) v).getChildAt(i));
            }
        }
    }

    static void installApps(Context context, String file) throws IOException {
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        time.setTimeZone(TimeZone.getTimeZone("UTC"));
        List<String> lines = Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8);
        for (String line : lines) {
            if (line.trim().isEmpty() || line.trim().startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|");
            try {
                installApp(context, f[0].trim(), f[1].trim(), time.parse(f[2].trim()).getTime(),
                        time.parse(f[3].trim()).getTime(), f[4].trim());
            } catch (java.text.ParseException e) {
                throw new IOException("Bad time in: " + line, e);
            }
        }
    }

    /** Installs a package with a launcher activity, as the device's package manager holds it. */
    static void installApp(Context context, String pkg, String label, long installed, long updated, String version) {
        ShadowPackageManager spm = shadowOf(context.getPackageManager());
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.versionName = version;
        pi.firstInstallTime = installed;
        pi.lastUpdateTime = updated;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.nonLocalizedLabel = label;
        pi.applicationInfo.enabled = true;
        pi.applicationInfo.sourceDir = "/data/app/" + pkg + "/base.apk";
        spm.installPackage(pi);
        ComponentName main = new ComponentName(pkg, pkg + ".MainActivity");
        ActivityInfo ai = spm.addActivityIfNotPresent(main);
        ai.nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        spm.addIntentFilterForActivity(main, filter);
    }

    static void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(indent + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                print(g.getChildAt(i), indent + "  ");
            }
        }
    }

    /**
     * A new device: the database helper, WorkManager and its start-up, the file provider's roots and
     * the filters, which outlive a test in this JVM as they never outlive the app's process on a
     * device, are dropped.
     */
    static void newDevice() throws ReflectiveOperationException {
        java.lang.reflect.Field helper = com.dalrovo.android.justinstalled.db.DatabaseHelper.class.getDeclaredField("helper");
        helper.setAccessible(true);
        helper.set(null, null);
        for (String instance : new String[]{"sDefaultInstance", "sDelegatedInstance"}) {
            java.lang.reflect.Field wm = androidx.work.impl.WorkManagerImpl.class.getDeclaredField(instance);
            wm.setAccessible(true);
            wm.set(null, null);
        }
        java.lang.reflect.Field startup = androidx.startup.AppInitializer.class.getDeclaredField("sInstance");
        startup.setAccessible(true);
        startup.set(null, null);
        java.lang.reflect.Field paths = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((java.util.Map<?, ?>) paths.get(null)).clear();
        // an earlier base service's foreground monitor would read this test's usage events too
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof android.os.HandlerThread && thread.getName().equals("JinaBaseServiceArguments")) {
                ((android.os.HandlerThread) thread).quit();
            }
        }
        com.dalrovo.android.justinstalled.dto.SearchFilters.resetAll();
        com.dalrovo.android.justinstalled.dto.SearchFilters.currentSortOrder = com.dalrovo.android.justinstalled.dto.SearchFilters.SortOrder.NAME;
    }
}
