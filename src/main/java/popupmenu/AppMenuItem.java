package popupmenu;

import android.graphics.drawable.Drawable;

/**
 * One row of the app menu popup: an icon, its title and the action id handed back on click.
 */
public class AppMenuItem {

    private Drawable icon;
    private String title;
    private int id;

    public AppMenuItem(Drawable icon, String title, int id) {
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
