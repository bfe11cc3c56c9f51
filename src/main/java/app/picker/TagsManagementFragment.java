/*
 * Shows the user's personal tags in a grid and lets the user create, edit, delete, reorder and
 * export tags, or turn them into live folders and shortcuts. TagGridAdapter loads and draws the
 * tags and calls back into the fragment for clicks, long clicks, touches and check toggles. Each
 * change is written through DatabaseHelper, and then refreshTagList reloads the adapter and
 * invalidates the options menu. A long press opens one of three menus, chosen by PrefsManager
 * flags: a popup, a multi-select action mode, or a speed-dial CircleMenu laid over the window.
 * Broadcast receivers registered in onResume and removed in onPause reload the list when apps
 * change or scraping ends.
 */
package app.picker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.SupportMenuInflater;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.JinaMainActivity;
import com.dalrovo.android.justinstalled.JustInstalledApplication;
import com.dalrovo.android.justinstalled.components.circularmenu.CircleMenu;
import com.dalrovo.android.justinstalled.db.DatabaseHelper;
import com.dalrovo.android.justinstalled.db.Folders;
import com.dalrovo.android.justinstalled.db.InstalledAppInfo;
import com.dalrovo.android.justinstalled.db.PersonalTags;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.dto.SearchFilters;
import com.dalrovo.android.justinstalled.recycler.AutofitRecyclerView;
import com.dalrovo.android.justinstalled.recycler.EnanchedLayoutManager;
import com.dalrovo.android.justinstalled.utils.AppSettings;
import com.dalrovo.android.justinstalled.utils.ExportStorage;
import com.dalrovo.android.justinstalled.utils.ColorUtils;
import com.dalrovo.android.justinstalled.utils.MenuIconTinter;
import com.dalrovo.android.justinstalled.utils.ShortcutUtils;
import com.dalrovo.android.justinstalled.utils.ThemeUtils;
import com.dalrovo.android.justinstalled.utils.UsageCounter;
import com.skydoves.powermenu.CustomPowerMenu;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import adapters.ItemTouchCallback;
import adapters.TagGridAdapter;
import adapters.TagSpacingDecoration;
import adapters.TouchStateListener;

import app.folders.CreateShortcutDialog;
import app.folders.EditTagDialog;

import app.sidebar.prefs.AppEvent2;

import com.skydoves.powermenu.MenuAnimation;
import com.skydoves.powermenu.OnMenuItemClickListener;

import menus.IconMenuAdapter;
import menus.IconMenuItem;

import listeners.AppDetailListener;
import callbacks.ToolbarProvider;

import app.swipe.AppPickerListener;
import app.swipe.EventDispatcher;

import logging.LogTags;

/**
 * The fragment implements every listener interface itself, so the adapter, the tag editor, the app
 * picker, the touch helper and the layout manager all report back to this one object and act on
 * its shared fields.
 */
public class TagsManagementFragment extends Fragment implements EditTagDialog.TagListener,
        TouchStateListener, AppPickerListener, TagGridAdapter.TagActionListener,
        TagGridAdapter.TagTouchInterceptor, AppDetailListener, EnanchedLayoutManager.ScrollCallback {
    /**
     * Read from the "standalone_launch" argument. When true, onViewCreated shows a back arrow as
     * the home indicator and switches the host's drawer toggle to back behaviour; otherwise the
     * navigation-menu icon is shown.
     */
    private boolean standaloneLaunch;
    private String extraParam;
    /**
     * The host activity, cast in onAttach and cleared in onDetach. Tag clicks are sent to it as
     * AppEvent2 objects, so it is null outside the attach/detach window.
     */
    protected EventDispatcher fragmentListener;
    /**
     * Application object assigned in onActivityCreated. It is used for page tracking, database
     * calls, toasts and the LocalBroadcastManager instance.
     */
    protected JustInstalledApplication app;
    protected View rootView;
    /**
     * The host activity's toolbar, obtained through ToolbarProvider. The multi-select action mode
     * is started on it.
     */
    protected Toolbar topToolbar;
    /**
     * Set to the same toolbar object as topToolbar in onViewCreated. The sort action mode is
     * started through this field.
     */
    protected Toolbar actionBarToolbar;
    /**
     * The toolbar from this fragment's layout. It holds the drawer and folders buttons, which
     * multi-select mode hides in favour of the selected-count views.
     */
    protected Toolbar bottomToolbar;
    /**
     * The latest menu passed to onCreateOptionsMenu or onPrepareOptionsMenu.
     */
    protected Menu optionsMenu;
    /**
     * Replaced with a new instance every time setupAdapter runs, for example when the
     * not-converted filter is toggled. Code should therefore read this field at the time of use
     * rather than keep an older reference.
     */
    protected TagGridAdapter tagAdapter;
    /**
     * Shared by showProgressDialog and hideProgressDialog. hideProgressDialog sets it back to
     * null, and the delayed show checks for that.
     */
    protected ProgressDialog progressDialog;
    protected EditTagDialog tagEditorDialog;
    /**
     * The speed-dial menu. It is created only after the first global layout in onViewCreated and
     * only if the activity is still attached, so it stays null until then.
     */
    protected CircleMenu circleMenu;
    /**
     * The popup used in legacy menu mode. Only one is kept, and showCircleMenuAt dismisses any
     * open one before it builds the next.
     */
    private CustomPowerMenu circleMenuPowerMenu;
    protected CreateShortcutDialog shortcutDialog;
    /**
     * The tag last long-pressed. The popup header reads its name and icon, so it must be set
     * before showCircleMenuAt runs.
     */
    protected PersonalTags selectedTag;
    /**
     * Read from the "THEME_ATTRS" argument. setupCircleMenuItems falls back to the static
     * ThemeUtils colours when it is null; the other uses read it directly.
     */
    protected ThemeUtils.ThemeAttributes themeAttributes;

    protected AutofitRecyclerView recyclerView;
    /**
     * Holds only the multi-select mode started by startMultiSelectMode. The sort mode's ActionMode
     * is not stored, so handleBackPressed and updateActionModeMenu do not see it.
     */
    protected ActionMode actionMode;
    protected ActionMode.Callback multiSelectCallback;
    protected ActionMode.Callback sortCallback;
    /**
     * Drives drag reordering of the grid. setupAdapter creates a new helper with each adapter, and
     * onItemSelected starts drags on it.
     */
    private ItemTouchHelper itemTouchHelper;
    /**
     * Starts at 70 and is overwritten in onCreate with the rounded app_icon_grid_width dimension.
     */
    private int iconGridWidth = 70;
    /**
     * Starts at 20 and is overwritten in onCreate with the rounded app_grid_hspace dimension.
     */
    private int gridSpacing = 20;
    /**
     * The recycler's right padding, saved when sort mode starts and restored when it ends.
     */
    protected int savedPaddingRight;
    /**
     * Set to the tags_management string in onCreate. onCreateView runs after onCreate, so a title
     * saved under "mTitle" in onSaveInstanceState replaces that default.
     */
    private CharSequence title = null;
    /**
     * True from the multi-select callback's onCreateActionMode until its onDestroyActionMode.
     * While true, exportTags exports only the checked tags, and handleBackPressed ends the mode.
     */
    private boolean multiSelectActive = false;

    /**
     * Registered with LocalBroadcastManager in registerReceivers for "MOBEE_APP_CHANGED" and unregistered in
     * onPause. Every message reloads the list, so it stays active only between onResume and
     * onPause.
     */
    public BroadcastReceiver messageReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    refreshTagList();
                    String message = intent.getStringExtra("APPNAME");
                    refreshTagList();
                    Log.d(LogTags.TAG, "Got message FragLst: mMessageReceiver " + message);
                }
            };

    /**
     * Registered on the activity in registerReceivers for the app-scraped action and unregistered
     * in onPause. Every message reloads the tag list.
     */
    public BroadcastReceiver appScrapedReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.d(LogTags.TAG, "Got message FragLst: mAppScraped");
                    refreshTagList();
                }
            };

    /**
     * Registered on the activity for the scrape-finished action. It reloads the list only when the
     * broadcast reports success.
     */
    public BroadcastReceiver scrapeFinishedReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.d(LogTags.TAG, "Got message FragLst: mScrapeFinishedReceiver");
                    // A broadcast without the EXIT_CODE extra counts as false, so it causes no
                    // reload.
                    boolean exitCode = intent.getBooleanExtra("EXIT_CODE", false);
                    if (exitCode) {
                        refreshTagList();
                    }
                }
            };

    /**
     * Wires the custom buttons inside the multi-select action view. Edit and add-app act on
     * the single checked tag. updateActionModeMenu shows
     * those two buttons only when exactly one tag is checked.
     */
    private void bindActionModeButtons(final ActionMode actionMode, View parent) {
        // The checked tag is read before actionMode.finish() runs. Finishing calls
        // onDestroyActionMode, which clears the adapter's selection.
        parent.findViewById(R.id.toolbar_act_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editTag(tagAdapter.getCheckedTags().get(0));
                actionMode.finish();
            }
        });
        parent.findViewById(R.id.toolbar_act_create_folder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each checked tag is converted in turn. createLiveFolder shows a toast and skips
                // tags that already have a TAG folder, and the single "done" toast below appears
                // even when some tags were skipped.
                for (PersonalTags tag: tagAdapter.getCheckedTags()) {
                    app.trackPageView("/TagsManagement.CreateFoldersBatch");
                    createLiveFolder(tag);
                }
                Toast.makeText(TagsManagementFragment.this.getContext(), R.string.action_done, Toast.LENGTH_SHORT).show();
                try {
                    // The list is reloaded here only when the adapter's showAll flag is set.
                    // actionMode.finish() below still redraws the grid through
                    // notifyDataSetChanged in onDestroyActionMode.
                    if (tagAdapter!= null && tagAdapter.showAll)
                        refreshTagList();
                } catch (Exception ex) {
                    Log.e(LogTags.TAG, "Error in onClick", ex);
                }
                actionMode.finish();
            }
        });
        parent.findViewById(R.id.toolbar_act_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletion waits for confirmation. The checked list is read only when OK is
                // pressed, and the loop must run before actionMode.finish(), because finishing
                // clears the selection and would leave nothing to delete.
                AlertDialog.Builder builder = new AlertDialog.Builder(TagsManagementFragment.this.getActivity())
                        .setTitle(R.string.generic_confirm).setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        app.trackPageView("/TagsManagement.DeleteTag");
                                        for (PersonalTags tag: tagAdapter.getCheckedTags()) {
                                            DatabaseHelper.deletePersonalTag(app, tag);
                                        }
                                        actionMode.finish();
                                        // Other screens are told that tags changed through
                                        // AppSettings, while this screen reloads its own list on
                                        // the next line.
                                        AppSettings.notifyShouldRefreshTags(TagsManagementFragment.this.getContext());
                                        refreshTagList();
                                        Toast.makeText(TagsManagementFragment.this.getContext(), R.string.action_done, Toast.LENGTH_SHORT).show();
                                    }
                                });
                builder.setNegativeButton(R.string.no, null);
                builder.create().show();
            }
        });
        parent.findViewById(R.id.toolbar_act_add_app).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPickAppsDialog(tagAdapter.getCheckedTags().get(0));
                actionMode.finish();
            }
        });
        parent.findViewById(R.id.toolbar_act_overflow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The popup is anchored to the overflow button. Its items are handled by the same
                // code as the options menu, so export from here goes through handleMenuItem.
                PopupMenu popupMenu = new PopupMenu(getActivity(), view);
                try {
                    /// forcing icons
                    for (Field field : popupMenu.getClass().getDeclaredFields()) {
                        if ("mPopup".equals(field.getName())) {
                            field.setAccessible(true);
                            Object menuPopupHelper = field.get(popupMenu);
                            Class<?> classPopupHelper = Class.forName(menuPopupHelper
                                    .getClass().getName());
                            Method setForceIcons = classPopupHelper.getMethod(
                                    "setForceShowIcon", boolean.class);
                            setForceIcons.invoke(menuPopupHelper, true);
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                popupMenu.inflate(R.menu.tags_management_cab_context_more);
                // The icons are tinted with the theme's list-menu overlay so they match the rest
                // of the themed menus.
                MenuIconTinter.tintMenu(popupMenu.getMenu(), themeAttributes.listMenuColorOverlay);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        return TagsManagementFragment.this.onOptionsItemSelected(item);
                    }
                });
                popupMenu.show();
            }
        });

    }

    /**
     * Warns that automatic tags are disabled. OK saves disable_auto_tags as false, rebuilds the
     * adapter with doNotHideAll false and reloads the list; No only closes the dialog.
     * onViewCreated shows this warning once, guarded by a usage counter.
     */
    private void showAutoTagsWarning() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setMessage(R.string.auto_tags_are_disabled_warning).setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                PrefsManager.savePref(getContext(), "disable_auto_tags", Boolean.FALSE);
                                setupAdapter(false);
                                refreshTagList();
                                dialog.dismiss();
                            }
                        }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        });
        builder.create().show();
    }

    /**
     * Opens AppPickerFragment as a dialog for the given tag. The tag is passed to setListener, and
     * the picker reports back through onItemsUpdated with the chosen apps or through onReset when
     * closed without a choice.
     */
    private void showPickAppsDialog(PersonalTags tag) {
         if (getActivity() == null) {
             Log.e(LogTags.TAG, "Error in showPickAppsDialog: activity null");
             return;
         }
        // Any older "dialog" fragment is removed
        // before the picker is shown under the same tag.
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager()
                .beginTransaction();
        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            fragmentTransaction.remove(prev);
        }
        // Because of addToBackStack, pressing back pops the transaction and closes the picker.
        fragmentTransaction.addToBackStack(null);
        AppPickerFragment dialogFragment = AppPickerFragment.newInstanceWithTag(
                this.getString(R.string.tag_name), true, tag.getTagName(), themeAttributes);
        dialogFragment.setListener(this, tag);
        dialogFragment.show(fragmentTransaction, "dialog");
    }

    /**
     * Builds a CustomPowerMenu popup with the same items as the speed-dial menu and shows it at
     * screen point (x, y). The header shows selectedTag's name and icon, while clicks act on
     * appInfo; both are the same tag when the call comes from onItemLongClicked.
     */
    private void showCircleMenuAt(PersonalTags appInfo, int x, int y) {
        if (circleMenuPowerMenu != null && circleMenuPowerMenu.isShowing())
            circleMenuPowerMenu.dismiss();

        CustomPowerMenu.Builder menuBuilder = new CustomPowerMenu.Builder(
                getContext(), new IconMenuAdapter(themeAttributes, true));

        // Each inflated MenuItem is copied into an IconMenuItem that keeps its icon, title and id,
        // so a click can be mapped back to the menu resource id.
        Menu menu = buildCircleMenuItems(appInfo);
        new ArrayList<>();

        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            menuBuilder.addItem(new IconMenuItem(item.getIcon(), item.getTitle().toString(), item.getItemId()));
        }

        TextView menuHeader = new TextView(getContext());
        menuHeader.setText(selectedTag.getTagName());
        menuHeader.setCompoundDrawablesRelativeWithIntrinsicBounds(new BitmapDrawable(getResources(), selectedTag.getFinalIcon(getContext())), null, null, null);
        menuBuilder
                .setHeaderView(menuHeader)
                .setBackgroundColor(themeAttributes.defaultBackgroundSolid)
                .setAnimation(MenuAnimation.SHOW_UP_CENTER)
                .setMenuRadius(10f)
                .setMenuShadow(10f)
                .setOnMenuItemClickListener(new OnMenuItemClickListener() {
                    @Override
                    public void onItemClick(int position, Object item) {
                        onMenuItemSelected(position, (IconMenuItem) item);
                    }

                    // The popup is dismissed before the action runs, so dialogs opened by the
                    // action appear without the popup over them.
                    public void onMenuItemSelected(int position, IconMenuItem item) {
                        circleMenuPowerMenu.dismiss();
                        onCircleMenuAction(item.getId(), appInfo);
                    }
                });

        circleMenuPowerMenu = menuBuilder.build();
        // The position is given in screen coordinates, with recyclerView as the parent view needed
        // for showing the popup.
        circleMenuPowerMenu.showAtLocation(recyclerView, x, y);

    }

    /**
     * Places the popup at the top-left corner of the pressed cell, taken in screen coordinates
     * from getLocationOnScreen.
     */
    private void showCircleMenuForTag(PersonalTags tag, View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        showCircleMenuAt(tag, location[0], location[1]);
    }


    /**
     * The mode is stored before updateActionModeMenu runs, because that method reads actionMode to
     * reach the edit and add-app buttons. At the start nothing is checked, so both buttons become
     * invisible.
     */
    private void startMultiSelectMode() {
        actionMode = topToolbar.startActionMode(multiSelectCallback);
        updateActionModeMenu();
    }

    /**
     * Sort mode uses sortCallback, which turns on reorder mode and widens the right padding of the
     * grid.
     */
    private void startSortMode() {
            actionBarToolbar.startActionMode(sortCallback);
    }

    /**
     * Writes the checked count into txtCntSelected. When exactly one tag is checked, its name is
     * shown in txtOneSelected; for any other count that view is hidden. Any exception is logged
     * and the toolbar is left as it was.
     */
    private void updateSelectedCount() {
        try {
            int selected = tagAdapter.getCheckedTags().size();
            if (selected == 1) {
                PersonalTags appinfo = tagAdapter.getCheckedTags().get(0);
                bottomToolbar.findViewById(R.id.txtOneSelected).setVisibility(View.VISIBLE);
                ((TextView)bottomToolbar.findViewById(R.id.txtOneSelected)).setText(appinfo.getTagName());
            } else {
                bottomToolbar.findViewById(R.id.txtOneSelected).setVisibility(View.GONE);
            }
            ((TextView)(bottomToolbar.findViewById(R.id.txtCntSelected))).setText("" + selected);
        } catch (Exception ex) {
            Log.e(LogTags.TAG, "Error in updateSelectedAppsCnt");
        }
    }

    private void onImportResult()  {

    }

    /**
     * Exports the checked tags while multi-select is active, and every tag from the database
     * otherwise. For example, three checked tags give numApps 3, the progress dialog's maximum. An
     * empty list shows a toast and starts no task.
     */
    private void exportTags() {
        List<PersonalTags> listToExport;

        if (multiSelectActive)
            listToExport = tagAdapter.getCheckedTags();
        else
            listToExport = DatabaseHelper.getAllTags(getContext());
        final int numApps = listToExport.size();

        if (numApps == 0 ) {
            Toast.makeText(getActivity(), R.string.no_selection_multi, Toast.LENGTH_SHORT).show();
            return;
        }

        new AsyncTask<Void, Integer, String>() {

            @Override
            protected void onPreExecute() {
                showProgressDialog(numApps);
            }

            @Override
            protected String doInBackground(Void... voids) {
                String ret = null;
                try {
                    // ExportStorage.exportTags returns a directory path. Any exception is logged
                    // and leaves the result null, which onPostExecute reports with a toast.
                    ret = ExportStorage.exportTags(getContext(), listToExport);
                } catch (Exception e) {
                    Log.e(LogTags.TAG, "Error in doInBackground", e);
                }
                return ret;
            }

            protected void updateProgress(Integer... progress) {
                progressDialog.setProgress(progress[0]);
            }

            @Override
            protected void onPostExecute(String exportPath) {
                // Finishing the action mode ends multi-select once the export is done. actionMode
                // is never cleared, so this also runs on an already finished mode when the export
                // was started from the top menu.
                if (actionMode != null) actionMode.finish();
                hideProgressDialog();
                // The shared file is "jina3_tags.datj2" inside the returned directory, so the
                // share only works when exportTags wrote that exact name there.
                if (exportPath != null)
                    ExportStorage.shareFile(getContext(), new File(exportPath, "jina3_tags.datj2").getAbsolutePath());
                else
                    Toast.makeText(TagsManagementFragment.this.getActivity(), "Something went wrong", Toast.LENGTH_SHORT).show();
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                updateProgress(values);
            }
        }.execute((Void) null);
    }


    /**
     * Inflates the tags_management_circle_menu resource into a standalone MenuBuilder that is not
     * attached to any toolbar. Every tag gets the same item list, which both the speed-dial menu
     * and the legacy popup use.
     */
    private Menu buildCircleMenuItems(PersonalTags appInfo) {
        MenuBuilder menu = new MenuBuilder(getContext());
        SupportMenuInflater menuInflater = new SupportMenuInflater(getContext());
        menuInflater.inflate(R.menu.tags_management_circle_menu, menu);
        return menu;
    }


    public TagsManagementFragment() {
        // Required empty public constructor
    }

    /**
     * The three argument keys written here are read back in onCreate; the theme travels as a
     * Parcelable.
     */
    public static TagsManagementFragment newInstance(boolean standaloneLaunch, String extraParam, ThemeUtils.ThemeAttributes themeAttributes) {
        TagsManagementFragment fragment = new TagsManagementFragment();
        Bundle args = new Bundle();
        args.putBoolean("standalone_launch", standaloneLaunch);
        args.putString("param2", extraParam);
        args.putParcelable("THEME_ATTRS", themeAttributes);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * While multi-select is active, the bottom toolbar's navigation buttons and the add FAB are
     * hidden and the selected-count layout is shown. onDestroyActionMode undoes each of these
     * changes and clears the checks. The action view's own buttons handle clicks, so
     * onActionItemClicked returns false.
     */
    protected void createMultiSelectCallback() {
        this.multiSelectCallback = new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.tags_management_cab_context, menu);

                // The multisel item's action view holds the custom buttons that
                // bindActionModeButtons wires and that updateActionModeMenu later shows or hides.
                View v = MenuItemCompat.getActionView(menu.findItem(R.id.FS_tag_cab_action_multisel));

                bindActionModeButtons(mode, v);

                bottomToolbar.findViewById(R.id.openDrawer).setVisibility(View.GONE);
                bottomToolbar.findViewById(R.id.openFolders).setVisibility(View.GONE);
                bottomToolbar.findViewById(R.id.layCntSelected).setVisibility(View.VISIBLE);

                // Selection is enabled before the redraw, so every cell is drawn in checkable
                // state.
                tagAdapter.enableSelection();
                tagAdapter.notifyDataSetChanged();

                multiSelectActive = true;
                rootView.findViewById(R.id.fab_add_tag).setVisibility(View.GONE);

                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                tagAdapter.clearSelection();
                tagAdapter.notifyDataSetChanged();
                bottomToolbar.findViewById(R.id.openDrawer).setVisibility(View.VISIBLE);
                bottomToolbar.findViewById(R.id.openFolders).setVisibility(View.VISIBLE);
                bottomToolbar.findViewById(R.id.layCntSelected).setVisibility(View.GONE);
                rootView.findViewById(R.id.fab_add_tag).setVisibility(View.VISIBLE);
                multiSelectActive = false;
            }
        };
    }
    /**
     * Sort mode turns on the adapter's reorder mode and multiplies the grid's right padding by
     * six, for example 8 px becomes 48 px; a padding of 0 stays 0. Only the apply item saves the
     * new order. Ending the mode any other way switches reorder mode off without calling
     * saveSortOrder.
     */
    protected void createSortCallback() {
        this.sortCallback = new ActionMode.Callback() {
            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.FS_up_toolbar_action_sort_undo:
                        tagAdapter.setReorderMode(true);
                        break;
                    case R.id.FS_up_toolbar_action_sort_alpha:
                        tagAdapter.sort(true);
                        break;
                    case R.id.FS_up_toolbar_action_sort_apply:
                        tagAdapter.saveSortOrder();
                        mode.finish();
                        break;
                    default:
                        return false;
                }
                return true;
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // The sort menu is inflated with the activity's MenuInflater, not the mode's, so
                // getActivity() must be non-null when sort mode starts.
                getActivity().getMenuInflater().inflate(R.menu.tags_management_sort_cab, menu);
                tagAdapter.setReorderMode(true);
                savedPaddingRight = recyclerView.getPaddingRight();
                recyclerView.setPadding(recyclerView.getPaddingLeft(),
                        recyclerView.getPaddingTop(), savedPaddingRight*6, recyclerView.getPaddingBottom());
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                tagAdapter.setReorderMode(false);
                recyclerView.setPadding(recyclerView.getPaddingLeft(),
                        recyclerView.getPaddingTop(), savedPaddingRight, recyclerView.getPaddingBottom());
            }
        };
    }

    @Override
    public void onItemCheckToggled(View v, PersonalTags appInfo, int position) {
        Log.d(LogTags.TAG, String.format("FragTagsManagement.onMultiSelChanged: %s, %d", appInfo.getTagName(), position));
        updateActionModeMenu();
    }

    /**
     * Runs in onCreate before any view exists. The callbacks touch views only when a mode actually
     * starts, which happens after onViewCreated.
     */
    protected void initCallbacks() {
        createMultiSelectCallback();
        createSortCallback();
    }

    /**
     * Rebuilds the speed-dial items from the shared menu resource, using the theme's dark primary
     * and accent colours or the static ThemeUtils fallbacks. The centre shows the tag's icon, or
     * the launcher icon when appInfo is null, as in createCircleMenu.
     */
    protected void setupCircleMenuItems(PersonalTags appInfo) {
        if (circleMenu == null) {
            Log.e(LogTags.TAG, "Error in setupCircleMenuItems: circle menu NULL");
            return;
        }
        circleMenu.clearItems();
        int primaryColorDark = (themeAttributes != null) ? themeAttributes.colorPrimaryDark : ThemeUtils.colorPrimaryDark;
        int accentColor = (themeAttributes != null) ? themeAttributes.colorAccent2 : ThemeUtils.colorAccent2;
        Log.v(LogTags.TAG, String.format("FragsTagManagement.setupCircleMenuItemsFromMenu: color %s", new ColorUtils().nameOfColor(accentColor)));
        Menu menu = buildCircleMenuItems(appInfo);
        List menuIcons = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            menuIcons.add(circleMenu.createItem(item.getIcon(),
                    item.getTitle().toString(), item.getItemId(), 0.0f, primaryColorDark, accentColor));
        }
        circleMenu.setItems(appInfo != null ? circleMenu.createCenterItem(appInfo.getTagIconPath(), 0.0f) : circleMenu.loadIconRes(R.mipmap.ic_launcher, 0.0f), menuIcons);
        circleMenu.setPinClickListener(new CircleMenu.PinClickListener() {
            @Override
            public void onPinClick(View view) {
                Log.d(LogTags.TAG, String.format("FragTagsManagement.onMenuItemClick: %s", appInfo.getTagName()));
                // Each pin view carries its menu item id under the R.id.key0 tag. The same id is
                // used for the tracked page name and for onCircleMenuAction.
                app.trackPageView("/FragTagsManagement.SpeedCommand" + (Integer)view.getTag(R.id.key0));
                try {
                    onCircleMenuAction((Integer) view.getTag(R.id.key0), appInfo);
                } catch (Exception ex) {
                    Log.e(LogTags.TAG, "Error in onMenuItemClick", ex);
                    Toast.makeText(app, getContext().getString(R.string.generic_error), Toast.LENGTH_SHORT).show();
                }
                // The speed-dial menu is hidden after every pin click, whether the action
                // succeeded or threw.
                if (circleMenu != null) circleMenu.setVisibility(View.GONE);
            }

            @Override
            public void onPinDismiss() {

            }
        });
    }

    /**
     * A null tag makes editTag open the dialog for a new tag. onTagAdded then opens the app picker
     * when the dialog reports it as new.
     */
    protected void addTag() {
        editTag(null);
    }

    /**
     * Deletes a single tag after confirmation, notifies other screens through AppSettings, and
     * reloads the list. No does nothing.
     */
    protected void confirmDeleteTag(PersonalTags item) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.generic_confirm).setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                PersonalTags tag = item;
                                DatabaseHelper.deletePersonalTag(app, tag);
                                AppSettings.notifyShouldRefreshTags(TagsManagementFragment.this.getContext());
                                refreshTagList();
                            }
                        });
        builder.setNegativeButton(R.string.no, null);
        builder.create().show();
    }

    @Override
    public boolean onItemLongClicked(View v, PersonalTags o, int position) {
        Log.d(LogTags.TAG, String.format("FragTagsManagement.onTagLongClicked: %s, %d", o.getTagName(), position));
        selectedTag = o;
        if (PrefsManager.legacyMenuMode) {
            showCircleMenuForTag(o, v);
            return true;
        }
        if (!PrefsManager.drawerUseSpeedDial)         {
            startMultiSelectMode();
            return true;
        }
        if (PrefsManager.drawerUseSpeedDial && circleMenu != null) {
            circleMenu.setCenterCircleViewBitmap(
                    o.getFinalIcon(getContext()));
        }
        return true;
    }

    /**
     * Any earlier dialog is dismissed first. show() is posted 10 ms later on a new Handler; if
     * hideProgressDialog nulls the field before then, the check in run() skips the show.
     */
    protected void showProgressDialog(int numApps) {
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle("Performing batch action...");
        progressDialog.setMessage("Please wait.");
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMax(numApps);
        progressDialog.setProgress(0);
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.show();
                }
            }
        }, 10);
    }

    protected void onSortAction() {

    }

    @Override
    public void onItemClicked(View v, PersonalTags tag, int position) {
        Log.d(LogTags.TAG, String.format("FragTagsManagement.onTagClicked: %s, %d", tag.getTagName(), position));
        fragmentListener.onSelected(new AppEvent2(TagsManagementFragment.class,
                125, tag));
    }


    /**
     * Mirrors registerReceivers: one receiver goes through LocalBroadcastManager, the other two
     * through the activity. Context.unregisterReceiver throws IllegalArgumentException for a
     * receiver that is not registered, so each onPause has to follow an onResume.
     */
    protected void unregisterReceivers() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(this.messageReceiver);
        getActivity().unregisterReceiver(this.appScrapedReceiver);
        getActivity().unregisterReceiver(this.scrapeFinishedReceiver);
    }

    /**
     * With exactly one tag checked, the edit and add-app buttons are shown; with 0 or 2 or more
     * they become INVISIBLE, which keeps their space so the other buttons stay in place. The
     * counters are then updated in every case.
     */
    protected void updateActionModeMenu() {
        int selected = tagAdapter.getCheckedTags().size();
        if (actionMode != null) {
            View v = MenuItemCompat.getActionView(actionMode.getMenu().findItem(R.id.FS_tag_cab_action_multisel));
            if (selected == 1) {
                v.findViewById(R.id.toolbar_act_edit).setVisibility(View.VISIBLE);
                v.findViewById(R.id.toolbar_act_add_app).setVisibility(View.VISIBLE);
            } else {
                v.findViewById(R.id.toolbar_act_edit).setVisibility(View.INVISIBLE);
                v.findViewById(R.id.toolbar_act_add_app).setVisibility(View.INVISIBLE);
            }
        }
        updateSelectedCount();

    }

    @Override
    public boolean handleBackPressed() {
        if (circleMenuPowerMenu != null && circleMenuPowerMenu.isShowing()) {
            circleMenuPowerMenu.dismiss();
            return true;
        }
        if (multiSelectActive && actionMode != null) {
            actionMode.finish();
            return true;
        }
        if (circleMenu != null && circleMenu.isOpened()) {
            circleMenu.close();
            return true;
        }
        return false;
    }

    @Override
    public void refresh() {

    }

    @Override
    public void onItemSelected(RecyclerView.ViewHolder viewHolder) {
        if (tagAdapter.isReorderMode()) {
            itemTouchHelper.startDrag(viewHolder);
        }
    }

    /**
     * Public entry point for the adapter or other callers to reload the tags and refresh the menu.
     */
    public void refreshFromAdapter() {
        refreshTagList();
    }

    @Override
    public boolean onTouchIntercept(PersonalTags tag, MotionEvent event) {
        if (!PrefsManager.legacyMenuMode && PrefsManager.drawerUseSpeedDial)
            return dispatchToCircleMenu(tag, event,false);
        return false;
    }

    @Override
    public void onItemClear(RecyclerView.ViewHolder viewHolder) {

    }

    /**
     * The speed-dial menu is inflated without a parent and added to the window's root view, so it
     * overlays the whole screen rather than only the grid. It is given the display metrics and the
     * usable area, then its items are built with a null tag, which puts the launcher icon in the
     * centre.
     */
    protected CircleMenu createCircleMenu(Rect visibleRect, DisplayMetrics dm) {
        circleMenu = (CircleMenu) LayoutInflater.from(getContext()).inflate(R.layout.fs_folders_circle_menu, null);
        ((ViewGroup)rootView.getRootView()).addView(circleMenu);
        circleMenu.setDisplayMetrics(dm);
        circleMenu.setVisibleRect(visibleRect);
        setupCircleMenuItems(null);
        return circleMenu;
    }

    /**
     * Checks the database for an existing TAG-type folder with this tag's id. If one exists, or
     * the lookup throws SQLException, a toast is shown and nothing is created; otherwise the tag
     * is converted into a live folder.
     */
    protected void createLiveFolder(PersonalTags personalTags) {
        app.trackPageView("/TagsManagement.CreateFolder");
        try {
            if (DatabaseHelper.findLiveFolder(this.getContext(), Folders.FOLDER_TYPE.TAG, personalTags.getId()) != null) {
                Toast.makeText(app, R.string.folder_already_exists, Toast.LENGTH_SHORT).show();
                return;
            }
        } catch (SQLException throwables) {
            Toast.makeText(app, R.string.generic_error, Toast.LENGTH_SHORT).show();
            return;
        }
        DatabaseHelper.convertTagToLiveFolder(this.getContext(), personalTags, null);
    }

    /**
     * Each call builds a fresh adapter and a fresh ItemTouchHelper attached to the recycler. The
     * menu tint is passed only when drawerMenuTintEnabled is set, and null otherwise.
     * handleMenuItem flips the filter by passing the negation of the current showAll flag.
     */
    protected void setupAdapter(boolean doNotHideAll) {
        this.tagAdapter = new TagGridAdapter(getActivity(), this, this,
                doNotHideAll, PrefsManager.drawerMenuTintEnabled ? PrefsManager.drawerMenuTint : null);
        recyclerView.setAdapter(tagAdapter);
        ItemTouchCallback callback = new ItemTouchCallback(this.tagAdapter);
        this.itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    /**
     * Builds an in-memory PersonalTags that carries only a name and a bitmap, and hands it to
     * CreateShortcutDialog. Any type not listed in the switch keeps the title "folder" and the
     * gender_app icon.
     */
    protected void createShortcut(ShortcutUtils.FolderType folderType) {
        String title = "folder";
        int icon = R.drawable.ic_gender_app;
        PersonalTags personalFolder = new PersonalTags();

        switch (folderType) {
            case ALL_APPS:
                // The dash is stripped from the category label; for example, "- All -" would
                // become " All ".
                title = getResources().getString(R.string.dummy_category_all).replace("-","");
                break;
            case ALL_GAMES:
                title = getResources().getString(R.string.dummy_category_all_games).replace("-","");
                icon = R.drawable.ic_gender_game;
                break;
            case FAVOURITES:
                title = getResources().getString(R.string.favourite_apps);
                icon = R.drawable.hearth;
                break;
            case MOST_USED:
                title = getResources().getString(R.string.most_used_apps);
                icon = R.drawable.hearth;
                break;
            case LAST_USED:
                title = getResources().getString(R.string.last_used);
                icon = R.drawable.folder_recent_games;
                break;
        }

        // The cast requires each chosen icon resource to resolve to a BitmapDrawable; a vector or
        // other drawable type would throw ClassCastException here.
        personalFolder.tmpBitmap = ((BitmapDrawable) getResources()
                .getDrawable(icon)).getBitmap();
        personalFolder.setTagName(title);

        shortcutDialog = new CreateShortcutDialog(getContext(),
                themeAttributes.defaultBackground, themeAttributes.colorPrimary, true);

        shortcutDialog.createDialog(personalFolder, folderType, null);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // app is assigned here from the host's Application, which has to be a
        // JustInstalledApplication.
        app = (JustInstalledApplication) getActivity().getApplication();
        ((AppCompatActivity) this.getActivity()).getSupportActionBar().setTitle(title);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 401 is handled. A successful result with data calls onImportResult,
        // and the returned intent's action is logged whatever the result code.
        if (requestCode == 401) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    onImportResult();
                }
            }
            Log.d(LogTags.TAG, String.format("FragTagsManagement.onActivityResult: fileExplorer %s", data != null ? data.getAction() : null));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host has to implement EventDispatcher. Otherwise the cast fails and is rethrown
            // with a message naming the host.
            fragmentListener = (EventDispatcher) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        iconGridWidth = Math.round(getResources().getDimension(R.dimen.app_icon_grid_width));
        gridSpacing = Math.round(getResources().getDimension(R.dimen.app_grid_hspace));

        // A retained instance keeps this object and its fields across configuration changes, while
        // its views are created again through onCreateView and onViewCreated.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        // The action-mode callbacks are created before the arguments are read; they read
        // themeAttributes only later, when a mode starts.
        initCallbacks();

        if (getArguments() != null) {
            standaloneLaunch = getArguments().getBoolean("standalone_launch", false);
            extraParam = getArguments().getString("param2");
            themeAttributes = getArguments().getParcelable("THEME_ATTRS");
        }

        title = getString(R.string.tags_management);

        Log.d(LogTags.TAG, String.format("FragTagsManagement.onCreate: " ));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is cleared first, so items the host added are replaced by this fragment's menu.
        // The overflow submenu is then tinted with the theme's list and action-mode overlays.
        menu.clear();
        inflater.inflate(R.menu.tags_management_top_menu, menu);
        SubMenu subMenu = menu.findItem(R.id.custom_menu_overflow).getSubMenu();
        MenuIconTinter.tintMenuIcons(subMenu, this.themeAttributes.listMenuColorOverlay, this.themeAttributes.cabMenuColorOverlay);
        optionsMenu = menu;
        onMenuRefreshed();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(LogTags.TAG, String.format("FragTagsManagement.onCreateView: " ));
        // The title is restored before inflating, so a saved title replaces the default set in
        // onCreate.
        restoreTitle(savedInstanceState);
        return inflater.inflate(R.layout.fs_fragment_tags_management, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        fragmentListener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu ids go through handleMenuItem, which the overflow popup in multi-select mode also
        // uses; unhandled ids fall through to the default handling.
        if (handleMenuItem(item.getItemId())) return true;
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Receivers stop while the fragment is paused, so broadcasts sent in the background cause
        // no reloads until onResume registers them again.
        unregisterReceivers();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (menu != null) optionsMenu = menu;
        if (menu != null && menu.findItem(R.id.FS_up_toolbar_action_toggle_automatic) != null) {
            menu.findItem(R.id.FS_up_toolbar_action_toggle_automatic)
                    .setTitle(getString(tagAdapter.showHidden ?
                            R.string.show_automatic_tags : R.string.hide_automatic_tags));
        }
        if (menu != null && menu.findItem(R.id.FS_up_toolbar_action_not_converted) != null) {
            menu.findItem(R.id.FS_up_toolbar_action_not_converted)
                    .setTitle(getString(tagAdapter.showAll ?
                            R.string.show_all_tags : R.string.tags_not_converted));
        }
    }

    @Override
    public void onResume() {
        Log.d(LogTags.TAG, String.format("FragTagsManagement.onResume: " ));
        super.onResume();
        // Receivers are registered on every resume and removed on every pause, which keeps the two
        // calls paired.
        registerReceivers();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.d(LogTags.TAG, String.format("FragTagsManagement.onSaveInstanceState: " ));
        super.onSaveInstanceState(outState);
        // The title is stored as a String, which is what restoreTitle casts it back to.
        outState.putSerializable("mTitle", title.toString());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Until scraping has finished, the application shows its analysis warning each time this
        // view is created.
        if (!AppSettings.isScrapeFinished(this.getActivity())) {
            JustInstalledApplication.showAnalysisWarning();
        }
        this.rootView = view;

        app.trackPageView("/TagsManagement");
        ViewTreeObserver observer = this.rootView.getViewTreeObserver();
        // Sizes are known only after the first layout pass, so the circle menu is built in this
        // one-shot listener rather than directly in onViewCreated.
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        try {
                            // The listener is removed through the root view's current observer and
                            // again through the captured one. An observer that is no longer alive
                            // throws on removal, so each attempt is wrapped and a failure is
                            // ignored.
                            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } catch (Exception ex) {
                            Log.e(LogTags.TAG, "Error in onGlobalLayout", ex);
                        }
                        try {
                            observer.removeOnGlobalLayoutListener(this);
                        } catch (Exception ex) {}
                        recyclerView.setHasFixedSize(true);
                        DisplayMetrics displayMetrics = new DisplayMetrics();
                        if (getActivity() != null) {
                            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                            Rect visibleRect = new Rect();
                            getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleRect);
                            try {
                                // The visible frame's top is moved down by the main toolbar's
                                // height; for example, a frame top of 63 px and a 147 px toolbar
                                // give 210 px. If the toolbar cannot be read, the frame is used
                                // unchanged.
                                visibleRect.top += JinaMainActivity.getInstance().getToolbar().getHeight();
                            } catch (Exception ex) {
                                Log.e(LogTags.TAG, "Error in onGlobalLayout", ex);
                            }
                            createCircleMenu(visibleRect, displayMetrics);
                        }
                        Log.d(LogTags.TAG, String.format("FragTagsManagement.onGlobalLayout: W x H = %f x %f, density = %d"
                                , displayMetrics.xdpi, displayMetrics.ydpi, displayMetrics.densityDpi));
                    }

                });

        // The host has to implement ToolbarProvider and be a JinaMainActivity, because both casts
        // here run without checks.
        topToolbar = ((ToolbarProvider)getActivity()).getToolbar();
        ((JinaMainActivity) getActivity()).getSupportActionBar()
                .setHomeAsUpIndicator(standaloneLaunch ? R.drawable.icon_toolbar_back : R.drawable.icon_nav_menu);
        if (standaloneLaunch)
            ((JinaMainActivity) getActivity()).setupDrawerToggleBack();

        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.tagsTopToolbar);
        actionBarToolbar = topToolbar;
        this.bottomToolbar = (Toolbar) rootView.findViewById(R.id.tagsBottomToolbar);
        // The bottom-bar buttons navigate only when the host is a JinaMainActivity; with any other
        // host a tap does nothing.
        bottomToolbar.findViewById(R.id.openDrawer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null && getActivity() instanceof JinaMainActivity)
                    ((JinaMainActivity) getActivity()).showAppListFragment(false, true);
            }
        });
        bottomToolbar.findViewById(R.id.openFolders).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null && getActivity() instanceof JinaMainActivity)
                    ((JinaMainActivity) getActivity()).showFoldersFromCurrent();
            }
        });
        recyclerView = (AutofitRecyclerView) view.findViewById(R.id.tagsRecyclerView);
        this.recyclerView.addItemDecoration(new TagSpacingDecoration(getResources().getInteger(R.integer.recycler_space1)));
        // The layout manager asks isScrollAllowed before scrolling, which lets an open speed-dial
        // menu freeze the grid.
        recyclerView.setScrollCallback(this);

        // With the new zoom, icon and label zoom are applied together; otherwise only a column
        // zoom based on the icon setting is used.
        if (PrefsManager.drawerUseNewZoom)
            this.recyclerView.setZoom(PrefsManager.drawerNewZoomIcons, PrefsManager.drawerNewZoomLabels, false);
        else
            this.recyclerView.setColumnZoom(PrefsManager.drawerNewZoomIcons);
        this.recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // forward touches to the circle menu while it is shown
                if (!PrefsManager.legacyMenuMode && PrefsManager.drawerUseSpeedDial && circleMenu != null && circleMenu.isShown()) {
                    circleMenu.dispatchTouchEvent(event);
                }
                // Returning false leaves the event unconsumed, so the recycler still scrolls and
                // clicks even after the circle menu has seen it.
                return false;
            }
        });
        rootView.findViewById(R.id.fab_add_tag).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addTag();
            }
        });
        // Shared search filters are reset before the adapter is built, so the first load is
        // unfiltered.
        SearchFilters.resetAll();

        setupAdapter(false);

        // The warning appears only while auto tags are disabled and its counter is still 0. The
        // counter is incremented right away, so it shows at most once.
        if (PrefsManager.disableAutoTags && UsageCounter.countUsage(getContext() ,"DISABLE_TAGSPREF_WARNING", false) < 1 ) {
            showAutoTagsWarning();
            UsageCounter.incrementUsage(getContext() ,"DISABLE_TAGSPREF_WARNING");
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        Log.d(LogTags.TAG, String.format("FragTagsManagement.onViewStateRestored: " ));
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public boolean isScrollAllowed() {
        return circleMenu == null || !circleMenu.isShown();
    }

    /**
     * Only a non-null saved "mTitle" replaces the current title; a missing bundle or key leaves it
     * unchanged.
     */
    protected void restoreTitle(Bundle b) {
        if (b != null && b.getSerializable("mTitle") != null)
            title = (String) b.getSerializable("mTitle");
    }

    /**
     * Works only in speed-dial mode. A new press on a tag, made while the menu is hidden and not
     * reordering, first rebuilds the items so the centre shows that tag. The event is passed on
     * when not reordering and either a tag is given or the menu is already open, and the circle
     * menu's own result is returned.
     */
    public boolean dispatchToCircleMenu(PersonalTags tag, MotionEvent ev, boolean isFakeTouch) {
        if (PrefsManager.drawerUseSpeedDial && !PrefsManager.legacyMenuMode) {
            Log.v(LogTags.TAG, String.format("FragsTagManagement.dispatchEventToCircleMenu: %d", ev.getActionMasked()));
            boolean res = false;
            if (tag != null && !tagAdapter.isReorderMode() && !circleMenu.isShown()) {
                setupCircleMenuItems(tag);
            }
            if (!tagAdapter.isReorderMode() && PrefsManager.drawerUseSpeedDial && circleMenu != null
                     && (tag != null || circleMenu.isShown()) && circleMenu.dispatchTouchEvent(ev)) {
                res = true;
            } else  {
                Log.v(LogTags.TAG, String.format("FragsTagManagement.dispatchEventToCircleMenu: NOT DISPATCHED"));
            }
            return res;
        }
        return false;
    }


    /**
     * Tracks the page as NewTag or EditTag, then opens a new EditTagDialog each time. The dialog
     * reports back through onTagAdded and onTagChanged.
     */
    protected void editTag(PersonalTags tag) {
        app.trackPageView("/TagsManagement." + (tag == null ? "NewTag" : "EditTag"));

        tagEditorDialog = new EditTagDialog(getContext(), themeAttributes, this);
        tagEditorDialog.show(tag);
    }


    protected void hideProgressDialog() {
        try {
            // isAdded is checked because the export task may finish after the fragment has left
            // its activity. The field is nulled in every case, so a pending delayed show does
            // nothing.
            if (isAdded() && progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception ex) {
            Log.e(LogTags.TAG, "Error in hideModalProgress", ex);
        }
        progressDialog = null;
    }

    @Override
    public void onTagAdded(PersonalTags appInfo, boolean isNew) {
        if (isNew)
            showPickAppsDialog(appInfo);
    }

    /**
     * Reports whether multi-select or reorder mode is active. Any exception, for example from an
     * adapter in a bad state, is logged and treated as inactive.
     */
    public boolean isAnyActionModeActive() {
        try {
            return multiSelectActive || (tagAdapter != null && tagAdapter.isReorderMode());
        } catch (Exception ex) {
            Log.e(LogTags.TAG, "Error in isAnyActionModeActive", ex);
            return false;
        }
    }

    /**
     * Shared by the legacy popup and the speed-dial pins; ids without a case are ignored. The
     * live-folder case shows "done" even when createLiveFolder only reported that a folder already
     * exists.
     */
    public void onCircleMenuAction(int viewId, PersonalTags appinfo) {
        switch (viewId) {
            case R.id.cab_sort:
                startSortMode();
                break;
            case R.id.cab_tag:
                showPickAppsDialog(appinfo);
                break;
            case R.id.cab_more:
                startMultiSelectMode();
                break;
            case R.id.cab_livefolder:
                app.trackPageView("/TagsManagement.CreateFolder");
                createLiveFolder(appinfo);
                refreshTagList();
                Toast.makeText(app, R.string.action_done, Toast.LENGTH_SHORT).show();

                break;
            case R.id.cab_edit:
                editTag(appinfo);
                break;
            case R.id.cab_delete:
                confirmDeleteTag(appinfo);
                break;
        }
    }


    @Override
    public void onItemsUpdated(final List apps, final Object appInfo)  {
        Log.d(LogTags.TAG, String.format("FragTagsManagement.onAppPicked: " ));
        new AsyncTask<Void, Void, Integer>() {

            protected Integer assignInBackground(Void... voids) {
                for (InstalledAppInfo info: (List<InstalledAppInfo>) apps) {
                    DatabaseHelper.createInstalledAppTag(getActivity(), info, (PersonalTags) appInfo);
                }
                // The count is the size of the list passed in, not the number of rows actually
                // written; three picked apps give "(3 app)" in the toast.
                return apps.size();
            }

            protected void handleResult(Integer applied) {
                refreshTagList();
                // The list is reloaded first, then the toast is skipped if the fragment has lost
                // its activity.
                if (getActivity() == null) return;
                Toast.makeText(getActivity(), getActivity().getString(R.string.tag_assigned) + " (" + applied + " app)", Toast.LENGTH_SHORT).show();
            }

            @Override
            protected Integer doInBackground(Void[] objects) {
                return assignInBackground(objects);
            }

            @Override
            protected void onPostExecute(Integer applied) {
                handleResult(applied);
            }
        }.execute((Void) null);

    }

    /**
     * The picker was closed without choosing apps. The list is reloaded anyway, so a tag saved
     * just before the picker opened shows up.
     */
    @Override
    public void onReset() {
        Log.d(LogTags.TAG, String.format("FragTagsManagement.onAppPickCancelled: " ));
        refreshTagList();
    }

    /**
     * Returns true when an id was handled. The overflow id returns false so the platform opens its
     * submenu, and any unknown id also returns false so onOptionsItemSelected passes it on to the
     * superclass.
     */
    public boolean handleMenuItem(int itemId) {
        switch (itemId) {
            case R.id.FS_up_toolbar_action_start_manualsort:
                app.trackPageView("/TagsManagement.SortTags");
                startSortMode();
                break;
            case R.id.FS_up_toolbar_action_toggle_automatic:
                // Flips the adapter's hidden-tag flag and invalidates the menu, so
                // onPrepareOptionsMenu swaps the toggle's title before the list reloads.
                tagAdapter.showHidden = !tagAdapter.showHidden;
                getActivity().invalidateOptionsMenu();
                refreshTagList();
                break;
            case R.id.FS_up_toolbar_action_not_converted:
                app.trackPageView("/TagsManagement.NotConverted");
                // Builds a new adapter with the negation of the current showAll flag, which
                // switches between all tags and the filtered list; a plain reload is not enough
                // for this switch.
                setupAdapter(!tagAdapter.showAll);
                refreshTagList();
                break;
            case R.id.FS_up_toolbar_action_add:
                addTag();
                break;
            case R.id.FS_up_toolbar_action_sort:
                Log.d(LogTags.TAG, String.format("FragTagsManagement.onOptionsItemSelected: sort" ));
                onSortAction();
                break;
            case R.id.custom_menu_overflow:
                Log.d(LogTags.TAG, String.format("AppsListCategoriesFragment.onOptionsItemSelected: " ));
                return false;
            case R.id.FS_up_toolbar_action_import_tags:
                Toast.makeText(getActivity(), "Not yet implemented", Toast.LENGTH_SHORT).show();
                break;

            case R.id.FS_up_toolbar_action_create_all_apps_shortcut:
                app.trackPageView("/TagsManagement.AllApps ");
                Log.d(LogTags.TAG, String.format("FragTagsManagement.onOptionsItemSelected: all apps"));
                createShortcut(ShortcutUtils.FolderType.ALL_APPS);
                break;
            case R.id.FS_up_toolbar_action_create_all_games_shortcut:
                app.trackPageView("/TagsManagement.AllGames");
                Log.d(LogTags.TAG, String.format("FragTagsManagement.onOptionsItemSelected: all games"));
                createShortcut(ShortcutUtils.FolderType.ALL_GAMES);
                break;
            case R.id.FS_up_toolbar_action_create_favourites_shortcut:
                app.trackPageView("/TagsManagement.Favourites");
                Log.d(LogTags.TAG, String.format("FragTagsManagement.onOptionsItemSelected: favourites"));
                createShortcut(ShortcutUtils.FolderType.FAVOURITES);
                break;
            case R.id.FS_up_toolbar_action_create_lastused_shortcut:
                app.trackPageView("/TagsManagement.LastUsed");
                Log.d(LogTags.TAG, String.format("FragTagsManagement.onOptionsItemSelected: lastused"));
                createShortcut(ShortcutUtils.FolderType.LAST_USED);
                break;
            case R.id.FS_up_toolbar_action_create_mostused_shortcut:
                app.trackPageView("/TagsManagement.MostUsed");
                Log.d(LogTags.TAG, String.format("FragTagsManagement.onOptionsItemSelected: mostused"));
                createShortcut(ShortcutUtils.FolderType.MOST_USED);
                break;
            // The top-menu and multi-select overflow export ids run the same export; exportTags
            // chooses between checked and all tags based on multiSelectActive.
            case R.id.FS_up_toolbar_action_export_tags:
                exportTags();
                break;
            case R.id.FS_tag_cab_action_more_export_tags:
                exportTags();
                break;
            default:
                return false;
        }
        return true;
    }


    /**
     * The adapter is reloaded only once the grid and the adapter exist, so a broadcast that
     * arrives earlier does nothing here. The options menu is invalidated whenever the activity is
     * attached, so onPrepareOptionsMenu sees the current flags.
     */
    public void refreshTagList() {
        Log.d(LogTags.TAG, "refreshTagList: ");
        if (recyclerView != null && tagAdapter != null) {
            tagAdapter.reload();
            onMenuRefreshed();
        }
        if (getActivity() != null) {
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void onTagChanged(PersonalTags personalTags) {
        refreshTagList();
    }


    /**
     * The app-changed message comes through LocalBroadcastManager and the scrape notifications
     * come through the activity. The flags overload of registerReceiver exists from API 26, so
     * older versions use the two-argument form.
     */
    protected void registerReceivers() {
        LocalBroadcastManager.getInstance(app).registerReceiver(this.messageReceiver,
                new IntentFilter("MOBEE_APP_CHANGED"));
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            getActivity().registerReceiver(this.appScrapedReceiver,
                    new IntentFilter("com.dalrovo.android.justinstalled.action.NOTIFICATION_APP_SCRAPED"), Context.RECEIVER_NOT_EXPORTED);
            getActivity().registerReceiver(this.scrapeFinishedReceiver,
                    new IntentFilter("com.dalrovo.android.justinstalled.action.NOTIFICATION_SCRAPE_FINISHED"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(this.appScrapedReceiver,
                    new IntentFilter("com.dalrovo.android.justinstalled.action.NOTIFICATION_APP_SCRAPED"));
            getActivity().registerReceiver(this.scrapeFinishedReceiver,
                    new IntentFilter("com.dalrovo.android.justinstalled.action.NOTIFICATION_SCRAPE_FINISHED"));
        }
    }

    /**
     * Called after every tag reload and after the options menu is inflated. It does nothing here,
     * and being protected, a subclass can override it.
     */
    protected void onMenuRefreshed() {

    }
}
