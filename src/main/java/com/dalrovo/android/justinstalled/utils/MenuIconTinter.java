/*
 * Tints menu item icons with one color through a SRC_IN color filter, recursing into submenus.
 * Which items are tinted depends on numeric shortcut and order: tintMenuIcons skips shortcuts '1'
 * and '2', while tintMenuWithFlag tints order-0 items except shortcuts '0' and '1', or every item
 * when the flag is set, and re-sets shortcut-'0' icons unchanged.
 */
package com.dalrovo.android.justinstalled.utils;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;

public abstract class MenuIconTinter {

	public static void tintMenuIcons(Menu menu, int colorPrimary, int menuLauncherItemCount) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if(item.getSubMenu() != null) {
				tintMenuIcons(item.getSubMenu(), colorPrimary, menuLauncherItemCount);
			}
			tintItemIcon( menu.getItem(i), colorPrimary, menuLauncherItemCount);
		}
	}

	public static void tintItemIcon(MenuItem item, int colorPrimary, int menuLauncherItemCount) {
		if (item.getNumericShortcut() != '1' && item.getNumericShortcut() != '2' && item.getIcon() != null) {
			Drawable drawable = item.getIcon();

			// mutate gives this item its own drawable state, so the filter does not spread to
			// other users of the same icon.
			drawable.mutate().setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);

			item.setIcon(drawable);
		}
	}

    public static void tintMenu(Menu menu, int colorPrimary) {
		tintMenuWithFlag(menu, colorPrimary, false);
	}

	public static void tintMenuWithFlag(Menu menu, int colorPrimary, boolean allItemsFlag) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if(item.getSubMenu() != null) {
				// Submenus go through tintMenu, so they are handled with the flag off.
				tintMenu(item.getSubMenu(), colorPrimary);
			}
			if(allItemsFlag || (item.getOrder() == 0 && (item.getNumericShortcut() != '0' && item.getNumericShortcut() != '1'))) {
				tintItem(colorPrimary, item);
			}
			if (item.getNumericShortcut() == '0') {
				refreshItemIcon(colorPrimary, item);
			}
		}
	}

	private static void tintItem(int colorPrimary, MenuItem item) {
		Drawable drawable = item.getIcon();
		if (drawable != null) {
			drawable.mutate();
			drawable.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
			item.setIcon(drawable);
		}
	}

	private static void refreshItemIcon(int colorPrimary, MenuItem item) {
		Drawable drawable = item.getIcon();
		if (drawable != null) {
			item.setIcon( drawable);
		}
	}

}
