package com.dalrovo.android.justinstalled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.dalrovo.android.justinstalled.db.DatabaseHelper;
import com.dalrovo.android.justinstalled.db.InstalledAppInfo;
import com.dalrovo.android.justinstalled.receivers.IntentReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private static final long DAY = 24L * 3600 * 1000;
    private static final long NOW = System.currentTimeMillis();

    @Test
    public void theStartFillsTheDbFromTheInstalledPackagesAndFollowsTheirChanges() throws Exception {
        Start.newDevice();
        Context context = RuntimeEnvironment.getApplication();
        Start.installApp(context, "org.example.mail", "Mail", NOW - 300 * DAY, NOW - 4 * DAY, "4.2.1");
        Start.installApp(context, "org.example.maps", "Maps", NOW - 900 * DAY, NOW - 80 * DAY, "7.9");

        Activity screen = Start.startApp(context, false);
        assertEquals(JinaMainActivity.class, screen.getClass());
        InstalledAppInfo mail = DatabaseHelper.getInstalledAppInfoByPackage(context, "org.example.mail");
        assertNotNull(mail);
        assertEquals(NOW - 300 * DAY, mail.getInstallDate());
        assertEquals(NOW - 4 * DAY, mail.getUpdateDate());
        assertNotNull(DatabaseHelper.getInstalledAppInfoByPackage(context, "org.example.maps"));
        assertTrue("the first start, once accepted, listens to package changes",
                shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                        .anyMatch(r -> r.getBroadcastReceiver() instanceof IntentReceiver));

        Start.installApp(context, "org.example.notes", "Notes", NOW, NOW, "1.0");
        deliver(context, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.example.notes")));
        Start.settle();
        InstalledAppInfo notes = DatabaseHelper.getInstalledAppInfoByPackage(context, "org.example.notes");
        assertNotNull(notes);
        assertEquals(NOW, notes.getInstallDate());

        shadowOf(context.getPackageManager()).removePackage("org.example.maps");
        deliver(context, new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:org.example.maps")));
        Start.settle();
        InstalledAppInfo maps = DatabaseHelper.getInstalledAppInfoByPackage(context, "org.example.maps");
        assertNotNull("an uninstalled app stays as history", maps);
        assertTrue(maps.isUninstalled());
    }

    /** The system delivers package broadcasts to the receiver that the manifest declares. */
    private static void deliver(Context context, Intent intent) {
        new IntentReceiver().onReceive(context, intent);
    }
}
