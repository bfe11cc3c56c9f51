/*
 * Builds a map of system-settings shortcuts, filtered by what the device supports, and hands them
 * out as a list. A lazily created static instance runs loadEntries once, from its constructor, so
 * the Context of the first getInstance call decides the entries and later Contexts are ignored.
 * Entries are keyed by their intent action, so each action appears at most once, while the general
 * settings entry is held apart in moreEntry. getShortcutEntries copies the map's values into a new
 * list and puts moreEntry at index 0 when it exists. The order of the other entries follows
 * HashMap iteration, not the order in which they were added.
 */
package app.folders;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.utils.AppListManager;

import java.util.ArrayList;
import java.util.HashMap;

public class SettingsShortcutRegistry {

    /**
     * Raw map from action string to SettingsShortcutEntry; a second put with the same action
     * replaces the earlier entry.
     */
    private HashMap entries = new HashMap();
    private static SettingsShortcutRegistry instance;
    /**
     * Kept out of entries so getShortcutEntries can always place it first; stays null when no
     * handler for ACTION_SETTINGS is found.
     */
    protected SettingsShortcutEntry moreEntry;

    /**
     * Holds only resource ids and the action string; the fields are public and mutable, and the
     * entry objects are shared by every list handed out.
     */
    public static class SettingsShortcutEntry {
        public String action;
        public int labelResId;
        public int iconResId;

        public SettingsShortcutEntry(int labelResId, int iconResId, String action) {
            this.labelResId = labelResId;	
            this.iconResId = iconResId;
            this.action = action;
        }

        /**
         * Builds a plain Intent carrying just the action, with no flags or component, so resolving
         * it is left to whoever starts it.
         */
        public Intent createIntent() {
        	return new Intent(action);
        }
    }

    private SettingsShortcutRegistry(Context ctx) {
        loadEntries(ctx);
    }

    /**
     * Returns a fresh list each call, so callers may reorder or trim it without touching the
     * registry's map. For example, with Wi-Fi and sound entries present and moreEntry set, the
     * result has three items, with moreEntry first.
     */
    public static ArrayList getShortcutEntries(Context ctx) {
    	SettingsShortcutRegistry reg = getInstance(ctx);
    	ArrayList<SettingsShortcutEntry> list = new ArrayList(reg.entries.values());
    	
    	if (reg.moreEntry!=null)
    		list.add(0, reg.moreEntry);
    	
    	return list;
    }
    
    /**
     * The instance is created on the first call only; the ctx argument of any later call is not
     * used.
     */
    public static SettingsShortcutRegistry getInstance(Context ctx) {
    	if (instance == null) {
    		instance = new SettingsShortcutRegistry(ctx);
    	}
    	return instance;
    }
    
    /**
     * The first five checks ask PackageManager for a hardware feature, so dial and roaming appear
     * only with telephony; the rest ask AppListManager.isAvailable about the action string itself.
     */
    private void loadEntries(Context ctx) {
        PackageManager pkgMgr = ctx.getPackageManager();

        // Clearing first makes a repeated load rebuild the map rather than add to it.
        entries.clear();
        
        if (pkgMgr.hasSystemFeature("android.hardware.telephony"))
            entries.put(Intent.ACTION_DIAL, new SettingsShortcutEntry(R.string.sys_action_dial, R.drawable.ic_phone_white_24dp, Intent.ACTION_DIAL));
        if (pkgMgr.hasSystemFeature("android.hardware.telephony"))
            entries.put(Settings.ACTION_DATA_ROAMING_SETTINGS, new SettingsShortcutEntry(R.string.settings_roaming, R.drawable.ic_data_usage_white_24dp, Settings.ACTION_DATA_ROAMING_SETTINGS));
        if (pkgMgr.hasSystemFeature("android.hardware.wifi"))
        	entries.put(Settings.ACTION_WIFI_SETTINGS, new SettingsShortcutEntry(R.string.settings_wifi, R.drawable.ic_wifi_white_24dp, Settings.ACTION_WIFI_SETTINGS));
        if (pkgMgr.hasSystemFeature("android.hardware.bluetooth"))
            entries.put(Settings.ACTION_BLUETOOTH_SETTINGS, new SettingsShortcutEntry(R.string.settings_bluetooth, R.drawable.ic_settings_bluetooth_white_24dp, Settings.ACTION_BLUETOOTH_SETTINGS));
        if (pkgMgr.hasSystemFeature("android.hardware.location"))
            entries.put(Settings.ACTION_LOCATION_SOURCE_SETTINGS, new SettingsShortcutEntry(R.string.settings_location, R.drawable.ic_location_on_white_24dp, Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        if (AppListManager.isAvailable(ctx, Intent.ACTION_POWER_USAGE_SUMMARY))
        	entries.put(Intent.ACTION_POWER_USAGE_SUMMARY, new SettingsShortcutEntry(R.string.settings_battery_usage, R.drawable.ic_battery_charging_50_white_24dp, Intent.ACTION_POWER_USAGE_SUMMARY));
        if (AppListManager.isAvailable(ctx, Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS))
        	entries.put(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS, new SettingsShortcutEntry(R.string.settings_applications, R.drawable.ic_settings_applications_white_24dp, Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS));
        if (AppListManager.isAvailable(ctx, Settings.ACTION_SOUND_SETTINGS))
        	entries.put(Settings.ACTION_SOUND_SETTINGS, new SettingsShortcutEntry(R.string.settings_sound, R.drawable.ic_volume_down_white_24dp, Settings.ACTION_SOUND_SETTINGS));
        if (AppListManager.isAvailable(ctx, Settings.ACTION_DISPLAY_SETTINGS))
        	entries.put(Settings.ACTION_DISPLAY_SETTINGS, new SettingsShortcutEntry(R.string.settings_display, R.drawable.ic_settings_brightness_white_24dp, Settings.ACTION_DISPLAY_SETTINGS));
        if (AppListManager.isAvailable(ctx, Settings.ACTION_MEMORY_CARD_SETTINGS))
        	entries.put(Settings.ACTION_MEMORY_CARD_SETTINGS, new SettingsShortcutEntry(R.string.settings_storage, R.drawable.ic_sd_storage_white_24dp, Settings.ACTION_MEMORY_CARD_SETTINGS));
        if (AppListManager.isAvailable(ctx, Settings.ACTION_INPUT_METHOD_SETTINGS))
        	entries.put(Settings.ACTION_INPUT_METHOD_SETTINGS, new SettingsShortcutEntry(R.string.settings_input, R.drawable.ic_keyboard_white_24dp, Settings.ACTION_INPUT_METHOD_SETTINGS));
        if (AppListManager.isAvailable(ctx, Settings.ACTION_SECURITY_SETTINGS))
        	entries.put(Settings.ACTION_SECURITY_SETTINGS, new SettingsShortcutEntry(R.string.settings_security, R.drawable.ic_security_white_24dp, Settings.ACTION_SECURITY_SETTINGS));
        if (AppListManager.isAvailable(ctx, Settings.ACTION_DEVICE_INFO_SETTINGS))
        	entries.put(Settings.ACTION_DEVICE_INFO_SETTINGS, new SettingsShortcutEntry(R.string.settings_devinfo, R.drawable.ic_perm_device_information_white_24dp, Settings.ACTION_DEVICE_INFO_SETTINGS));
        if (AppListManager.isAvailable(ctx, Settings.ACTION_ACCESSIBILITY_SETTINGS))
        	entries.put(Settings.ACTION_ACCESSIBILITY_SETTINGS, new SettingsShortcutEntry(R.string.accessibility, R.drawable.ic_accessibility_white_24dp, Settings.ACTION_ACCESSIBILITY_SETTINGS));
        
        // The general settings shortcut goes into moreEntry, not the map, so it is never among the
        // HashMap-ordered values.
        if (AppListManager.isAvailable(ctx, Settings.ACTION_SETTINGS))
        	moreEntry = new SettingsShortcutEntry(R.string.more_ellipsis, R.drawable.ic_settings_white_24dp, Settings.ACTION_SETTINGS);

        // Plain string actions go through the same availability check and share the action-keyed
        // map.
        if (AppListManager.isAvailable(ctx, "android.settings.CAST_SETTINGS"))
            entries.put("android.settings.CAST_SETTINGS", new SettingsShortcutEntry(R.string.screen_cast, R.drawable.ic_cast_screen, "android.settings.CAST_SETTINGS"));
        if (AppListManager.isAvailable(ctx, "android.settings.QUICK_LAUNCH_SETTINGS"))
            entries.put("android.settings.QUICK_LAUNCH_SETTINGS", new SettingsShortcutEntry(R.string.quick_settings, R.drawable.ic_quick_launch, "android.settings.QUICK_LAUNCH_SETTINGS"));
        if (AppListManager.isAvailable(ctx, "com.android.settings.TetherSettings"))
            entries.put("com.android.settings.TetherSettings", new SettingsShortcutEntry(R.string.mobile_hotspot, R.drawable.ic_hotspot, "com.android.settings.TetherSettings"));
    }
}
