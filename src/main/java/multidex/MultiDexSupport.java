package multidex;

import android.content.Context;
import android.util.Log;

import logging.LogTags;

/**
 * Secondary dex support for the application. The app runs from API 21 on, where ART loads every
 * classes*.dex of the apk by itself, so install has nothing to extract or patch: it checks that
 * the VM is one with that support and logs the result.
 */
public abstract class MultiDexSupport {
    private static final int VM_WITH_MULTIDEX_VERSION_MAJOR = 2;
    private static final int VM_WITH_MULTIDEX_VERSION_MINOR = 1;

    private static boolean installed = false;

    public static void install(Context context) {
        if (installed) {
            return;
        }
        installed = true;
        String vmVersion = System.getProperty("java.vm.version");
        if (isVMMultidexCapable(vmVersion)) {
            Log.i(LogTags.TAG, "VM has multidex support, MultiDex support library is disabled.");
        } else {
            Log.w(LogTags.TAG, "VM " + vmVersion + " has no multidex support, secondary dex files are not loaded.");
        }
    }

    /**
     * ART reports a VM version of 2.1.0 or later; Dalvik reports 1.x.
     */
    static boolean isVMMultidexCapable(String versionString) {
        if (versionString == null) {
            return false;
        }
        String[] parts = versionString.split("\\.");
        try {
            int major = Integer.parseInt(parts[0]);
            int minor = parts.length > 1 ? Integer.parseInt(parts[1].replaceAll("\\D.*", "")) : 0;
            return major > VM_WITH_MULTIDEX_VERSION_MAJOR
                    || (major == VM_WITH_MULTIDEX_VERSION_MAJOR && minor >= VM_WITH_MULTIDEX_VERSION_MINOR);
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
