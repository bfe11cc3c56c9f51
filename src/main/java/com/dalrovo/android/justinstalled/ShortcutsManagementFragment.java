/*
 * Screen for creating home-screen shortcuts to app categories, user folders and the app's own
 * drawer and sidebar entry points. onViewCreated routes every row click to onClick, which maps the
 * row id to a ShortcutUtils.FolderType. Rows that need usage statistics check that permission
 * first. addShortcut opens a ShortcutDialog directly for the drawer, sidebar and favorites sidebar
 * targets, with a prepared Intent and default icon. For all other types it builds a PersonalTags
 * with a default name and bitmap and passes it to showShortcutEditor. Tag rows open a
 * TagChooserHelper instead, whose selection returns through onTagSelected to the same editor. The
 * standalone and shouldBroadcast arguments from newInstance set the toolbar layout and are
 * forwarded to every dialog, along with the optional callback.
 */
package com.dalrovo.android.justinstalled;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.components.slimsidebar.services.SidebarOverlayService;
import com.dalrovo.android.justinstalled.db.DatabaseHelper;
import com.dalrovo.android.justinstalled.db.PersonalTags;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.utils.ThemeUtils;
import com.dalrovo.android.justinstalled.utils.ShortcutUtils;
import logging.LogTags;

import java.util.ArrayList;

import app.folders.ConversionListener;
import app.folders.CreateShortcutDialog;
import app.folders.PermissionHelper;
import app.folders.ShortcutDialog;
import app.folders.TagChooserHelper;
import listeners.AppDetailListener;
import navigation.BackHandler;
import app.swipe.EventDispatcher;

public class ShortcutsManagementFragment extends Fragment implements AppDetailListener, View.OnClickListener, BackHandler {

    /**
     * Arguments are read back in onCreate; putting them in the fragment's arguments Bundle keeps
     * them across fragment recreation.
     */
    public static ShortcutsManagementFragment newInstance(boolean standalone, boolean shouldBroadcast) {
        ShortcutsManagementFragment fragment = new ShortcutsManagementFragment();
        Bundle args = new Bundle();
        args.putBoolean("standalone_launch", standalone);
        args.putBoolean("shouldBroadcast", shouldBroadcast);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * True when the screen is opened on its own: the back arrow icon is used, the drawer toggle
     * acts as back and the bottom toolbar is hidden.
     */
    private boolean standalone;
    /**
     * Stays true when no arguments are given. It is passed to every dialog, and its negation sets
     * the editor's alreadyExists flag.
     */
    private boolean shouldBroadcast = true;

    protected View rootView;

    /**
     * The host activity, cast in onAttach and cleared in onDetach.
     */
    protected EventDispatcher listener;
    /**
     * Set in onActivityCreated; showFilteredTags needs it for the database query.
     */
    protected JustInstalledApplication app;
    /**
     * Each of these dialog references is replaced whenever a new dialog of its kind is opened.
     */
    protected CreateShortcutDialog tagEditor;
    protected ShortcutDialog shortcutCreator;
    protected TagChooserHelper tagChooser;

    @Override
    public boolean handleBackPressed() {
        // Returning false leaves back handling to the host.
        return false;
    }

    @Override
    public void onTagSelected(PersonalTags tag, Object extra) {
        // extra is whatever was given to the TagChooserHelper; if its string form parses as
        // "true", the editor opens in edit mode. For example, Boolean.TRUE from the filtered
        // sidebar row opens edit mode, while null from the tags row opens a new shortcut.
        if (extra != null && Boolean.parseBoolean(extra.toString())) { //edit mode
            showShortcutEditor(tag, tag.type, true);
        } else {
            showShortcutEditor(tag, tag.type, false);
        }
    }

    protected void addCategoryShortcut(ShortcutUtils.FolderType folderType) {
        addShortcut(folderType, false);
    }

    /**
     * Starts from the name "folder" and the all-apps icon, then picks a localized name and icon
     * per folder type. The three launcher types return early after opening a ShortcutDialog; every
     * other type falls through to the editor below.
     */
    protected void addShortcut(ShortcutUtils.FolderType folderType, boolean withSearch) {
        String name = "folder";
        int iconVisual = R.drawable.icon_home_all_apps;
        switch (folderType) {
            case ALL_APPS:
                // replace strips every hyphen from the category label, here and for all games.
                name = getResources().getString(R.string.dummy_category_all).replace("-", "");
                break;
            case ALL_GAMES:
                name = getResources().getString(R.string.dummy_category_all_games).replace("-", "");
                iconVisual = R.drawable.icon_home_all_games;
                break;
            case UNTAGGED:
                name = getResources().getString(R.string.without_category);
                iconVisual = R.drawable.icon_home_untagged;
                break;
            case FAVOURITES:
                name = getResources().getString(R.string.favourite_apps);
                iconVisual = R.drawable.icon_home_favourites;
                break;
            case MOST_USED:
                name = getResources().getString(R.string.most_used_apps);
                iconVisual = R.drawable.icon_home_most_used;
                break;
            case LAST_USED:
                name = getResources().getString(R.string.last_used_apps);
                iconVisual = R.drawable.icon_home_last_used;
                break;
            case LAST_USED_GAMES:
                name = getResources().getString(R.string.last_used_games);
                iconVisual = R.drawable.icon_home_last_used_games;
                break;
            case MANUAL:
                name = getResources().getString(R.string.my_folder);
                iconVisual = R.drawable.icon_folder;
                break;
            // withSearch adds the START_SEARCH extra to the intent and puts the search icon first
            // in the choice list. The default icon follows the same flag.
            case DRAWER_ICON: {
                shortcutCreator = new ShortcutDialog(this, ThemeUtils.defaultBackground, ThemeUtils.colorPrimary);
                Intent result = new Intent(getContext(), JinaMainActivity.class);
                if (withSearch) {
                    result.putExtra("START_SEARCH", true);
                }

                // The user picks from 13 icons, or 14 when withSearch is set.
                ArrayList<Integer> optionalIcons = new ArrayList<>();
                if (withSearch) {
                    optionalIcons.add(R.drawable.ic_drawer_empty_search_white);
                }
                optionalIcons.add(R.drawable.icon_home_drawer);
                optionalIcons.add(R.drawable.icon_home_drawer_dark);
                optionalIcons.add(R.drawable.icon_home_drawer_dark_circle);
                optionalIcons.add(R.drawable.icon_home_drawer_def);
                optionalIcons.add(R.drawable.jdrawer1);
                optionalIcons.add(R.drawable.jdrawer2);
                optionalIcons.add(R.drawable.jdrawer3);
                optionalIcons.add(R.drawable.jdrawer4);
                optionalIcons.add(R.drawable.jdrawer5);
                optionalIcons.add(R.drawable.jdrawer6);
                optionalIcons.add(R.drawable.jdrawer7);
                optionalIcons.add(R.drawable.jdrawer8);
                optionalIcons.add(R.drawable.jdrawer9);

                Bitmap defIcon = BitmapFactory.decodeResource(getResources(),
                        withSearch ?
                                R.drawable.ic_drawer_empty_search_white :
                                R.drawable.icon_home_drawer_def);
                shortcutCreator.createDialog(defIcon, getString(R.string.apps_finder), result, optionalIcons, shouldBroadcast, callback);
                return;
            }

            // No alternative icons are offered here (null list); withSearch switches both the
            // START_SEARCH extra and the default icon.
            case SIDEBAR_ICON: {
                shortcutCreator = new ShortcutDialog(this, ThemeUtils.defaultBackground, ThemeUtils.colorPrimary);
                Intent result = SideBarActivity.createIntent(getContext());
                if (withSearch) {
                    result.putExtra("START_SEARCH", true);
                }
                Bitmap defIcon = BitmapFactory.decodeResource(getResources(), withSearch ? R.drawable.icon_sidebar_search : R.mipmap.icon_sidebar_launcher);
                shortcutCreator.createDialog(defIcon, getString(R.string.sidebar_app_name), result, null, shouldBroadcast, callback);
                return;
            }

            // withSearch is not read in this case; the intent targets PluginsHelperActivity with a
            // fixed action.
            case FAVORITES_SIDEBAR_ICON: {
                shortcutCreator = new ShortcutDialog(this, ThemeUtils.defaultBackground, ThemeUtils.colorPrimary);
                Intent result = new Intent(getContext(), PluginsHelperActivity.class);
                result.setAction("PLG_SHOW_FAVORITES_SIDEBAR");
                Bitmap defIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_favorites_sidebar_launcher);
                shortcutCreator.createDialog(defIcon, getString(R.string.favourites_sidebar), result, null, shouldBroadcast, callback);
                return;
            }
        }
        // Reached only by the non-launcher types; the tag carries the chosen bitmap and name as
        // the editor's defaults, and the editor opens in create mode.
        PersonalTags tag = new PersonalTags();
        tag.tmpBitmap = ((BitmapDrawable)getResources().getDrawable(iconVisual)).getBitmap();
        tag.setTagName(name);
        showShortcutEditor(tag, folderType, false);
    }

    /**
     * Stays null unless setCallback is called; every dialog receives it unchanged.
     */
    private ConversionListener callback = null;

    public void setCallback(ConversionListener listener) {
        this.callback = listener;
    }

    /**
     * alreadyExists is assigned after buildDialog and is true exactly when shouldBroadcast is
     * false.
     */
    protected void showShortcutEditor(PersonalTags tag, ShortcutUtils.FolderType folderType, boolean editMode) {
        tagEditor = new CreateShortcutDialog(getContext(), ThemeUtils.defaultBackground, ThemeUtils.colorPrimary, editMode);
        tagEditor.buildDialog(tag, folderType, shouldBroadcast, callback);
        tagEditor.alreadyExists = !shouldBroadcast;
    }

    /**
     * This is the usage access dialog shown by the usage-based rows when that permission is
     * missing.
     */
    public void showPermissionDialog() {
        SettingsActions.showUsageAccessDialogForFragment(this, null, null).show();
    }

    /**
     * Uses the chooser's default dialog, unlike showFilteredTags, which supplies its own tag list.
     */
    protected void showTagsDialog(Object extra) {
        tagChooser = new TagChooserHelper(getContext(), ThemeUtils.ThemeAttributes.fromThemeUtils(), this, extra);
        tagChooser.createDefaultDialog();
    }

    /**
     * Passing true sets the nine category rows to GONE and passing false sets them to VISIBLE. The
     * four launcher rows are set VISIBLE either way.
     */
    protected void setCategoryVisibility(boolean visible) {
        rootView.findViewById(R.id.layAllApps).setVisibility(visible ? View.GONE : View.VISIBLE);
        rootView.findViewById(R.id.layAllGames).setVisibility(visible ? View.GONE : View.VISIBLE);
        rootView.findViewById(R.id.layUntaggedApps).setVisibility(visible ? View.GONE : View.VISIBLE);
        rootView.findViewById(R.id.layTags).setVisibility(visible ? View.GONE : View.VISIBLE);
        rootView.findViewById(R.id.layFavourite).setVisibility(visible ? View.GONE : View.VISIBLE);
        rootView.findViewById(R.id.layMostUsed).setVisibility(visible ? View.GONE : View.VISIBLE);
        rootView.findViewById(R.id.layLastUsed).setVisibility(visible ? View.GONE : View.VISIBLE);
        rootView.findViewById(R.id.layLastUsedGames).setVisibility(visible ? View.GONE : View.VISIBLE);
        rootView.findViewById(R.id.layGenericFolder).setVisibility(visible ? View.GONE : View.VISIBLE);

        rootView.findViewById(R.id.layDrawerIcon).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.laySidebar).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.laySidebarFiltered).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.layFavoritesSidebar).setVisibility(View.VISIBLE);

    }

    /**
     * Loads every tag with its count from the database through app, so it relies on
     * onActivityCreated having run; PrefsManager.showCategoryCount is forwarded as a flag.
     */
    protected void showFilteredTags(Object extra) {
        tagChooser = new TagChooserHelper(getContext(), ThemeUtils.ThemeAttributes.fromThemeUtils(), this, extra);
        tagChooser.createDialog(DatabaseHelper.getAllTagsAndCount(app, true, PrefsManager.showCategoryCount));
    }

    @Override
    public void refresh() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        app = (JustInstalledApplication) getActivity().getApplication();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return with request code 10, the sidebar overlay is restored; if usage stats access
        // is still missing, a short toast says so.
        if (requestCode == 10) {
            SidebarOverlayService.restoreAfterPermissionsWithToast();
            if (!PermissionHelper.hasUsageStatsPermission(getContext())) {
                Toast.makeText(getContext(), R.string.permission_access_stats_denied_msg, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host must implement EventDispatcher; otherwise attaching fails with a
            // ClassCastException whose message names the host.
            listener = (EventDispatcher) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks on ids without a case are ignored.
        switch (v.getId()) {
            case R.id.layAllApps:
                addCategoryShortcut(ShortcutUtils.FolderType.ALL_APPS);
                break;
            case R.id.layAllGames:
                addCategoryShortcut(ShortcutUtils.FolderType.ALL_GAMES);
                break;
            case R.id.layUntaggedApps:
                addCategoryShortcut(ShortcutUtils.FolderType.UNTAGGED);
                break;
            case R.id.layFavourite:
                addCategoryShortcut(ShortcutUtils.FolderType.FAVOURITES);
                break;
            case R.id.layMostUsed:
                // Most used, last used and last used games all need usage stats access; without
                // it, the usage dialog is shown and no shortcut is made.
                if (!PermissionHelper.hasUsageStatsPermission(getContext())) {
                    showPermissionDialog();
                } else {
                    addCategoryShortcut(ShortcutUtils.FolderType.MOST_USED);
                }
                break;
            case R.id.layLastUsed:
                if (!PermissionHelper.hasUsageStatsPermission(getContext())) {
                    showPermissionDialog();
                } else {
                    addCategoryShortcut(ShortcutUtils.FolderType.LAST_USED);
                }
                break;
            case R.id.layLastUsedGames:
                if (!PermissionHelper.hasUsageStatsPermission(getContext())) {
                    showPermissionDialog();
                } else {
                    addCategoryShortcut(ShortcutUtils.FolderType.LAST_USED_GAMES);
                }
                break;

            case R.id.layTags:
                showFilteredTags(null);
                break;

            // The search variants call addShortcut with withSearch set to true; the plain rows go
            // through addCategoryShortcut, which passes false.
            case R.id.layDrawerIconSearch:
                addShortcut(ShortcutUtils.FolderType.DRAWER_ICON, true);
                break;
            case R.id.layDrawerIcon:
                addCategoryShortcut(ShortcutUtils.FolderType.DRAWER_ICON);
                break;

            case R.id.laySidebarSearch:
                addShortcut(ShortcutUtils.FolderType.SIDEBAR_ICON, true);
                break;

            case R.id.laySidebar:
                addCategoryShortcut(ShortcutUtils.FolderType.SIDEBAR_ICON);
                break;

            case R.id.layFavoritesSidebar:
                addCategoryShortcut(ShortcutUtils.FolderType.FAVORITES_SIDEBAR_ICON);
                break;

            // Boolean.TRUE is forwarded as the extra, so the chosen tag opens in edit mode in
            // onTagSelected.
            case R.id.laySidebarFiltered:
                showFilteredTags(Boolean.TRUE);
                break;

            case R.id.layGenericFolder:
                addCategoryShortcut(ShortcutUtils.FolderType.MANUAL);
                break;
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // The instance is kept across configuration changes, so fields such as the dialog
        // references outlive recreation of the activity.
        setRetainInstance(true);

        // Without arguments the defaults stand: standalone is false and shouldBroadcast is true.
        if (getArguments() != null) {
            standalone = getArguments().getBoolean("standalone_launch", false);
            shouldBroadcast = getArguments().getBoolean("shouldBroadcast", true);
        }
        Log.d(LogTags.TAG, String.format("FragJinaShortcutsManagement.onCreate: "));
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fs_fragment_jina_shortcuts_management, container, false);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The page view is tracked only once onActivityCreated has set app.
        if (app != null)
            JustInstalledApplication.trackPageView("/MasterSiManagementFragmentShown");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rootView = view;



        // For a JinaMainActivity host only, the up indicator is a back arrow when standalone and a
        // menu icon otherwise.
        if (getActivity() instanceof JinaMainActivity) {
            ((JinaMainActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(
                    standalone ? R.drawable.icon_toolbar_back : R.drawable.icon_nav_menu);
        }



        if (standalone && getActivity() instanceof JinaMainActivity) {
            ((JinaMainActivity) getActivity()).setupDrawerToggleBack();
        }

        if (standalone) {
            rootView.findViewById(R.id.bottomToolbar).setVisibility(View.GONE);
        }

        // Every row uses this fragment as its click listener, and onClick routes by view id.
        rootView.findViewById(R.id.layAllApps).setOnClickListener(this);
        rootView.findViewById(R.id.layAllGames).setOnClickListener(this);
        rootView.findViewById(R.id.layUntaggedApps).setOnClickListener(this);
        rootView.findViewById(R.id.layTags).setOnClickListener(this);
        rootView.findViewById(R.id.layFavourite).setOnClickListener(this);
        rootView.findViewById(R.id.layMostUsed).setOnClickListener(this);
        rootView.findViewById(R.id.layLastUsed).setOnClickListener(this);
        rootView.findViewById(R.id.layLastUsedGames).setOnClickListener(this);
        rootView.findViewById(R.id.layDrawerIcon).setOnClickListener(this);
        rootView.findViewById(R.id.layDrawerIconSearch).setOnClickListener(this);
        rootView.findViewById(R.id.laySidebar).setOnClickListener(this);
        rootView.findViewById(R.id.laySidebarSearch).setOnClickListener(this);
        rootView.findViewById(R.id.laySidebarFiltered).setOnClickListener(this);
        rootView.findViewById(R.id.layGenericFolder).setOnClickListener(this);
        rootView.findViewById(R.id.layFavoritesSidebar).setOnClickListener(this);
    }
}
