package menus;

import com.dalrovo.android.justinstalled.utils.ThemeUtils;

/**
 * Popup menu adapter of the folder items. Dark themes get the light text colour so the rows stay
 * readable on the folder's dark background.
 */
public class ThemedMenuAdapter extends IconMenuAdapter {

    public ThemedMenuAdapter(ThemeUtils.ThemeAttributes themeAttributes, boolean tintIcons) {
        super(themeAttributes, tintIcons);
    }

    @Override
    protected int getTextColor(ThemeUtils.ThemeAttributes themeAttributes) {
        return themeAttributes.darkTheme ? themeAttributes.textColorPrimaryLight : themeAttributes.textColorPrimary;
    }
}
