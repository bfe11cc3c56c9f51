package menus;

import android.graphics.drawable.Drawable;

/**
 * One row of an icon popup menu: icon, title and the id of the action it stands for.
 */
public class IconMenuItem {

    private Drawable icon;
    private String title;
    private int id;

    public IconMenuItem(Drawable icon, String title, int id) {
        this.icon = icon;
        this.title = title;
        this.id = id;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public int getId() {
        return id;
    }
}
