/*
 * Holds two integer constants named as drawable resource ids.
 */
package app.settings.header;

public abstract class DrawableResources {

    public static final int ICON_PRIMARY = 2131230998;
    public static final int ICON_SECONDARY = 2131231001;
}
