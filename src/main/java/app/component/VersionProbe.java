/*
 * Returns VersionInfo.current as text, or null when the VersionInfo class cannot be loaded at
 * runtime.
 */
package app.component;

import version.VersionInfo;

public abstract class VersionProbe {
    public static String readVersion() {
        try {
            return VersionInfo.current.toString();
        } catch (NoClassDefFoundError ignored) {
            return null;
        }
    }
}
