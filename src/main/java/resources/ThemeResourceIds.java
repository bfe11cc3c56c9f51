/*
 * Holds a single resource ID, themeResourceId, as a compile-time constant.
 */
package resources;

public abstract class ThemeResourceIds {
    public static final int themeResourceId = 2130969038;
}
