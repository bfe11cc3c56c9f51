/*
 * Shows a settings panel, as a dialog fragment, for the app drawer or for one folder, built from
 * switches and rows tied to PrefsManager static fields. Most clicks follow one path: save the new
 * value with savePref, call reloadPreferences so the static fields pick it up, then ask
 * JinaMainActivity to refresh the list or the drawer. The folder field picks the mode: null means
 * drawer settings, while a folder passed through showForFolder hides drawer-only rows and sends
 * size changes to that folder's presenter. The call order is newInstance, then onCreate (style),
 * onCreateView (inflate and wire listeners), onViewCreated (sync switch states) and onResume
 * (window flags). The label-size, icon-size and color dialogs open on top, and the first two hide
 * this panel by setting its alpha to 0 until they are dismissed.
 */
package com.dalrovo.android.justinstalled;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.components.SeekbarList;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.dto.PrefsManager.ViewMode;
import com.dalrovo.android.justinstalled.utils.AppUtils;
import com.dalrovo.android.justinstalled.utils.ThemeUtils;
import com.dalrovo.android.justinstalled.views.expandablelayout.ExpandableLayout;
import app.folders.IconSizeHelper;
import net.margaritov.preference.colorpicker.ColorPickerDialog;

import static logging.LogTags.TAG;

/**
 * Listens for its own clicks, long clicks and IconSizeHelper callbacks. Every view wired with
 * setOnClickListener(this) in onCreateView ends up in the onClick switch keyed by view id. The
 * icon-size helper reads and writes sizes through getIconSize, getLabelSize, onIconSizeChanged and
 * onLabelSizeChanged, and calls onDismissed when it closes.
 */
public class DrawerSettingsDialog extends DialogFragment implements View.OnClickListener,
                        IconSizeHelper.IconSizeListener, View.OnLongClickListener
{

    /**
     * Lists R.array.app_themes. Its selected position is used directly as the theme id saved under
     * app_theme.
     */
    private Spinner  themeSpinner;
    /**
     * Set by newInstance through setActivity, and set again in onAttach when the host is a
     * JinaMainActivity. The onClick branches call it directly, so they rely on it being set before
     * any click arrives.
     */
    protected JinaMainActivity mainActivity;
    /**
     * The inflated settings layout. Every findViewById here goes through it, so the helpers that
     * read it (updateColorTextIcon, updateFavHeaderOptions, showSnackbar) must only run after
     * onCreateView. Sub-dialogs set its alpha to 0 to hide the panel and back to 1 on dismissal.
     */
    protected View rootView;
    public boolean dirty = false;
    private void setupFolderOptions() {
    }

    /**
     * Given by newInstance. If it is still null when onCreate runs, it is rebuilt from ThemeUtils.
     * Its mainThemeRes becomes the dialog style, and the whole object is handed to IconSizeHelper.
     */
    protected ThemeUtils.ThemeAttributes themeAttributes;

    /**
     * Opens a second AlertDialog holding a SeekbarList that starts at drawerZoomLabels. Each drag
     * by the user saves drawer_zoom_labels, refreshes the app list and updates the current-size
     * text in this panel. The panel itself stays invisible until onLabelsDialogDismissed runs.
     */
    private void showLabelsSizeDialog() {
        ViewGroup v = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.dialog_seekbar_labels, null);
        SeekbarList seekLabelsSize = (SeekbarList) v.findViewById(R.id.seekLabelsSizeDialog);
        seekLabelsSize.setProgress(PrefsManager.drawerZoomLabels);
        seekLabelsSize.setTextColor(ThemeUtils.textColorPrimary);
        seekLabelsSize.setSeekColor(ThemeUtils.colorAccent);
        // The listener is attached after setProgress, so the starting value does not trigger a
        // save or a refresh.
        seekLabelsSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {

            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                // Only drags by the user persist. Progress set from code does not rewrite the
                // preference or reload the list.
                if(fromUser && mainActivity != null) {
                    PrefsManager.savePref(DrawerSettingsDialog.this.getContext(), "drawer_zoom_labels", String.valueOf(i));
                    mainActivity.refreshAppList();
                    ((TextView)(rootView.findViewById(R.id.txtCurrentLabelSize))).setText(AppUtils.getZoomLevelName(DrawerSettingsDialog.this.getContext(), PrefsManager.drawerZoomLabels));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // The dismiss listener restores the panel's alpha. Closing through the apply button or by
        // any other route both pass through it.
        AlertDialog dialog = new AlertDialog.Builder(mainActivity)
                .setOnDismissListener((dialogInterface -> onLabelsDialogDismissed(dialogInterface)))
                .setView(v)
                .create();

        // The apply button in the custom layout just dismisses, which triggers the same alpha
        // restore.
        v.findViewById(R.id.imgApply).setOnClickListener(v1 -> dialog.dismiss());

        // With dimming cleared, the drawer list refreshed behind the seek dialog stays fully
        // visible while the user drags.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.show();
        // Hides this panel only after the seek dialog is shown. onLabelsDialogDismissed undoes
        // this.
        this.rootView.setAlpha(0f);
    }

    /**
     * The color picker calls this on every change. The preview view is always repainted, but the
     * tint is saved and the icon re-tinted only when the color differs from the stored one or no
     * tint is stored yet, so identical repeated callbacks skip the write.
     */
    private void applyColor(View view, int color) {
        view.setBackgroundColor(color);
        // The null test has to come first, because the comparison unboxes the Integer
        // drawerMenuTint.
        if(PrefsManager.drawerMenuTint == null || color != PrefsManager.drawerMenuTint) {
            PrefsManager.drawerMenuTint = color;
            PrefsManager.savePref(mainActivity, "drawerMenuTint", color);
            updateColorTextIcon();
        }
        Log.d(TAG, String.format("DialogSettingsDrawer.onColorChanged: "));
    }

    /**
     * The drawer is refreshed once, when the picker closes, rather than on each color change.
     */
    private void onColorPickerDismissed(DialogInterface dialog) {
        mainActivity.refreshDrawer();
    }

    /**
     * Yes in the folder-mode reset prompt passes true to resetFolderZoom, and No passes false.
     * What the flag means lives in the activity.
     */
    private void onResetZoomConfirmed(DialogInterface dialog, int which) {
        mainActivity.resetFolderZoom(true);
    }

    private void onResetZoomDeclined(DialogInterface dialog, int which) {
        mainActivity.resetFolderZoom(false);
    }

    /**
     * Cancel only closes the prompt and leaves every zoom untouched. It uses nothing but its
     * argument, so it can be static.
     */
    private static void onCancelClicked(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Pairs with the alpha 0 set at the end of showLabelsSizeDialog.
     */
    private void onLabelsDialogDismissed(DialogInterface dialogInterface) {
        this.rootView.setAlpha(1f);
    }

    /**
     * Null in drawer mode and set only by showForFolder. When it is non-null, the size getters and
     * setters go to folder.presenter, and onViewCreated hides the drawer-only sections.
     */
    protected FoldersFragment folder = null;
    /**
     * The argument Bundle stays empty. The activity and theme attributes are kept only in fields,
     * which is why onAttach and onCreate fill them in when they are absent.
     */
    public static DrawerSettingsDialog newInstance(JinaMainActivity activity, ThemeUtils.ThemeAttributes themeAttributes) {
        DrawerSettingsDialog frag = new DrawerSettingsDialog();
        frag.setActivity(activity);
        Bundle args = new Bundle();
        frag.setArguments(args);
        frag.themeAttributes = themeAttributes;
        return frag;
    }


    /**
     * In drawer mode, returns drawerNewZoomIcons for ICONS view and drawerNewZoomDetails for
     * DETAIL view. In folder mode, returns the presenter's icon width. It falls back to 100 when
     * viewAs is neither mode or when the presenter is null.
     */
    @Override
    public int getIconSize() {
        if(folder == null) {
            if(ViewMode.ICONS == PrefsManager.viewAs)
                return PrefsManager.drawerNewZoomIcons;
            else if(ViewMode.DETAIL == PrefsManager.viewAs)
                return PrefsManager.drawerNewZoomDetails;
        } else {
            if (folder.presenter != null) {
                return folder.presenter.getIconWidth();
            }
        }
        return 100;
    }

    /**
     * Use this instead of show for folder mode: folder must be set before onCreateView and
     * onViewCreated read it. Returns the value from DialogFragment.show.
     */
    public int showForFolder(FragmentTransaction transaction, String tag, FoldersFragment folder) {
        this.folder = folder;
        return super.show(transaction, tag);
    }

    /**
     * Resolves the string through the activity, then shows it as a long snackbar anchored to
     * rootView.
     */
    public void showMessage(int stringId) {
        String message = mainActivity.getString(stringId);
        showSnackbar(message);
    }

    public void showSnackbar(String message) {
        Snackbar snack = Snackbar.make(rootView, message, Snackbar.LENGTH_LONG);
        snack.setAction(R.string.ok, null);
        snack.show();
    }

    /**
     * In drawer mode, the else branch covers every mode other than ICONS and writes
     * drawerNewZoomLabelsDetails. In folder mode, the key is chosen by the presenter's detail
     * state (the _list key for detail), and the size is passed to setLandscapeColumns before the
     * folder refreshes. This mirrors onIconSizeChanged, which uses setPortraitColumns.
     */
    @Override
    public void onLabelSizeChanged(int newSize) {
        if(folder == null) {
            if(ViewMode.ICONS == PrefsManager.viewAs) {
                PrefsManager.drawerNewZoomLabels = newSize;
                PrefsManager.savePref(getContext(), "drawerNewZoomLabels", String.valueOf(newSize));
            } else {
                PrefsManager.drawerNewZoomLabelsDetails = newSize;
                PrefsManager.savePref(getContext(), "drawerNewZoomLabelsDetails", String.valueOf(newSize));
            }
            // Refreshes the drawer without restoring it (false). Only the hide-status-bar switch
            // passes true.
            if(mainActivity != null)
                mainActivity.refreshOrRestoreDrawer(false);
        } else {
            if (folder.presenter.isDetailView()) {
                PrefsManager.savePref(getActivity(), "folders_drawer_zoom_label_list", String.valueOf(newSize));
            } else if (!folder.presenter.isDetailView()) {
                PrefsManager.savePref(getActivity(), "folders_drawer_zoom_label", String.valueOf(newSize));
            }
            if (folder.presenter != null) {
                folder.presenter.setLandscapeColumns(newSize);
                folder.presenter.refreshFolder();
            }
        }
    }

    /**
     * The counterpart of getIconSize for labels. Example: viewAs DETAIL returns
     * drawerNewZoomLabelsDetails. In folder mode it returns the presenter's icon height, and 100
     * when nothing matches.
     */
    @Override
    public int getLabelSize() {
        if(folder == null) {
            if(ViewMode.ICONS == PrefsManager.viewAs)
                return PrefsManager.drawerNewZoomLabels;
            else if(ViewMode.DETAIL == PrefsManager.viewAs)
                return PrefsManager.drawerNewZoomLabelsDetails;
        } else {
            if (folder.presenter != null) {
                return folder.presenter.getIconHeight();
            }
        }
        return 100;
    }

    /**
     * Called by IconSizeHelper when it closes. It restores the panel hidden by the layIconsSize
     * click, then refreshes the drawer with the new sizes.
     */
    @Override
    public void onDismissed() {
        if(rootView != null)
            rootView.setAlpha(1f);
        if(mainActivity != null)
            mainActivity.refreshOrRestoreDrawer(false);
    }

    /**
     * Same split as onLabelSizeChanged. Drawer mode stores icon zoom per view mode, with any
     * non-ICONS mode going to drawerNewZoomDetails. Folder mode stores folders_drawer_zoom_list or
     * folders_drawer_zoom_icons and passes the size to setPortraitColumns.
     */
    @Override
    public void onIconSizeChanged(int newSize) {
        if(folder == null) {
            if(ViewMode.ICONS == PrefsManager.viewAs) {
                PrefsManager.drawerNewZoomIcons = newSize;
                PrefsManager.savePref(getContext(), "drawerNewZoomIcons", String.valueOf(newSize));
            } else {
                PrefsManager.drawerNewZoomDetails = newSize;
                PrefsManager.savePref(getContext(), "drawerNewZoomDetails", String.valueOf(newSize));
            }
            if(mainActivity != null)
                mainActivity.refreshOrRestoreDrawer(false);
        } else {
            if (folder.presenter.isDetailView()) {
                PrefsManager.savePref(getContext(), "folders_drawer_zoom_list", String.valueOf(newSize));
            } else if (!folder.presenter.isDetailView()) {
                PrefsManager.savePref(getContext(), "folders_drawer_zoom_icons", String.valueOf(newSize));
            }
            if (folder.presenter != null) {
                folder.presenter.setPortraitColumns(newSize);
                folder.presenter.refreshFolder();
            }
        }
    }

    /**
     * The order matters: reloadPreferences copies the saved id into PrefsManager.appTheme, which
     * applyThemeAndRestart then reads. Without the reload, the old theme would be applied.
     */
    public void onThemeSelected(int themeId) {
        PrefsManager.savePref(mainActivity, "app_theme", String.valueOf(themeId));
        PrefsManager.reloadPreferences(mainActivity);
        applyThemeAndRestart();
    }

    /**
     * A default of 0 opens as Color.BLACK. For example, a stored tint of 0, which is fully
     * transparent black, opens the picker as opaque black. The alpha slider and hex entry are
     * turned on, every change goes live through applyColor, and closing the picker refreshes the
     * drawer.
     */
    protected void openColorPicker(int defValue, View view) {
        ColorPickerDialog colorPickerDialog = new ColorPickerDialog(getActivity(), defValue == 0 ? Color.BLACK : defValue);
        colorPickerDialog.setOnColorChangedListener((value -> applyColor(view, value)));
        colorPickerDialog.setOnDismissListener((dialogInterface -> onColorPickerDismissed(dialogInterface)));
        colorPickerDialog.setAlphaSliderVisible(true);
        colorPickerDialog.setHexValueEnabled(true);
        colorPickerDialog.show();
    }

    /**
     * Takes the activity from the attach context when it has the right type. Any other host leaves
     * the value from setActivity in place.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        if(activity instanceof JinaMainActivity) {
            this.mainActivity = (JinaMainActivity) activity;
        }
    }

    /**
     * Tints the text-color icon with the stored tint, or clears the filter when no tint is stored.
     */
    protected void updateColorTextIcon() {
        if(PrefsManager.drawerMenuTint != null) {
            ((AppCompatImageView) rootView.findViewById(R.id.imgTextColor)).setColorFilter(PrefsManager.drawerMenuTint);
        } else {
            ((AppCompatImageView) rootView.findViewById(R.id.imgTextColor)).setColorFilter(null);
        }
    }

    @Override
    public void onClick(View v)
    {
        // Most branches share one pattern: save under a key, reload so the static PrefsManager
        // fields match, then refresh. Branches that read a PrefsManager flag afterwards depend on
        // the reload coming first.
        switch (v.getId()) {
            // Closes this panel first, then opens the full settings screen: the folders one in
            // folder mode, the drawer one otherwise.
            case R.id.imgDialogSettings:
                dismiss();
                if(folder == null)
                    mainActivity.openDrawerSettings();
                else
                    mainActivity.openFoldersSettings();
                break;
            case R.id.imgApplyIconPack:
                mainActivity.applyIconPack();
                mainActivity.closeDrawer();
                break;

            case R.id.layColorText:
                // Starts the picker from the stored tint, or from gray when none is set.
                final int[] textColor = new int[1];
                textColor[0] = (PrefsManager.drawerMenuTint != null) ? PrefsManager.drawerMenuTint : Color.GRAY;
                openColorPicker(textColor[0], rootView.findViewById(R.id.imgTextColor));
                break;
            case R.id.switchColorText:
                // SwitchCompat flips its checked state before onClick runs, so isChecked is
                // already the new value.
                PrefsManager.savePref(mainActivity, "drawerMenuTintEnabled", ((SwitchCompat)v).isChecked());
                PrefsManager.reloadPreferences(mainActivity);
                // The color row appears only while tinting is on, and its icon is re-tinted when
                // it reappears.
                if(PrefsManager.drawerMenuTintEnabled) {
                    rootView.findViewById(R.id.layColorText).setVisibility(View.VISIBLE);
                    updateColorTextIcon();
                } else {
                    rootView.findViewById(R.id.layColorText).setVisibility(View.GONE);
                }
                mainActivity.refreshDrawer();
                break;
            case R.id.layLabelsSize:
                showLabelsSizeDialog();
                break;
            // The helper is told whether the drawer is in detail view. The panel stays hidden
            // until the helper calls onDismissed.
            case R.id.layIconsSize:
                (new IconSizeHelper(getActivity(), this.themeAttributes, this)).show(ViewMode.DETAIL == PrefsManager.viewAs);
                rootView.setAlpha(0f);
                break;
            // Drawer mode hands the reset to the activity with a null argument. Folder mode first
            // asks Yes, No or Cancel.
            case R.id.imgResetZoom:
                if (folder == null) {
                    mainActivity.startResetZoom(null);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                    builder.setMessage(R.string.reset_all_folders_zoom)
                            .setPositiveButton(R.string.yes
                                    , (dialogInterface, which) -> onResetZoomConfirmed(dialogInterface, which))
                            .setNegativeButton(R.string.no
                                    , (dialogInterface, which) -> onResetZoomDeclined(dialogInterface, which))
                            .setNeutralButton(R.string.cancel
                                    , (dialogInterface, which) -> onCancelClicked(dialogInterface, which))
                            .create().show();
                }
                break;
            case R.id.imgCloseDetails:
                dismiss();
                break;
            // The background image chooser row is shown only while the switch is on. The activity
            // restores the background before the drawer refreshes.
            case R.id.switchUseBkg:
                PrefsManager.savePref(mainActivity, "use_bkg_image", ((SwitchCompat)v).isChecked());
                PrefsManager.reloadPreferences(mainActivity);
                if(PrefsManager.useBkgImage)
                    rootView.findViewById(R.id.layChooseBackgroundImage).setVisibility(View.VISIBLE);
                else
                    rootView.findViewById(R.id.layChooseBackgroundImage).setVisibility(View.GONE);
                mainActivity.restoreBackground();
                mainActivity.refreshDrawer();
                break;
            case R.id.layChooseBackgroundImage:
                mainActivity.chooseBackgroundImage();
                mainActivity.closeDrawer();
                break;
            // This and the following display switches each save one key, reload, and refresh the
            // app list so row contents update.
            case R.id.switchShowGender:
                PrefsManager.savePref(mainActivity, "show_app_gender", ((SwitchCompat)v).isChecked());
                PrefsManager.reloadPreferences(mainActivity);
                mainActivity.refreshAppList();
                break;
            case R.id.switchShowOrigin:
                PrefsManager.savePref(mainActivity, "show_market_origin", ((SwitchCompat)v).isChecked());
                PrefsManager.reloadPreferences(mainActivity);
                mainActivity.refreshAppList();
                break;
            case R.id.switchShowCategories:
                PrefsManager.savePref(mainActivity, "show_categories", ((SwitchCompat)v).isChecked());
                PrefsManager.reloadPreferences(mainActivity);
                mainActivity.refreshAppList();
                break;
            case R.id.switchShowTags:
                PrefsManager.savePref(mainActivity, "show_tags", ((SwitchCompat)v).isChecked());
                PrefsManager.reloadPreferences(mainActivity);
                mainActivity.refreshAppList();
                break;
            // Unlike its neighbours, the app-icon switch refreshes the whole drawer, not just the
            // app list.
            case R.id.switchShowAppIcon:
                PrefsManager.savePref(mainActivity, "show_app_icon", ((SwitchCompat)v).isChecked());
                PrefsManager.reloadPreferences(mainActivity);
                mainActivity.refreshDrawer();
                break;
            case R.id.switchShowAppName:
                PrefsManager.savePref(mainActivity, "drw_show_appname", ((SwitchCompat)v).isChecked());
                PrefsManager.reloadPreferences(mainActivity);
                mainActivity.refreshAppList();
                break;
            case R.id.switchShowDate:
                PrefsManager.savePref(mainActivity, "drw_show_appdate", ((SwitchCompat)v).isChecked());
                PrefsManager.reloadPreferences(mainActivity);
                mainActivity.refreshAppList();
                break;
            case R.id.switchShowAppVersion:
                PrefsManager.savePref(mainActivity, "drw_show_appversion", ((SwitchCompat)v).isChecked());
                PrefsManager.reloadPreferences(mainActivity);
                mainActivity.refreshAppList();
                break;
            case R.id.switchShowPname:
                PrefsManager.savePref(mainActivity, "drw_show_pname", ((SwitchCompat)v).isChecked());
                PrefsManager.reloadPreferences(mainActivity);
                mainActivity.refreshAppList();
                break;
            case R.id.switchShowPrice:
                PrefsManager.savePref(mainActivity, "drw_show_appprice", ((SwitchCompat)v).isChecked());
                PrefsManager.reloadPreferences(mainActivity);
                mainActivity.refreshAppList();
                break;
            case R.id.switchShowSize:
                PrefsManager.savePref(mainActivity, "drw_show_appsize", ((SwitchCompat)v).isChecked());
                PrefsManager.reloadPreferences(mainActivity);
                mainActivity.refreshAppList();
                break;
            // Hiding toolbars while fabToBottom is set shows a warning snackbar but still applies.
            // The drawer fragment is updated with the inverse of the hide flag.
            case R.id.switchHideToolbars:
                PrefsManager.savePref(mainActivity, "drawer_hide_toolbars", ((SwitchCompat)v).isChecked());
                PrefsManager.reloadPreferences(mainActivity);
                if(PrefsManager.drawerHideToolbars && PrefsManager.fabToBottom) {
                    showMessage(R.string.fab_to_bottom_warning);
                }

                mainActivity.updateFragmentDrawer(! PrefsManager.drawerHideToolbars);
                break;
            // When the status bar is hidden, the navigation bar is set up; when it is shown, its
            // color is reapplied. The refresh then passes true, the only place in this class that
            // does.
            case R.id.switchHideStatusBar:
                PrefsManager.savePref(mainActivity, "drawer_hide_status", ((SwitchCompat)v).isChecked());
                PrefsManager.reloadPreferences(mainActivity);
                if(PrefsManager.drawerHideStatus) {
                    mainActivity.setupNavigationBar();
                } else {
                    mainActivity.applyNavigationBarColor();
                }
                mainActivity.refreshOrRestoreDrawer(true);
                break;
            // Both favorites-header switches also call updateFavHeaderOptions, because the
            // dependent switches change visibility or enabled state with them.
            case R.id.switchFavHeader:
                PrefsManager.savePref(mainActivity, "use_favorites_topbar", ((SwitchCompat)v).isChecked());
                PrefsManager.reloadPreferences(mainActivity);
                mainActivity.refreshDrawer();
                updateFavHeaderOptions();
                break;
            case R.id.switchFavHeaderToBottom:
                PrefsManager.savePref(mainActivity, "favorites_topbar_to_bottom", ((SwitchCompat)v).isChecked());
                PrefsManager.reloadPreferences(mainActivity);
                mainActivity.refreshDrawer();
                updateFavHeaderOptions();
                break;
            case R.id.switchFavLabels:
                PrefsManager.savePref(mainActivity, "favorites_topbar_labels", ((SwitchCompat)v).isChecked());
                PrefsManager.reloadPreferences(mainActivity);
                mainActivity.refreshDrawer();
                break;
            case R.id.switchFavSmallIcons:
                PrefsManager.savePref(this.mainActivity, "favorites_topbar_small_icons", ((SwitchCompat)v).isChecked());
                PrefsManager.reloadPreferences(mainActivity);
                mainActivity.refreshDrawer();
                break;
            // Each toggle header opens or closes its own ExpandableLayout, passing true to toggle.
            case R.id.expandable_layout_toggle:
                ((ExpandableLayout) this.rootView.findViewById(R.id.expandable_layout)).toggle(true);
                break;
            case R.id.expandable_layout_toggle_0:
                ((ExpandableLayout) this.rootView.findViewById(R.id.expandable_layout_0)).toggle(true);
                break;
            case R.id.expandable_layout_toggle_1:
                ((ExpandableLayout) this.rootView.findViewById(R.id.expandable_layout_1)).toggle(true);
                break;
            case R.id.expandable_layout_toggle_fav:
                ((ExpandableLayout) this.rootView.findViewById(R.id.expandable_layout_fav)).toggle(true);
                break;
            case R.id.expandable_layout_toggle_search:
                ((ExpandableLayout) this.rootView.findViewById(R.id.expandable_layout_search)).toggle(true);
                break;
            case R.id.switchStartSearchMode:
                PrefsManager.savePref(this.mainActivity, "start_in_search_mode", ((SwitchCompat)v).isChecked());
                PrefsManager.reloadPreferences(mainActivity);
                mainActivity.refreshDrawer();
                break;
            // This setting belongs to one folder, not to PrefsManager. It is saved through the
            // presenter and mirrored into folderSettings in memory, and the click is ignored when
            // the folder, presenter or settings are missing.
            case R.id.switchFoldersStartSearchMode:
                if(folder != null && folder.presenter != null && folder.presenter.folderSettings != null) {
                    SwitchCompat sc = (SwitchCompat) v;
                    folder.presenter.saveFolderPreference("_START_IN_SEARCH_MODE", sc.isChecked());
                    folder.presenter.folderSettings.startInSearchMode = sc.isChecked();
                }
                break;
            case R.id.switchFoldersSameZoom:
                PrefsManager.savePref(this.mainActivity, "folders_same_zoom", ((SwitchCompat)v).isChecked());
                PrefsManager.reloadPreferences(mainActivity);
                mainActivity.refreshAppList();
                break;
            case R.id.switchSmartLetterbar:
                PrefsManager.savePref(this.mainActivity, "letterbar_on_exp", ((SwitchCompat)v).isChecked());
                PrefsManager.reloadPreferences(mainActivity);
                mainActivity.refreshDrawer();
                break;
            case R.id.switchSingleLineLabels:
                PrefsManager.savePref(this.mainActivity, "singleLineLabels", ((SwitchCompat)v).isChecked());
                PrefsManager.reloadPreferences(mainActivity);
                mainActivity.refreshAppList();
                break;
            // The floating keyboard is dismissed before its preference changes. The reset row's
            // visibility is not updated here; it follows the setting only when the view is next
            // created.
            case R.id.switchUseFK:
                mainActivity.dismissFloatingKeyboard();
                PrefsManager.savePref(this.mainActivity, "use_floating_keyboard", ((SwitchCompat)v).isChecked());
                PrefsManager.reloadPreferences(mainActivity);
                break;
            // This listener is attached only when the floating keyboard was on at view creation.
            case R.id.imgResetFk:
                mainActivity.resetFloatingKeyboard(null);
               break;
        }
    }

    /**
     * A retained instance keeps fields such as folder and mainActivity across configuration
     * changes. The dirty flag is reset, missing theme attributes are rebuilt, and the no-title
     * style uses the theme's main resource.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        dirty = false;
        if (themeAttributes == null) {
            themeAttributes = ThemeUtils.ThemeAttributes.fromThemeUtils();
            Log.v(TAG, String.format("DialogSettingsDrawer.onCreate: themeattrivutes was null!!!"));
        }
        setStyle(DialogFragment.STYLE_NO_TITLE, themeAttributes.mainThemeRes);
    }

    /**
     * Runs on each onResume. It sets a black navigation bar and, when the status bar is hidden in
     * the drawer, makes the dialog window fullscreen. It returns early when there is no dialog,
     * and any exception is logged.
     */
    protected void applyWindowFlags() {
        try {
            if(getDialog() == null)
                return;
            getDialog().getWindow().setNavigationBarColor(Color.BLACK);
            if(PrefsManager.drawerHideStatus) {
                getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error in onCreate", e);
        }
    }

    /**
     * The panel is dismissed before the theme changes.
     */
    public void applyThemeAndRestart() {
        dismiss();
        ThemeUtils.changeTheme(getActivity(), PrefsManager.appTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        try {
            // A transparent window background lets the layout draw its own background. Folder mode
            // anchors the window to the bottom. Failures here are logged and inflation continues.
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            if(folder != null) {
                getDialog().getWindow().setGravity(Gravity.BOTTOM);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error in onCreateView", e);
        }

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.dialog_drawer_settings, container, false);
        rootView.requestLayout();
        rootView.findViewById(R.id.externalContainer).setFocusable(true) ;
        rootView.findViewById(R.id.externalContainer).setFocusableInTouchMode(true) ;
        // Returning true consumes every touch on the outer container, and the focus settings above
        // let it take focus.
        rootView.findViewById(R.id.externalContainer).setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                Log.v(TAG, String.format("DialogSettingsDrawer.onTouch: "));
                return true;
            }

        });
        themeSpinner = (Spinner) rootView.findViewById(R.id.drawerSpinnerTheme);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(), R.array.app_themes, R.layout.spinner_item);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        themeSpinner.setAdapter(adapter);
        try {
            // Theme ids double as spinner positions. The selection is set before the listener is
            // attached.
            themeSpinner.setSelection(PrefsManager.appTheme);

        } catch (NumberFormatException ex) {
            Log.e(TAG, "Error in onCreateView", ex);
        }
        themeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The spinner can report its current position when it lays out, so this check
                // ignores any selection equal to the saved theme.
                if(i != PrefsManager.appTheme) {
                    try {
                        onThemeSelected(i);
                    } catch(Throwable t) {
                        Log.e(TAG, "Error in onItemSelected", t);
                        // Errors while applying a theme are logged, and a generic toast is shown
                        // through the application instance when one exists.
                        if(JustInstalledApplication.getInstance() != null) {
                            Toast.makeText(JustInstalledApplication.getInstance(), R.string.generic_error, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Every view registered below sends its clicks to onClick.
        rootView.findViewById(R.id.imgApplyIconPack).setOnClickListener(this);
        rootView.findViewById(R.id.layPropertiesSection).setOnClickListener(this);
        rootView.findViewById(R.id.imgCloseDetails).setOnClickListener(this);
        rootView.findViewById(R.id.switchUseBkg).setOnClickListener(this);
        rootView.findViewById(R.id.layChooseBackgroundImage).setOnClickListener(this);
        rootView.findViewById(R.id.switchColorText).setOnClickListener(this);
        rootView.findViewById(R.id.layColorText).setOnClickListener(this);
        rootView.findViewById(R.id.imgDialogSettings).setOnClickListener(this);
        rootView.findViewById(R.id.layLabelsSize).setOnClickListener(this);
        rootView.findViewById(R.id.imgResetZoom).setOnClickListener(this);
        rootView.findViewById(R.id.switchStartSearchMode).setOnClickListener(this);
        rootView.findViewById(R.id.switchSmartLetterbar).setOnClickListener(this);
        rootView.findViewById(R.id.switchUseFK).setOnClickListener(this);
        // The reset-keyboard row is shown and wired only when the floating keyboard is on at
        // creation.
        if(PrefsManager.useFloatingKeyboard) {
            rootView.findViewById(R.id.layResetFloatingKeyboard).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.imgResetFk).setOnClickListener(this);
        } else {
            rootView.findViewById(R.id.layResetFloatingKeyboard).setVisibility(View.GONE);
        }
        ((SwitchCompat)(rootView.findViewById(R.id.switchUseBkg))).setChecked(PrefsManager.useBkgImage);
        if(PrefsManager.useBkgImage)
            rootView.findViewById(R.id.layChooseBackgroundImage).setVisibility(View.VISIBLE);
        else
            rootView.findViewById(R.id.layChooseBackgroundImage).setVisibility(View.GONE);
        rootView.findViewById(R.id.expandable_layout_toggle).setOnClickListener(this);
        rootView.findViewById(R.id.expandable_layout_toggle_0).setOnClickListener(this);
        rootView.findViewById(R.id.expandable_layout_toggle_1).setOnClickListener(this);
        rootView.findViewById(R.id.expandable_layout_toggle_fav).setOnClickListener(this);
        rootView.findViewById(R.id.expandable_layout_toggle_search).setOnClickListener(this);

        //props section
        rootView.findViewById(R.id.switchShowAppIcon).setOnClickListener(this);
        rootView.findViewById(R.id.switchShowAppName).setOnClickListener(this);
        rootView.findViewById(R.id.switchShowCategories).setOnClickListener(this);
        rootView.findViewById(R.id.switchShowGender).setOnClickListener(this);
        rootView.findViewById(R.id.switchShowTags).setOnClickListener(this);
        rootView.findViewById(R.id.switchShowDate).setOnClickListener(this);
        rootView.findViewById(R.id.switchShowOrigin).setOnClickListener(this);
        rootView.findViewById(R.id.switchShowAppVersion).setOnClickListener(this);
        rootView.findViewById(R.id.switchShowPname).setOnClickListener(this);
        rootView.findViewById(R.id.switchShowPrice).setOnClickListener(this);
        rootView.findViewById(R.id.switchShowSize).setOnClickListener(this);
        rootView.findViewById(R.id.switchFavHeader).setOnClickListener(this);
        rootView.findViewById(R.id.switchFavHeaderToBottom).setOnClickListener(this);
        rootView.findViewById(R.id.switchFavLabels).setOnClickListener(this);
        rootView.findViewById(R.id.switchFavSmallIcons).setOnClickListener(this);

        rootView.findViewById(R.id.layIconsSize).setOnClickListener(this);

        rootView.findViewById(R.id.switchFoldersSameZoom).setOnClickListener(this);
        rootView.findViewById(R.id.switchFoldersStartSearchMode).setOnClickListener(this);

        rootView.findViewById(R.id.switchSingleLineLabels).setOnClickListener(this);
        rootView.findViewById(R.id.switchHideStatusBar).setOnClickListener(this);
        rootView.findViewById(R.id.switchHideToolbars).setOnClickListener(this);
        rootView.findViewById(R.id.switchColorText).setOnClickListener(this);
        rootView.findViewById(R.id.layColorText).setOnClickListener(this);
        // Hides the label-size row entirely when the preference asks for it.
        if(PrefsManager.hideLabelsSizeSetting) {
            rootView.findViewById(R.id.layLabelsSize).setVisibility(View.GONE);
        }

        // These two switches also explain themselves on a long press through onLongClick.
        rootView.findViewById(R.id.switchSmartLetterbar).setOnLongClickListener(this);
        rootView.findViewById(R.id.switchStartSearchMode).setOnLongClickListener(this);

        return rootView;
    }

    /**
     * For a retained instance, the dialog's dismiss message is cleared before the view is
     * destroyed, so tearing the view down does not send it.
     */
    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();

        if ((dialog != null) && getRetainInstance())
            dialog.setDismissMessage(null);

        super.onDestroyView();
    }

    /**
     * Returns true, consuming the long press, only for the two switches that have a summary
     * snackbar. Other views return false.
     */
    @Override
    public boolean onLongClick(View view) {
        boolean rc = false;
        switch (view.getId()) {
            case R.id.switchSmartLetterbar:
                showMessage(R.string.letterbar_on_exp_summary);
                rc = true;
                break;
            case R.id.switchStartSearchMode:
                showMessage(R.string.start_in_search_mode_summary);
                rc = true;
                break;
        }
        return rc;
    }

    /**
     * Window flags are applied after super.onResume, when the dialog window exists.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        applyWindowFlags();
    }

    /**
     * Tells the activity to end drawer suppression before the fragment stops.
     */
    @Override
    public void onStop()
    {
        if(mainActivity != null)
            mainActivity.resetDrawerSuppressed();
        super.onStop();
    }

    /**
     * Folder mode hides the theme, icon pack, background, favorites, search and keyboard controls.
     * It shows the folder search-mode switch, expands section 1 and titles the panel with the
     * folder label. Both modes then sync the switches with freshly reloaded preferences.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(folder != null) {
            rootView.findViewById(R.id.expandable_layout_toggle).setVisibility(View.GONE);
            rootView.findViewById(R.id.layTheme).setVisibility(View.GONE);
            rootView.findViewById(R.id.layIconPack).setVisibility(View.GONE);
            rootView.findViewById(R.id.switchUseBkg).setVisibility(View.GONE);
            rootView.findViewById(R.id.tvTextW).setVisibility(View.GONE);
            rootView.findViewById(R.id.layChooseBackgroundImage).setVisibility(View.GONE);
            rootView.findViewById(R.id.expandable_layout_toggle_fav).setVisibility(View.GONE);
            rootView.findViewById(R.id.expandable_layout_fav).setVisibility(View.GONE);
            rootView.findViewById(R.id.expandable_layout_toggle_0).setVisibility(View.GONE);
            rootView.findViewById(R.id.expandable_layout_0).setVisibility(View.GONE);
            rootView.findViewById(R.id.expandable_layout_toggle_1).setVisibility(View.GONE);
            rootView.findViewById(R.id.expandable_layout_toggle_search).setVisibility(View.GONE);
            rootView.findViewById(R.id.switchSmartLetterbar).setVisibility(View.GONE);
            rootView.findViewById(R.id.switchStartSearchMode).setVisibility(View.GONE);
            rootView.findViewById(R.id.switchUseFK).setVisibility(View.GONE);
            rootView.findViewById(R.id.layResetFloatingKeyboard).setVisibility(View.GONE);
            try {
                if (folder != null) {
                    rootView.findViewById(R.id.switchFoldersStartSearchMode).setVisibility(View.VISIBLE);
                    // The same-zoom switch appears only when the current folder is the root.
                    if(folder.getCurrentFolder() != null && folder.getCurrentFolder().isRoot()) {
                        rootView.findViewById(R.id.switchFoldersSameZoom).setVisibility(View.VISIBLE);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error in onViewCreated", e);
            }
            ((ExpandableLayout) this.rootView.findViewById(R.id.expandable_layout_1)).expand();
            // If the folder label cannot be read, the error is logged and the default title stays.
            try {
                ((TextView) this.rootView.findViewById(R.id.drawerSettingsTitle)).setText(folder.getCurrentFolder().getFolderLabel());
            } catch (Exception e) {
                Log.e(TAG, "Error in onViewCreated", e);
            }
            setupFolderOptions();
        }
        // Clears dimming so the drawer behind stays undimmed.
        if (getShowsDialog()) {
            getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        // The switch sync runs only while attached to an activity, because reloadPreferences needs
        // one.
        if (getActivity() != null) {
            PrefsManager.reloadPreferences(getActivity());
            ((TextView)(rootView.findViewById(R.id.txtCurrentLabelSize))).setText(AppUtils.getZoomLevelName(getContext(), PrefsManager.drawerZoomLabels));
            ((SwitchCompat) this.rootView.findViewById(R.id.switchSingleLineLabels)).setChecked(PrefsManager.singleLineLabels);
            ((SwitchCompat) this.rootView.findViewById(R.id.switchHideStatusBar)).setChecked(PrefsManager.drawerHideStatus);
            ((SwitchCompat) this.rootView.findViewById(R.id.switchHideToolbars)).setChecked(PrefsManager.drawerHideToolbars);

            ((SwitchCompat) this.rootView.findViewById(R.id.switchShowAppIcon)).setChecked(PrefsManager.showAppIcon);
            ((SwitchCompat) this.rootView.findViewById(R.id.switchShowAppName)).setChecked(PrefsManager.drwShowAppname);
            ((SwitchCompat) this.rootView.findViewById(R.id.switchShowCategories)).setChecked(PrefsManager.showCategories);
            ((SwitchCompat) this.rootView.findViewById(R.id.switchShowTags)).setChecked(PrefsManager.showTags);
            ((SwitchCompat) this.rootView.findViewById(R.id.switchShowGender)).setChecked(PrefsManager.showAppGender);
            ((SwitchCompat) this.rootView.findViewById(R.id.switchShowDate)).setChecked(PrefsManager.drwShowAppdate);
            ((SwitchCompat) this.rootView.findViewById(R.id.switchShowOrigin)).setChecked(PrefsManager.showMarketOrigin);
            ((SwitchCompat) this.rootView.findViewById(R.id.switchShowAppVersion)).setChecked(PrefsManager.drwShowAppversion);
            ((SwitchCompat) this.rootView.findViewById(R.id.switchShowPname)).setChecked(PrefsManager.drwShowPname);
            ((SwitchCompat) this.rootView.findViewById(R.id.switchShowPrice)).setChecked(PrefsManager.drwShowAppprice);
            ((SwitchCompat) this.rootView.findViewById(R.id.switchShowSize)).setChecked(PrefsManager.drwShowAppsize);

            ((SwitchCompat) this.rootView.findViewById(R.id.switchFavHeader)).setChecked(PrefsManager.useFavoritesTopbar);
            ((SwitchCompat) this.rootView.findViewById(R.id.switchFavHeaderToBottom)).setChecked(PrefsManager.favoritesTopbarToBottom);
            ((SwitchCompat) this.rootView.findViewById(R.id.switchFavLabels)).setChecked(PrefsManager.favoritesTopbarLabels);
            ((SwitchCompat) this.rootView.findViewById(R.id.switchFavSmallIcons)).setChecked(PrefsManager.favoritesTopbarSmallIcons);

            ((SwitchCompat) this.rootView.findViewById(R.id.switchFoldersSameZoom)).setChecked(PrefsManager.foldersSameZoom);
            // The per-folder search-mode state comes from the presenter's folderSettings rather
            // than PrefsManager.
            if(folder != null && folder.presenter != null) {
                ((SwitchCompat) this.rootView.findViewById(R.id.switchFoldersStartSearchMode)).setChecked(folder.presenter.folderSettings.startInSearchMode);
            }

            ((SwitchCompat) this.rootView.findViewById(R.id.switchColorText)).setChecked(PrefsManager.drawerMenuTintEnabled);
            // The color row's visibility matches the tint switch, mirroring the switchColorText
            // click branch.
            if(PrefsManager.drawerMenuTintEnabled) {
                rootView.findViewById(R.id.layColorText).setVisibility(View.VISIBLE);
            } else {
                rootView.findViewById(R.id.layColorText).setVisibility(View.GONE);
            }
            updateColorTextIcon();
        }
        ((SwitchCompat) this.rootView.findViewById(R.id.switchUseFK)).setChecked(PrefsManager.useFloatingKeyboard);
        ((SwitchCompat) this.rootView.findViewById(R.id.switchStartSearchMode)).setChecked(PrefsManager.startInSearchMode);
        ((SwitchCompat) this.rootView.findViewById(R.id.switchSmartLetterbar)).setChecked(PrefsManager.letterbarOnExp);
        // Runs in both modes after all switch states are set, so the dependent favorites switches
        // match the header flag.
        updateFavHeaderOptions();
    }

    /**
     * The to-bottom switch is shown only while the favorites header is on. The labels and
     * small-icons switches stay visible but are disabled while it is off.
     */
    protected void updateFavHeaderOptions() {
        if(PrefsManager.useFavoritesTopbar) {
            rootView.findViewById(R.id.switchFavHeaderToBottom).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.switchFavHeaderToBottom).setVisibility(View.GONE);
        }
        rootView.findViewById(R.id.switchFavLabels).setEnabled(PrefsManager.useFavoritesTopbar);
        rootView.findViewById(R.id.switchFavSmallIcons).setEnabled(PrefsManager.useFavoritesTopbar);
    }

    /**
     * Called by newInstance. onAttach may replace the value later.
     */
    public void setActivity(JinaMainActivity mainActivity2)
    {
        this.mainActivity = mainActivity2;
    }


}
