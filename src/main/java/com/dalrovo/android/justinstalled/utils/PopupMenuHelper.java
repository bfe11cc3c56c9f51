/*
 * Builds a popup menu anchored to a view from an appcompat MenuBuilder and MenuPopupHelper,
 * optionally forcing icons to show. The helper registers itself as both the menu callback and the
 * presenter callback, so item selection is forwarded to the optional MenuItemClickListener and
 * opening a submenu shows a new popup on the same anchor. Callers fill the menu through getMenu or
 * getMenuInflater, set a listener, then call show.
 */
package com.dalrovo.android.justinstalled.utils;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.view.SupportMenuInflater;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.view.menu.MenuPresenter;

public class PopupMenuHelper implements MenuBuilder.Callback, MenuPresenter.Callback {

    private Context context;
    private MenuBuilder menu;
    private MenuPopupHelper popup;
    private MenuItemClickListener listener;
    private View anchor;

    public interface MenuItemClickListener {
        boolean onMenuItemClick(android.view.MenuItem item);
    }

    public PopupMenuHelper(Context context, View anchorView, boolean withIcons) {
        this.context = context;
        menu = new MenuBuilder(context);
        menu.setCallback(this);
        anchor = anchorView;
        popup = new MenuPopupHelper(context, menu, anchorView);
        popup.setPresenterCallback(this);
        popup.setForceShowIcon(withIcons);
    }

    public Menu getMenu() {
        return menu;
    }

    public MenuInflater getMenuInflater() {
        return new SupportMenuInflater(context);
    }

    public void setOnMenuItemClickListener(MenuItemClickListener listener) {
        this.listener = listener;
    }

    public void show() {
        popup.show();
    }

    @Override
    public boolean onMenuItemSelected(MenuBuilder iMenuBuilder, MenuItem menuItem) {
        if(listener!=null)
            return listener.onMenuItemClick(menuItem);

        return false;
    }

    @Override
    public void onCloseMenu(MenuBuilder iMenuBuilder, boolean b) {

    }

    @Override
    public boolean onOpenSubMenu(MenuBuilder iMenuBuilder) {
        // A null builder is not handled; a submenu with no visible items is claimed as handled
        // without showing anything.
        if (iMenuBuilder == null) {
            return false;
        }

        //noinspection RestrictedApi
        if (!iMenuBuilder.hasVisibleItems()) {
            return true;
        }

        new MenuPopupHelper(context, iMenuBuilder, anchor).show();
        return true;
    }

    @Override
    public void onMenuModeChange(MenuBuilder iMenuBuilder) {

    }

}
