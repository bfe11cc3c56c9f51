package popupmenu;

import android.graphics.drawable.Drawable;

import menus.IconMenuItem;

/**
 * One row of the app menu popup: an icon menu row (icon, title and the action id handed back on
 * click) under the name the app menu uses.
 */
public class AppMenuItem extends IconMenuItem {

    public AppMenuItem(Drawable icon, String title, int id) {
        super(icon, title, id);
    }
}
