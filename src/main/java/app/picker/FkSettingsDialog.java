/*
 * Dialog that edits the settings of one FloatingKeyboard. The constructor inflates the layout,
 * fills the layout spinner, routes every clickable control to onClick and loads the current values
 * into the switches. Most switches are saved only when the close image is tapped. The punctuation
 * T9 switch applies at once on a background task, and sizes from the resize helper are saved at
 * once through onSizeChanged. Keys for layout, lock and auto-minimize carry the keyboard's key
 * tag, so each keyboard location keeps its own values. The use and hide-hotspot switches share
 * global keys.
 */
package app.picker;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.FolderActivity;
import com.dalrovo.android.justinstalled.JinaMainActivity;
import com.dalrovo.android.justinstalled.SideBarActivity;
import com.dalrovo.android.justinstalled.components.floatingkb.FloatingKeyboard;
import com.dalrovo.android.justinstalled.components.slimsidebar.services.SidebarOverlayService;
import com.dalrovo.android.justinstalled.db.DatabaseHelper;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.utils.AppDbUtils;
import com.dalrovo.android.justinstalled.utils.SearchUtils;
import com.dalrovo.android.justinstalled.utils.ThemeUtils;

import java.sql.SQLException;

import app.folders.FkResizeHelper;
import logging.LogTags;

public class FkSettingsDialog extends AlertDialog implements View.OnClickListener, FkResizeHelper.SizeChangeListener {
    private FloatingKeyboard keyboard;

    protected View rootView;
    protected Spinner layoutSpinner;
    /**
     * The spinner's entries. The keyboard's current layout name must match one of them for the
     * spinner to preselect it.
     */
    protected CharSequence[] layoutNames = new String[] { "QWERTY", "QWERTZ", "AZERTY", "T9" };
    protected ThemeUtils.ThemeAttributes theme;
    protected int defaultScaleW = 100;
    protected int defaultScaleH = 100;

    public FkSettingsDialog(Context context, FloatingKeyboard keyboard, ThemeUtils.ThemeAttributes theme) {
        // Picks the dark or the light dialog style from the theme flag.
        super(context, (theme.darkTheme ? R.style.Theme_AppFS_DARK_Dialog : R.style.Theme_AppFS_NEUTRAL_LIGHT_Dialog_DarkToolbar));

        this.keyboard = keyboard;
        this.theme = theme;

        // Inflated with no parent because the dialog's own container does not exist yet.
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_fk_settings, null, false);
        // The setView call runs on the inflated view before any of its children are looked up.
        setView(rootView);

        layoutSpinner = (Spinner) rootView.findViewById(R.id.spinnerFkLayout);

        final ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(getContext(), android.R.layout.simple_spinner_item, layoutNames);
        adapter.setDropDownViewResource(R.layout.spinnerfk_dropdown_item);
        layoutSpinner.setAdapter(adapter);

        layoutSpinner.setSelection(adapter.getPosition(this.keyboard.getFk_layout()));
        layoutSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // The spinner's first child is the view that shows the selected item, so it is
            // recolored with the theme's primary text color on each selection.
            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                // Change the text color of the first item.
                if (parent != null && parent.getChildAt(0) != null) {
                    ((TextView) parent.getChildAt(0)).setTextColor(theme.textColorPrimary);
                }
                adapter.getPosition(FkSettingsDialog.this.keyboard.getFk_layout());
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {
            }
        });

        rootView.findViewById(R.id.imgCloseDetails).setOnClickListener(this);
        rootView.findViewById(R.id.switchUseFK).setOnClickListener(this);
        rootView.findViewById(R.id.switchHideHotspots).setOnClickListener(this);
        rootView.findViewById(R.id.switchLockPosition).setOnClickListener(this);
        rootView.findViewById(R.id.switchAutoMinimize).setOnClickListener(this);
        rootView.findViewById(R.id.switchPunctuationT9).setOnClickListener(this);
        rootView.findViewById(R.id.imgResizeFk).setOnClickListener(this);
        rootView.findViewById(R.id.imgResetFk).setOnClickListener(this);

        // Picks the inverted text color on dark themes so the properties section stays readable.
        int textColor = context.getResources().getColor(theme.darkTheme ? R.color.text_primary_inverted : R.color.text_primary);

        AppDbUtils.setTextColorRecursive((ViewGroup)rootView.findViewById(R.id.propertiesSection), textColor, null);

        // Runs after setView and the lookups, because it reads and sets the switches inside
        // rootView.
        loadSettings();
        initViews();
    }

    private void initViews() {

    }

    /**
     * A null argument means that dimension did not change. Work happens only when a non-null value
     * differs from the keyboard's current scale. For example, width 120 with height null against a
     * current width of 100 saves only the width. Preferences are then reloaded and the keyboard
     * refreshed, so it redraws with the new size.
     */
    @Override
    public void onSizeChanged(Integer width, Integer height) {
        if ((height != null && height != keyboard.getScaleH()) || (width != null && width != keyboard.getScaleW())) {

            if (width != null) {
                keyboard.setScaleW(width);
                PrefsManager.savePref(getContext(), keyboard.widthPrefKey(), width);
            }

            if (height != null) {
                keyboard.setScaleH(height);
                PrefsManager.savePref(getContext(), keyboard.heightPrefKey(), height);
            }

            PrefsManager.reloadPreferences(getContext());

            keyboard.refresh();
        }
    }

    @Override
    public void onClick(View v) {
        // Switches other than use and punctuation T9 only change on screen here. Their values
        // reach preferences in saveSettings when the dialog is closed through imgCloseDetails.
        switch (v.getId()) {
            case R.id.imgCloseDetails:
                saveSettings();
                this.dismiss();
                break;
            case R.id.switchPunctuationT9:
                applyPunctuationT9(((SwitchCompat)rootView.findViewById(R.id.switchPunctuationT9)).isChecked());
                break;

            // Hands over to the resize helper with this dialog as the size listener, then closes
            // this dialog without saving the other switches.
            case R.id.imgResizeFk:
                new FkResizeHelper().showDialog(getContext(), keyboard, theme, this);

                this.dismiss();
                break;

            case R.id.imgResetFk:
                // Clears the saved positions only for this keyboard's key tag.
                FloatingKeyboard.clearSavedPositions(getContext(), keyboard.getKeyTag());

                this.dismiss();
                break;

            // Only turning the keyboard off acts right away: the host for this key tag drops its
            // keyboard or search. FOLDER and any other tag do nothing here.
            case R.id.switchUseFK:
                if (!((SwitchCompat)rootView.findViewById(R.id.switchUseFK)).isChecked()) {
                    switch (keyboard.getKeyTag()) {
                        case DRAWER:
                            JinaMainActivity drawer = JinaMainActivity.getInstance();
                            if (drawer != null)
                                drawer.dismissFloatingKeyboard();
                            break;
                        case SIDEBAR:
                            SideBarActivity sidebar = SideBarActivity.getInstance();
                            if (sidebar != null)
                                sidebar.clearSearch();
                            break;
                        case FAV_SIDEBAR:
                            SidebarOverlayService.clearSearch();
                            break;
                        default:
                            break;
                    }
                }
                break;
        }
    }

    /**
     * Writes every control's value to preferences, then asks the live host for this keyboard's
     * location to apply them. If no host instance exists, only the preferences change.
     */
    protected void saveSettings() {
        PrefsManager.savePref(getContext(), "use_floating_keyboard",
                ((SwitchCompat)rootView.findViewById(R.id.switchUseFK)).isChecked());
        PrefsManager.savePref(getContext(), "fk_hide_hotspots",
                ((SwitchCompat)rootView.findViewById(R.id.switchHideHotspots)).isChecked());
        // Stores the selected spinner entry, one of layoutNames, under a key suffixed with the key
        // tag.
        PrefsManager.savePref(getContext(), "fk_layout_" + keyboard.getKeyTag(),
                layoutSpinner.getSelectedItem());
        PrefsManager.savePref(getContext(), "fk_lock_" + keyboard.getKeyTag(),
                ((SwitchCompat)rootView.findViewById(R.id.switchLockPosition)).isChecked());
        PrefsManager.savePref(getContext(), "fk_autohide_" + keyboard.getKeyTag(),
                ((SwitchCompat)rootView.findViewById(R.id.switchAutoMinimize)).isChecked());

        switch (keyboard.getKeyTag()) {
            case DRAWER:
                JinaMainActivity drawer = JinaMainActivity.getInstance();
                if (drawer != null)
                    drawer.layoutFloatingKeyboard();
                break;
            case SIDEBAR:
                SideBarActivity sidebar = SideBarActivity.getInstance();
                if (sidebar != null)
                    sidebar.applyKeyboardSettings();
                break;
            case FAV_SIDEBAR:
                SidebarOverlayService.refreshFolder();
                break;
            case FOLDER:
                FolderActivity folderActivity = FolderActivity.getInstance();
                if (folderActivity != null)
                    folderActivity.flushFolderChanges();
                break;
        }
    }

    /**
     * The global switches come from the values cached in PrefsManager fields. The per-tag lock and
     * auto-minimize switches are read straight from the default SharedPreferences and default to
     * false.
     */
    protected void loadSettings() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        ((SwitchCompat)rootView.findViewById(R.id.switchUseFK)).setChecked(
                PrefsManager.useFloatingKeyboard);
        ((SwitchCompat)rootView.findViewById(R.id.switchHideHotspots)).setChecked(
                PrefsManager.fkHideHotspots);
        ((SwitchCompat)rootView.findViewById(R.id.switchLockPosition)).setChecked(
                prefs.getBoolean("fk_lock_" + keyboard.getKeyTag(), false));
        ((SwitchCompat)rootView.findViewById(R.id.switchAutoMinimize)).setChecked(
                prefs.getBoolean("fk_autohide_" + keyboard.getKeyTag(), false));
        ((SwitchCompat)rootView.findViewById(R.id.switchPunctuationT9)).setChecked(
                PrefsManager.includePuntuactionT9);
    }

    /**
     * Sets the in-memory flag at once and covers the dialog with the wait frame. A background task
     * then rebuilds the T9 data and saves the flag. onPostExecute hides the frame and shows a done
     * toast even when the rebuild failed, because the error is only logged.
     */
    protected void applyPunctuationT9(final boolean enabled) {
        Toast.makeText(getContext(), R.string.please_wait, Toast.LENGTH_SHORT).show();
        PrefsManager.includePuntuactionT9 = enabled;
        rootView.findViewById(R.id.frameWait).setVisibility(View.VISIBLE);
        new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] params) {
                try {
                    // Drops the cached SearchUtils instance before the T9 names are reset.
                    SearchUtils.instance = null;
                    DatabaseHelper.resetT9Names(getContext());
                    // Saved after the reset, so an SQLException from the reset skips this save
                    // while the in-memory flag stays changed.
                    PrefsManager.savePref(getContext(), "include_puntuaction_T9", enabled);
                } catch (SQLException e) {
                    Log.e(LogTags.TAG, "Error in onSharedPreferenceChanged", e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                rootView.findViewById(R.id.frameWait).setVisibility(View.GONE);
                Toast.makeText(getContext(), R.string.action_done, Toast.LENGTH_SHORT).show();
            }

        }.execute();
    }
}
