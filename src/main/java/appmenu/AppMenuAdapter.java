package appmenu;

import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.utils.ThemeUtils;

import popupmenu.AppMenuItem;
import popupmenu.PowerMenuStyle;

/**
 * The app menu popup of the sidebar. With customTint set the rows use the sidebar's own menu
 * tint instead of the theme's text colour.
 */
public class AppMenuAdapter extends PowerMenuStyle {

    protected boolean customTint;

    public AppMenuAdapter(ThemeUtils.ThemeAttributes themeAttributes, boolean tintIcons, boolean customTint) {
        super(themeAttributes, tintIcons);
        this.customTint = customTint;
    }

    @Override
    protected int getTextColor() {
        if (customTint && PrefsManager.favSidebarMenuTint != null) {
            return PrefsManager.favSidebarMenuTint;
        }
        return super.getTextColor();
    }
}
