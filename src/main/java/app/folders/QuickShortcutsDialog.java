/*
 * Dialog for choosing the apps in the slim sidebar's quick-access slots. Tapping a slot image
 * starts PlainAppListActivity with that slot's number and a result receiver. When the receiver
 * calls back, onResult redraws every slot from the SLIM_SIDEBAR_QUICK1 to QUICK4 internal prefs. A
 * redraw and the Finish button also ask a running SidebarOverlayService to clear its remote views.
 * Callers construct the dialog, can set a dismiss listener, and then call show().
 */
package app.folders;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;

import com.dalrovo.android.common.receivers.JinaResultReceiver;
import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.PlainAppListActivity;
import com.dalrovo.android.justinstalled.components.slimsidebar.services.SidebarOverlayService;
import com.dalrovo.android.justinstalled.db.DatabaseHelper;
import com.dalrovo.android.justinstalled.db.InstalledAppInfo;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.utils.AppDbUtils;
import com.dalrovo.android.justinstalled.utils.DialogUtils;
import com.dalrovo.android.justinstalled.utils.ThemeUtils;

public class QuickShortcutsDialog implements JinaResultReceiver.ResultListener {
    /**
     * Optional. When set, it fills the dialog's root view, and the buttons get a text color that
     * contrasts with it.
     */
    protected final Integer backgroundColor;
    protected View dialogView;
    /**
     * Called when the dialog is dismissed; it must be set before show() to take effect.
     */
    protected DismissListener dismissListener;
    /**
     * Optional. When set, the dialog is shown through DialogUtils.showThemed instead of a plain
     * show().
     */
    protected final Integer gravity;
    /**
     * Created anew on each show() and handed to the picker activity so that its result reaches
     * onResult.
     */
    protected JinaResultReceiver resultReceiver;
    protected AlertDialog dialog;
    protected Context context;

    public interface DismissListener {
        void onDismissed();
    }

    public QuickShortcutsDialog(Context context, Integer backgroundColor, Integer gravity) {
        this.context = context;
        this.backgroundColor = backgroundColor;
        this.gravity = gravity;
    }

    /**
     * Draws four slots the same way. A stored id above 0 shows that app's icon, loaded from its
     * file path without tint, or a placeholder when the database has no such app. An id of 0 or
     * less shows a light-gray add icon. It needs dialogView, so it works only after show() has
     * inflated the layout, and slot 4 is drawn even when its row is hidden.
     */
    private void refreshShortcuts() {
        int id1 = ((Integer) PrefsManager.getInternalPref(this.context, "SLIM_SIDEBAR_QUICK1", Integer.valueOf(-1))).intValue();
        // Example: an unset pref returns the default -1 and gets the add icon, while a stored 12
        // looks up installed app 12.
        if (id1 > 0) {
            InstalledAppInfo app = DatabaseHelper.getInstalledAppInfo(this.context, Integer.valueOf(id1));
            if (app != null) {
                ((AppCompatImageView) this.dialogView.findViewById(R.id.imgShortcut1)).setImageDrawable(Drawable.createFromPath(app.getAppIconPath()));
            } else {
                ((AppCompatImageView) this.dialogView.findViewById(R.id.imgShortcut1)).setImageResource(R.drawable.ic_question_placeholder_alpha2);
            }
            ((AppCompatImageView) this.dialogView.findViewById(R.id.imgShortcut1)).setColorFilter(null);
        } else {
            ((AppCompatImageView) this.dialogView.findViewById(R.id.imgShortcut1)).setImageResource(R.drawable.icon_fab_add);
            ((AppCompatImageView) this.dialogView.findViewById(R.id.imgShortcut1)).setColorFilter(this.context.getResources().getColor(R.color.LighterGray));
        }
        int id2 = ((Integer) PrefsManager.getInternalPref(this.context, "SLIM_SIDEBAR_QUICK2", Integer.valueOf(-1))).intValue();
        if (id2 > 0) {
            InstalledAppInfo app = DatabaseHelper.getInstalledAppInfo(this.context, Integer.valueOf(id2));
            if (app != null) {
                ((AppCompatImageView) this.dialogView.findViewById(R.id.imgShortcut2)).setImageDrawable(Drawable.createFromPath(app.getAppIconPath()));
            } else {
                ((AppCompatImageView) this.dialogView.findViewById(R.id.imgShortcut2)).setImageResource(R.drawable.ic_question_placeholder_alpha2);
            }
            ((AppCompatImageView) this.dialogView.findViewById(R.id.imgShortcut2)).setColorFilter(null);
        } else {
            ((AppCompatImageView) this.dialogView.findViewById(R.id.imgShortcut2)).setImageResource(R.drawable.icon_fab_add);
            ((AppCompatImageView) this.dialogView.findViewById(R.id.imgShortcut2)).setColorFilter(this.context.getResources().getColor(R.color.LighterGray));
        }
        int id3 = ((Integer) PrefsManager.getInternalPref(this.context, "SLIM_SIDEBAR_QUICK3", Integer.valueOf(-1))).intValue();
        if (id3 > 0) {
            InstalledAppInfo app = DatabaseHelper.getInstalledAppInfo(this.context, Integer.valueOf(id3));
            if (app != null) {
                ((AppCompatImageView) this.dialogView.findViewById(R.id.imgShortcut3)).setImageDrawable(Drawable.createFromPath(app.getAppIconPath()));
            } else {
                ((AppCompatImageView) this.dialogView.findViewById(R.id.imgShortcut3)).setImageResource(R.drawable.ic_question_placeholder_alpha2);
            }
            ((AppCompatImageView) this.dialogView.findViewById(R.id.imgShortcut3)).setColorFilter(null);
        } else {
            ((AppCompatImageView) this.dialogView.findViewById(R.id.imgShortcut3)).setImageResource(R.drawable.icon_fab_add);
            ((AppCompatImageView) this.dialogView.findViewById(R.id.imgShortcut3)).setColorFilter(this.context.getResources().getColor(R.color.LighterGray));
        }
        int id4 = ((Integer) PrefsManager.getInternalPref(this.context, "SLIM_SIDEBAR_QUICK4", Integer.valueOf(-1))).intValue();
        if (id4 > 0) {
            InstalledAppInfo app = DatabaseHelper.getInstalledAppInfo(this.context, Integer.valueOf(id4));
            if (app != null) {
                ((AppCompatImageView) this.dialogView.findViewById(R.id.imgShortcut4)).setImageDrawable(Drawable.createFromPath(app.getAppIconPath()));
            } else {
                ((AppCompatImageView) this.dialogView.findViewById(R.id.imgShortcut4)).setImageResource(R.drawable.ic_question_placeholder_alpha2);
            }
            ((AppCompatImageView) this.dialogView.findViewById(R.id.imgShortcut4)).setColorFilter(null);
        } else {
            ((AppCompatImageView) this.dialogView.findViewById(R.id.imgShortcut4)).setImageResource(R.drawable.icon_fab_add);
            ((AppCompatImageView) this.dialogView.findViewById(R.id.imgShortcut4)).setColorFilter(this.context.getResources().getColor(R.color.LighterGray));
        }

        // Skipped when the overlay service is not running.
        if (SidebarOverlayService.getInstance() != null) {
            SidebarOverlayService.getInstance().clearRemoteViews();
        }
    }

    public void setDismissListener(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    public void show() {
        // The Handler is bound to the looper of the thread calling show(), so picker results are
        // delivered on that thread.
        this.resultReceiver = new JinaResultReceiver(1, new Handler());
        this.resultReceiver.setListener(this);
        this.dialogView = LayoutInflater.from(this.context).inflate(R.layout.dialog_edit_notification_shortcuts, null);
        this.dialogView.findViewById(R.id.imgShortcut1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent launchIntent = new Intent(QuickShortcutsDialog.this.context, PlainAppListActivity.class);
                // Sends slot number 1, which corresponds to the SLIM_SIDEBAR_QUICK1 pref read in
                // refreshShortcuts.
                launchIntent.putExtra("SLIM_SIDEBAR_QUICK", 1);
                launchIntent.putExtra(JinaResultReceiver.RECEIVER_TAG, QuickShortcutsDialog.this.resultReceiver);
                // Needed because context need not be an Activity, and starting an activity from
                // any other context requires a new task.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                QuickShortcutsDialog.this.context.startActivity(launchIntent);
            }
        });
        this.dialogView.findViewById(R.id.imgShortcut2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent launchIntent = new Intent(QuickShortcutsDialog.this.context, PlainAppListActivity.class);
                launchIntent.putExtra("SLIM_SIDEBAR_QUICK", 2);
                launchIntent.putExtra(JinaResultReceiver.RECEIVER_TAG, QuickShortcutsDialog.this.resultReceiver);
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                QuickShortcutsDialog.this.context.startActivity(launchIntent);
            }
        });
        // Both branches show slot 3 with the same handler. They differ only in slot 4, which is
        // removed from the layout when threeSlotsOnly is true and is shown with its own handler
        // otherwise.
        if (PrefsManager.threeSlotsOnly) {
            this.dialogView.findViewById(R.id.lay3).setVisibility(View.VISIBLE);
            this.dialogView.findViewById(R.id.imgShortcut3).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent launchIntent = new Intent(QuickShortcutsDialog.this.context, PlainAppListActivity.class);
                    launchIntent.putExtra("SLIM_SIDEBAR_QUICK", 3);
                    launchIntent.putExtra(JinaResultReceiver.RECEIVER_TAG, QuickShortcutsDialog.this.resultReceiver);
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    QuickShortcutsDialog.this.context.startActivity(launchIntent);
                }
            });
            this.dialogView.findViewById(R.id.lay4).setVisibility(View.GONE);
        } else {
            this.dialogView.findViewById(R.id.lay3).setVisibility(View.VISIBLE);
            this.dialogView.findViewById(R.id.imgShortcut3).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent launchIntent = new Intent(QuickShortcutsDialog.this.context, PlainAppListActivity.class);
                    launchIntent.putExtra("SLIM_SIDEBAR_QUICK", 3);
                    launchIntent.putExtra(JinaResultReceiver.RECEIVER_TAG, QuickShortcutsDialog.this.resultReceiver);
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    QuickShortcutsDialog.this.context.startActivity(launchIntent);
                }
            });
            this.dialogView.findViewById(R.id.lay4).setVisibility(View.VISIBLE);
            this.dialogView.findViewById(R.id.imgShortcut4).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent launchIntent = new Intent(QuickShortcutsDialog.this.context, PlainAppListActivity.class);
                    launchIntent.putExtra("SLIM_SIDEBAR_QUICK", 4);
                    launchIntent.putExtra(JinaResultReceiver.RECEIVER_TAG, QuickShortcutsDialog.this.resultReceiver);
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    QuickShortcutsDialog.this.context.startActivity(launchIntent);
                }
            });
        }
        // Finish only clears the overlay's remote views; the dialog still closes, as it does for
        // any AlertDialog positive button.
        this.dialog = new AlertDialog.Builder(this.context, ThemeUtils.dialogThemeRes).setTitle(R.string.quick_access_apps).setPositiveButton(R.string.finish, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (SidebarOverlayService.getInstance() != null) {
                    SidebarOverlayService.getInstance().clearRemoteViews();
                }
            }
        }).setView(this.dialogView).create();
        // Checked only once, here, so a listener set after show() is never attached to this
        // dialog.
        if (this.dismissListener != null) {
            this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    // Checked again because setDismissListener(null) may clear the field while the
                    // dialog is open.
                    if (QuickShortcutsDialog.this.dismissListener != null) {
                        QuickShortcutsDialog.this.dismissListener.onDismissed();
                    }
                }
            });
        }
        if (this.gravity != null) {
            DialogUtils.showThemed(this.dialog, this.gravity, false, false, true, false);
        } else {
            this.dialog.show();
        }
        // Runs after show(), because an AlertDialog creates its buttons only when it is shown.
        if (this.backgroundColor != null) {
            AppDbUtils.setDialogButtonsColor(this.dialog, AppDbUtils.getContrastTextColor(this.backgroundColor, true));
        }
        if (this.backgroundColor != null) {
            // getRootView reaches the window's top view, so the color covers the title and buttons
            // as well as the inflated layout.
            this.dialogView.getRootView().setBackgroundColor(this.backgroundColor.intValue());
        }
        // Slots are drawn last, once dialogView exists, so they show the picks saved when the
        // dialog opens.
        refreshShortcuts();
    }

    @Override
    public void onResult(int requestCode, int resultCode, Bundle resultData) {
        // Any result from the picker, whatever its codes or data, triggers a redraw of every slot
        // from the saved prefs.
        refreshShortcuts();
    }
}
