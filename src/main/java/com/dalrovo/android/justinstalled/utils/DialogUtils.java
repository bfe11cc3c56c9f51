package com.dalrovo.android.justinstalled.utils;

import android.app.Dialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import logging.LogTags;

/**
 * Shows dialogs in the app's colours. Buttons, title and divider exist only once a dialog is
 * shown, so the colours are applied after show().
 */
public abstract class DialogUtils {

    private static final int[] BUTTONS = {
            DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE };

    /**
     * Shows the dialog with the theme's accent on buttons and title divider and its primary text
     * colour on the title and message.
     */
    public static void showThemed(Dialog dialog, ThemeUtils.ThemeAttributes themeAttributes) {
        showThemed(dialog, themeAttributes.colorAccent, true, false, true, true);
        setDialogTextColor(dialog, themeAttributes.textColorPrimary);
    }

    /**
     * Shows the dialog, when show is set, and then colours it with color: the title divider
     * (tintDivider), the title text (tintTitle) and the button texts (tintButtons). Parts that
     * the dialog's layout does not have are skipped.
     */
    public static void showThemed(Dialog dialog, int color, boolean tintDivider, boolean tintTitle,
                                  boolean show, boolean tintButtons) {
        if (show) {
            dialog.show();
        }
        try {
            if (tintDivider) {
                View divider = findFrameworkOrAppView(dialog, "titleDivider");
                if (divider == null) {
                    divider = findFrameworkOrAppView(dialog, "titleDividerNoCustom");
                }
                if (divider != null) {
                    divider.setBackgroundColor(color);
                }
            }
            if (tintTitle) {
                View title = findFrameworkOrAppView(dialog, "alertTitle");
                if (title instanceof TextView) {
                    ((TextView) title).setTextColor(color);
                }
            }
            if (tintButtons) {
                for (int which : BUTTONS) {
                    Button button = getButton(dialog, which);
                    if (button != null) {
                        button.setTextColor(color);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in showThemed", e);
        }
    }

    /**
     * Sets the colour of the title and message texts of a shown dialog.
     */
    public static void setDialogTextColor(Dialog dialog, int textColor) {
        try {
            View message = dialog.findViewById(android.R.id.message);
            if (message instanceof TextView) {
                ((TextView) message).setTextColor(textColor);
            }
            View title = findFrameworkOrAppView(dialog, "alertTitle");
            if (title instanceof TextView) {
                ((TextView) title).setTextColor(textColor);
            }
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in setDialogTextColor", e);
        }
    }

    /**
     * AppCompat dialogs carry their ids in the app's package, platform ones in "android".
     */
    private static View findFrameworkOrAppView(Dialog dialog, String idName) {
        int id = dialog.getContext().getResources().getIdentifier(idName, "id", dialog.getContext().getPackageName());
        View view = id != 0 ? dialog.findViewById(id) : null;
        if (view == null) {
            id = dialog.getContext().getResources().getIdentifier(idName, "id", "android");
            view = id != 0 ? dialog.findViewById(id) : null;
        }
        return view;
    }

    private static Button getButton(Dialog dialog, int which) {
        if (dialog instanceof androidx.appcompat.app.AlertDialog) {
            return ((androidx.appcompat.app.AlertDialog) dialog).getButton(which);
        } else if (dialog instanceof android.app.AlertDialog) {
            return ((android.app.AlertDialog) dialog).getButton(which);
        }
        return null;
    }
}
