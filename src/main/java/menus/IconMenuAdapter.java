package menus;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.dalrovo.android.justinstalled.utils.ThemeUtils;
import com.skydoves.powermenu.MenuBaseAdapter;

import popupmenu.PowerMenuStyle;

/**
 * Popup menu adapter for IconMenuItem rows, drawn like the app menu rows: icon and title in the
 * theme's text colour, the icon tinted when tintIcons is set.
 */
public class IconMenuAdapter extends MenuBaseAdapter<IconMenuItem> {

    private final RowStyle rowStyle;

    public IconMenuAdapter(ThemeUtils.ThemeAttributes themeAttributes, boolean tintIcons) {
        super();
        this.rowStyle = new RowStyle(themeAttributes, tintIcons);
    }

    protected int getTextColor(ThemeUtils.ThemeAttributes themeAttributes) {
        return themeAttributes.textColorPrimary;
    }

    @Override
    public View getView(int index, View view, ViewGroup viewGroup) {
        Context context = viewGroup.getContext();
        if (view == null) {
            view = rowStyle.newRow(context);
        }
        IconMenuItem item = (IconMenuItem) getItem(index);
        rowStyle.bind(view, item);
        return super.getView(index, view, viewGroup);
    }

    /**
     * Reuses the app menu's row building, with the colour chosen by this adapter.
     */
    private class RowStyle extends PowerMenuStyle {

        RowStyle(ThemeUtils.ThemeAttributes themeAttributes, boolean tintIcons) {
            super(themeAttributes, tintIcons);
        }

        @Override
        protected int getTextColor() {
            return IconMenuAdapter.this.getTextColor(themeAttributes);
        }

        View newRow(Context context) {
            return createRow(context);
        }

        void bind(View row, IconMenuItem item) {
            bindRow(row, item.getIcon(), item.getTitle());
        }
    }
}
