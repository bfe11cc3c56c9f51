/*
 * Runs the dialog where a user names a folder shortcut or widget, picks its icon and, in widget
 * mode, tunes shared widget layout sliders and the label color. showShortcutDialog and
 * showWidgetDialog set widgetMode and then call showDialog, which builds a result receiver,
 * inflates and wires the view through setupDialogView, and routes OK to finishShortcut or
 * finishWidget. The folder field is the shared state: name edits, icon picks and previews write
 * tmpBitmap, labelDirty and iconDirty into it, and the finish methods read them back. Icons chosen
 * in IconPickerActivity come back through the receiver to onResult, which feeds setPreviewBitmap.
 */
package app.folders;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;

import com.dalrovo.android.common.receivers.JinaResultReceiver;
import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.IconPickerActivity;
import com.dalrovo.android.justinstalled.JustInstalledApplication;
import com.dalrovo.android.justinstalled.db.Folders;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.receivers.PinnedFolderWidgetReceiver;
import com.dalrovo.android.justinstalled.utils.AppDbUtils;
import com.dalrovo.android.justinstalled.utils.AppUtils;
import com.dalrovo.android.justinstalled.utils.DialogUtils;
import com.dalrovo.android.justinstalled.utils.ShortcutUtils;
import com.dalrovo.android.justinstalled.widgets.FoldersWidget;
import logging.LogTags;

import net.margaritov.preference.colorpicker.ColorPickerDialog;

import java.util.regex.Pattern;

public class FolderShortcutCreateHelper implements JinaResultReceiver.ResultListener {

    /**
     * Read once in the constructor; when true, setPreviewBitmap overlays a decorator drawable on
     * every preview before storing it in folder.tmpBitmap.
     */
    private boolean decorateIcons;
    protected Context context;
    /**
     * Assigned by showDialog; setPreviewBitmap ignores every bitmap while this is still null.
     */
    protected Folders folder;
    private int themeIndex;
    /**
     * Recreated on each showDialog with code 301, the same code onResult checks before accepting
     * an icon.
     */
    protected JinaResultReceiver resultReceiver;
    protected View dialogView;
    protected AlertDialog dialog;
    /**
     * Undecorated copy of the last preview; the decorated result lives in folder.tmpBitmap.
     */
    protected Bitmap previewIcon;
    private int dialogStyle;
    /**
     * Chooses which decorator drawable setPreviewBitmap merges when decorateIcons is on.
     */
    private boolean useSidebarBase = false;
    public boolean isShortcut = false;
    /**
     * Must be set before setupDialogView runs, because it picks the layout, the icon and label
     * source, the background and the OK path.
     */
    protected boolean widgetMode = false;

    /**
     * Static entry point that hands the widgets over to the instance's applyReset.
     */
    public static void resetSettings(FolderShortcutCreateHelper sch, SeekBar seekIconSize, SeekBar seekIconPos, SeekBar seekFontSize, SeekBar seekLabelPos, View frameLabelColor, View bg) {
        sch.applyReset(seekIconSize, seekIconPos, seekFontSize, seekLabelPos, frameLabelColor, bg);
    }

    /**
     * A null bitmap, or a call before folder is set, changes nothing. Otherwise the raw bitmap is
     * kept in previewIcon, and folder.tmpBitmap gets either a merge with the decorator or the raw
     * bitmap. The result is shown in the dialog's image view, and tmpBitmap is what finishWidget
     * later writes to file.
     */
    public void setPreviewBitmap(Bitmap previewIcon) {
        if (previewIcon != null && folder != null) {
            this.previewIcon = previewIcon;
            if (decorateIcons) {
                Bitmap decorator = BitmapFactory.decodeResource(context.getResources(), useSidebarBase ? R.drawable.icon_sidebar_base_shortcut : R.drawable.shortcut_indicator_folders);
                folder.tmpBitmap = AppDbUtils.mergeBitmaps(previewIcon, decorator);
            } else {
                folder.tmpBitmap = previewIcon;
            }
            ((ImageView) dialogView.findViewById(R.id.dialog_img_shortcut_icon)).setImageBitmap(folder.tmpBitmap);
        }
    }

    /**
     * The dialogStyle stored here is the one later passed to DialogUtils.showThemed.
     */
    public FolderShortcutCreateHelper(Context context, int themeIndex, int dialogStyle) {
        this.context = context;
        this.themeIndex = themeIndex;
        this.dialogStyle = dialogStyle;
        decorateIcons = PrefsManager.folderShortcutsArrow;
    }

    /**
     * Asks the launcher to pin a FoldersWidget and returns false when pinning is unsupported or
     * the request is refused. The callback broadcast goes to PinnedFolderWidgetReceiver with the
     * folder id under "PINNED_REQUEST_FOLDERID". With request code 0 and FLAG_UPDATE_CURRENT, a
     * newer request replaces the extras of the same pending intent, so the callback carries the
     * latest folder id. The intent is mutable so the system can add the new widget id to it.
     */
    public static boolean requestPinFolderWidget(Context context, int folderId) {
        boolean success = false;
        AppWidgetManager awm = AppWidgetManager.getInstance(context);
        ComponentName myProvider = new ComponentName(context, FoldersWidget.class);
        if (awm.isRequestPinAppWidgetSupported()) {
            Intent pinnedWidgetCallbackIntent = new Intent(context, PinnedFolderWidgetReceiver.class);
            pinnedWidgetCallbackIntent.putExtra("PINNED_REQUEST_FOLDERID", folderId);

            PendingIntent successCallback = PendingIntent.getBroadcast(context, 0,
                    pinnedWidgetCallbackIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            success = awm.requestPinAppWidget(myProvider, null, successCallback);
        }
        return success;
    }

    /**
     * Shortcut mode passes widget id -1; finishWidget only acts on positive ids, so this path
     * never saves widget preferences.
     */
    public AlertDialog showShortcutDialog(Folders folder, String dialogTitle, String proposedName,
                                          int dialogStyle, boolean isAutomaticShortcut,
                                          ConversionListener conversionListener) {

        widgetMode = false;
        return showDialog(folder, dialogTitle, proposedName, dialogStyle, isAutomaticShortcut, -1, conversionListener);
    }

    /**
     * Widget mode needs the real appWidgetId; the per-widget icon path, label and automatic flag
     * are all looked up under it.
     */
    public AlertDialog showWidgetDialog(Folders folder, String dialogTitle, String proposedName, int dialogStyle, boolean isAutomaticShortcut, int appWidgetId, ConversionListener conversionListener) {

        widgetMode = true;
        return showDialog(folder, dialogTitle, proposedName, dialogStyle, isAutomaticShortcut, appWidgetId, conversionListener);
    }

    /**
     * Order matters: this.folder must be assigned before setupDialogView. The preview it builds
     * goes through setPreviewBitmap, which checks the field and not the parameter, so an unset
     * field would leave the preview empty.
     */
    public AlertDialog showDialog(Folders folder, String dialogTitle, String proposedName, int dialogStyle, final boolean isAutomaticShortcut, final int widgetId, final ConversionListener conversionListener) {

        resultReceiver = new JinaResultReceiver(301, new Handler());
        resultReceiver.setListener(this);

        this.folder = folder;
        setupDialogView(folder, proposedName, widgetId);

        dialog = new AlertDialog.Builder(context)
                .setCustomTitle(AppUtils.createDialogTitleView(context, dialogTitle, AppDbUtils.getContrastTextColor(themeIndex)))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Any exception while finishing is logged and reported with a short toast,
                        // so it never escapes the click handler.
                        try {
                            if (widgetMode) {
                                finishWidget(dialog, which, widgetId, conversionListener);
                            } else {
                                finishShortcut(dialog, which, isAutomaticShortcut, conversionListener);
                            }
                        } catch (Exception e) {
                            Toast.makeText(context, context.getString(R.string.scraping_error_title), Toast.LENGTH_SHORT).show();
                            Log.e(LogTags.COMMON, "Error in onClick", e);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // The Cancel button reports onCancelled itself; back presses and outside
                        // touches reach the listener through the cancel listener set below.
                        if (conversionListener != null) {
                            conversionListener.onCancelled();
                        }
                    }
                })
                .setView(dialogView)
                .setCancelable(true)
                .create();

        dialog.setIcon(null);
        dialog.setCanceledOnTouchOutside(true);
        // Covers cancellation by back key or by touching outside, which
        // setCanceledOnTouchOutside(true) allows.
        dialog.setOnCancelListener(di -> notifyCancelled(conversionListener, di));
        // ADJUST_PAN shifts the bottom-anchored dialog so the keyboard does not cover the name
        // field.
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        dialog.getWindow().setGravity(Gravity.BOTTOM);

        // In widget mode the dialog gets a partly transparent background (alpha 150 of 255) so the
        // widget behind it stays visible.
        if (widgetMode) {
            Drawable dr = context.getResources().getDrawable(R.drawable.shape_rectangle_white_black);
            dr.setAlpha(150);
            dialog.getWindow().setBackgroundDrawable(dr);
        }

        DialogUtils.showThemed(this.dialog, this.dialogStyle, false, false, true, false);
        // Button coloring is wrapped so a failure here is only logged and the dialog still
        // returns.
        try {
            this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(AppDbUtils.getContrastTextColor(themeIndex));
            this.dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(AppDbUtils.getContrastTextColor(themeIndex));
            this.dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(AppDbUtils.getContrastTextColor(themeIndex));
        } catch (Exception e) {
            Log.e(LogTags.COMMON, "Error in showDialog", e);
        }

        // Two layers guard the name: the filter from AppUtils, and the watcher below, which also
        // catches apostrophes the filter lets through.
        AppUtils.addSingleQuoteFilter((EditText) this.dialog.findViewById(R.id.dialog_shortcut_name));

        // Add a TextChangedListener to display a character not allowed Toast if "'" is entered
        ((EditText)this.dialog.findViewById(R.id.dialog_shortcut_name)).addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                String origin = s.toString();
                int length = origin.length();
                // Pattern.matches needs the whole text to be free of apostrophes, so any
                // apostrophe fails it. The last character is then removed, on the assumption that
                // it was just typed: "ab'" becomes "ab".
                if ((length > 0) && (!Pattern.matches("[^']*$", origin))) {
                    s.delete(length-1, length);
                    Toast.makeText(context, context.getString(R.string.character_not_allowed), Toast.LENGTH_SHORT).show();
                }
                // Keep the folder label in sync with the edited name
                Folders currentFolder = FolderShortcutCreateHelper.this.folder;
                if (currentFolder != null) {
                    currentFolder.setFolderLabel(s.toString());
                    FolderShortcutCreateHelper.this.folder.labelDirty = true;
                }
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Do nothing
            }
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Do nothing
            }
        });

        return dialog;

    }

    /**
     * Builds the folder's shortcut intent and hands it to the listener with the folder id;
     * installing the shortcut is up to the listener.
     */
    private void finishShortcut(DialogInterface dialog, int which, boolean isAutomaticShortcut, ConversionListener conversionListener) {
        Intent fis = ShortcutUtils.folderShortcutIntent(context, this.folder, isAutomaticShortcut);
        if (conversionListener != null) {
            conversionListener.onShortcutResult(fis, this.folder.getId());
        }
        dialog.dismiss();
    }

    /**
     * A widget id of 0 or less saves nothing and never calls the listener. Otherwise the folder
     * key and automatic flag are always saved, while the icon file and the label are saved only
     * when onResult or the name watcher flagged them. The widget is then redrawn, and the listener
     * receives an intent carrying EXTRA_APPWIDGET_ID, the usual widget configuration result.
     */
    private void finishWidget(DialogInterface dialog, int which, int widgetId, ConversionListener conversionListener) {
        if (widgetId > 0) {
            PrefsManager.saveWidgetFolderKey(context, widgetId, folder.getId());
            boolean automaticIcon = ((AppCompatCheckBox)dialogView.findViewById(R.id.dialog_chk_automatic_icon)).isChecked();
            PrefsManager.saveWidgetFolderAutomatic(context, widgetId, automaticIcon);
            if (folder.iconDirty) {
                String path = folder.saveWidgetIconToFile(context, widgetId, folder.tmpBitmap);
                PrefsManager.saveWidgetIconPath(context, widgetId, path);
            }
            if (folder.labelDirty) {
                PrefsManager.saveWidgetLabel(context, widgetId, folder.getFolderLabel());
            }
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(JustInstalledApplication.getInstance());
            FoldersWidget.updateFolderWidget(JustInstalledApplication.getInstance(), appWidgetManager, widgetId);
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);

            if (conversionListener != null) {
                conversionListener.onShortcutResult(resultValue, this.folder.getId());
            }
        }
    }

    /**
     * Fills the inflated view from the folder's stored values. In widget mode these are the
     * per-widget icon path and label; otherwise they are the folder's own.
     */
    private void setupDialogView(Folders folder, String proposedName, int widgetId) {
        boolean isAutomaticIcon = false;
        dialogView = LayoutInflater.from(context).inflate(widgetMode ?
                R.layout.dialog_create_widget : R.layout.dialog_create_shortcut, null);

        ((EditText) dialogView.findViewById(R.id.dialog_shortcut_name)).setHint(proposedName);

        String iconFile = widgetMode ? folder.getFolderWidgetIconPath(widgetId) : folder.getFolderIconPath();
        String label = widgetMode ? folder.getFolderWidgetLabel(widgetId) : folder.getFolderLabel();

        // Read with a default of false; in shortcut mode the id is -1, and updatePreviewIcon
        // ignores the flag unless widgetMode is set.
        isAutomaticIcon = PrefsManager.getWidgetFolderAutomatic(context, widgetId, isAutomaticIcon);
        // The preview is built before the name text is set, and both come before the dialog's name
        // watcher exists.
        updatePreviewIcon(folder, widgetId, iconFile, isAutomaticIcon);

        // Restore name for the current shortcut
        if (folder != null) {
            ((EditText)dialogView.findViewById(R.id.dialog_shortcut_name)).setText(label);
            ((EditText)dialogView.findViewById(R.id.dialog_shortcut_name)).selectAll();
        }

        if (widgetMode) {
            dialogView.findViewById(R.id.txtShowWidgetsSettings).setOnClickListener(view -> showWidgetSettingsPanel(view));
            dialogView.findViewById(R.id.txtHideWidgetsSettings).setOnClickListener(view -> showIconPanel(view));
            // While pressed, the dialog fades out so the widget behind it can be seen
            dialogView.findViewById(R.id.layFade).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        Log.d(LogTags.COMMON, String.format("FolderShortcutCreateHelper.onTouch: DOWN"));
                        dialog.getWindow().getDecorView().setAlpha(0.02f);
                    }
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        Log.d(LogTags.COMMON, String.format("FolderShortcutCreateHelper.onTouch: UP"));
                        dialog.getWindow().getDecorView().setAlpha(1f);
                    }
                    return true;
                }
            });
            SeekBar seekIconSize = dialogView.findViewById(R.id.seekIconSize);
            SeekBar seekIconPos = dialogView.findViewById(R.id.seekIconPosition);
            SeekBar seekFontSize = dialogView.findViewById(R.id.seekFontSize);
            SeekBar seekLabelPos = dialogView.findViewById(R.id.seekLabelPosition);
            View frameLabelColor = dialogView.findViewById(R.id.frameLabelColor);
            // The reset link gets the sliders and color swatch so it can reload them after
            // clearing the layout preferences.
            dialogView.findViewById(R.id.txtResetWidgetsSettings).setOnClickListener(new ResetSettingsClickListener(this, seekIconSize, seekIconPos, seekFontSize, seekLabelPos, frameLabelColor));

            AppCompatCheckBox chkAutomaticIcon = (AppCompatCheckBox)dialogView.findViewById(R.id.dialog_chk_automatic_icon);
            chkAutomaticIcon.setVisibility(View.VISIBLE);
            chkAutomaticIcon.setOnCheckedChangeListener((buttonView, isChecked) -> onAutomaticIconChanged(folder, widgetId, iconFile, buttonView, isChecked));
            // Checked after the listener is attached. If the saved value is true, the change fires
            // onAutomaticIconChanged, which swaps in the automatic icon and disables manual
            // picking.
            chkAutomaticIcon.setChecked(PrefsManager.getWidgetFolderAutomatic(context, widgetId, false));
            // Sliders are filled before their listeners are set. Those listeners act only in
            // onStopTrackingTouch, so setting progress from code never writes preferences.
            loadSliderValues(seekIconSize, seekIconPos, seekFontSize, seekLabelPos, frameLabelColor);
            seekIconSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Each slider shows a signed stored value shifted by a fixed offset, here 80.
                    // A stored zoom of 0 shows as progress 80, and releasing at 100 saves +20.
                    // Icon changes refresh only FoldersWidget instances.
                    PrefsManager.saveWidgetIconZoom(context, seekBar.getProgress() - 80);
                    JustInstalledApplication.sendWidgetUpdate(context, FoldersWidget.class, true);
                }
            });
            seekIconPos.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Offset 200: releasing at progress 150 stores an icon position of -50.
                    PrefsManager.saveWidgetIconPos(context, seekBar.getProgress() - 200);
                    JustInstalledApplication.sendWidgetUpdate(context, FoldersWidget.class, true);
                }
            });
            seekFontSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Offset 140 for font zoom; text changes refresh all widgets rather than only
                    // folder widgets.
                    PrefsManager.saveWidgetFontZoom(context, seekBar.getProgress() - 140);
                    JustInstalledApplication.updateAllWidgets(context);
                }
            });
            seekLabelPos.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Offset 100 for label position, so progress 100 stores 0.
                    PrefsManager.saveWidgetLabelPos(context, seekBar.getProgress() - 100);
                    JustInstalledApplication.updateAllWidgets(context);
                }
            });
            frameLabelColor.setOnClickListener(view ->
                    showColorPicker(frameLabelColor, view));
        }
        // Opens the icon picker and passes resultReceiver so the chosen bitmap comes back to
        // onResult. FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
        // application context, not an activity.
        dialogView.findViewById(R.id.dialog_img_shortcut_icon).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent iconPickerIntent = new Intent(context, IconPickerActivity.class);
                iconPickerIntent.putExtra(JinaResultReceiver.RECEIVER_TAG, resultReceiver);
                iconPickerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.getApplicationContext().startActivity(iconPickerIntent);
            }
        });
    }

    /**
     * While the automatic icon is on, the preview cannot be tapped to pick an icon by hand; the
     * preview is rebuilt for the new state.
     */
    private void onAutomaticIconChanged(Folders folder, int widgetId, String iconFile, CompoundButton buttonView, boolean isChecked) {
        dialogView.findViewById(R.id.dialog_img_shortcut_icon).setEnabled(!isChecked);
        updatePreviewIcon(folder, widgetId, iconFile, isChecked);
    }

    /**
     * Picks the preview source in order: automatic icon (widget mode only), saved icon file, root
     * or default icon when no tmpBitmap exists yet, and finally the existing tmpBitmap. With
     * decoration on, an existing tmpBitmap is shown directly instead of going through
     * setPreviewBitmap, so the decorator is not merged a second time. A null folder leaves the
     * preview unchanged.
     */
    private void updatePreviewIcon(Folders folder, int widgetId, String iconFile, boolean isAutomaticIcon) {
        if (folder != null && widgetMode && isAutomaticIcon) {
            setPreviewBitmap(folder.buildAutomaticIcon());
        } else if (folder != null && AppUtils.isNotEmpty(iconFile)) {
            setPreviewBitmap(BitmapFactory.decodeFile(iconFile));
        } else if (folder == null || folder.tmpBitmap == null) {
            if (folder != null) {
                if (folder.isRoot()) {
                    Bitmap rootIconBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_root_folder);
                    setPreviewBitmap(rootIconBitmap);
                } else {
                    setPreviewBitmap(folder.getDefaultBitmap(context));
                }
            }
        } else if (decorateIcons) {
            ((ImageView) dialogView.findViewById(R.id.dialog_img_shortcut_icon)).setImageBitmap(folder.tmpBitmap);
        } else {
            setPreviewBitmap(folder.tmpBitmap);
        }
    }

    /**
     * The picker starts from the saved label color, and every color it reports is applied and
     * saved at once.
     */
    private void showColorPicker(View panelColor, View dialogView) {
        ColorPickerDialog colorPickerDialog =
                new ColorPickerDialog(context,
                        PrefsManager.getWidgetLabelColor(context));
        colorPickerDialog.setOnColorChangedListener(color -> applyLabelColor(panelColor, color));
        colorPickerDialog.setCancelable(true);
        colorPickerDialog.show();
    }


    /**
     * Saves the color, repaints the swatch to match and refreshes all widgets so the new color
     * shows on the home screen.
     */
    private void applyLabelColor(View panelColor, int color) {
        PrefsManager.saveWidgetLabelColor(context, color);
        panelColor.setBackgroundColor(color);
        JustInstalledApplication.updateAllWidgets(context);
    }

    private static void notifyCancelled(ConversionListener conversionListener, DialogInterface di) {
        if (conversionListener != null) {
            conversionListener.onCancelled();
        }
    }

    /**
     * Hides the layout settings and shows the icon panel again; it is the counterpart of
     * showWidgetSettingsPanel, toggling the same four views.
     */
    private void showIconPanel(View v) {
        dialogView.findViewById(R.id.layWidgetSettings).setVisibility(View.GONE);
        dialogView.findViewById(R.id.layWidgetIcon).setVisibility(View.VISIBLE);
        dialogView.findViewById(R.id.layHideWidgetsSettings).setVisibility(View.GONE);
        dialogView.findViewById(R.id.txtShowWidgetsSettings).setVisibility(View.VISIBLE);
    }

    private void showWidgetSettingsPanel(View v) {
        dialogView.findViewById(R.id.layWidgetSettings).setVisibility(View.VISIBLE);
        dialogView.findViewById(R.id.layWidgetIcon).setVisibility(View.GONE);
        dialogView.findViewById(R.id.layHideWidgetsSettings).setVisibility(View.VISIBLE);
        dialogView.findViewById(R.id.txtShowWidgetsSettings).setVisibility(View.GONE);
    }

    /**
     * Clears the saved widget layout, refreshes all widgets, then reloads the sliders so they show
     * whatever PrefsManager now returns.
     */
    private void applyReset(SeekBar seekIconSize, SeekBar seekIconPos, SeekBar seekFontSize, SeekBar seekLabelPos, View frameLabelColor, View bg) {
        PrefsManager.clearWidgetLayoutPrefs(context);
        JustInstalledApplication.updateAllWidgets(context);
        loadSliderValues(seekIconSize, seekIconPos, seekFontSize, seekLabelPos, frameLabelColor);

        Toast.makeText(context, R.string.action_done, Toast.LENGTH_SHORT).show();
    }

    /**
     * Inverse of the slider listeners: each saved value is shifted back by the same offset. A
     * saved icon position of -50 becomes progress 150, and SeekBar clamps any result outside its
     * range.
     */
    private void loadSliderValues(SeekBar seekIconSize, SeekBar seekIconPos, SeekBar seekFontSize, SeekBar seekLabelPos, View frameLabelColor) {
        seekIconSize.setProgress(80 + PrefsManager.getWidgetIconZoom(context));
        seekIconPos.setProgress(200 + PrefsManager.getWidgetIconPos(context));
        seekFontSize.setProgress(140 + PrefsManager.getWidgetFontZoom(context));
        seekLabelPos.setProgress(100 + PrefsManager.getWidgetLabelPos(context));
        frameLabelColor.setBackgroundColor(PrefsManager.getWidgetLabelColor(context));
    }

    /**
     * Accepts only code 301 from the receiver with RESULT_OK and a non-null "icon" extra.
     * iconDirty is set before the preview changes, so finishWidget later writes the picked icon to
     * file.
     */
    @Override
    public void onResult(final int resultCode, final int iconReceived, final Bundle resultData) {

        if (resultCode == 301) {
            if ((iconReceived == Activity.RESULT_OK) && (resultData != null) && (resultData.get("icon") != null)) {

                // Prepare the icon with info received
                folder.iconDirty = true;
                setPreviewBitmap((Bitmap)resultData.getParcelable("icon"));
            }
        }

    }

}
