/*
 * Shows a folder browser whose view, menus, back handling and folder state all live in a
 * FolderDelegate, which onCreate builds from the arguments that newInstance packs. The fragment
 * forwards lifecycle, menu and activity-result calls to that delegate. Once the activity exists it
 * attaches the delegate to the host, takes the add button and both toolbars from it, and applies
 * the saved toolbar visibility. Swipe overlays on the top and bottom edges show or hide the
 * toolbars or open the drawer, and pass other touches on to the popup container. On first use, a
 * welcome dialog can convert every personal tag into a live folder on a background task and then
 * refresh the folder.
 */
package com.dalrovo.android.justinstalled;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.LightingColorFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.db.DatabaseHelper;
import com.dalrovo.android.justinstalled.db.Folders;
import com.dalrovo.android.justinstalled.db.PersonalTags;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.utils.AppSettings;
import com.dalrovo.android.justinstalled.utils.ThemeUtils;
import com.dalrovo.android.justinstalled.utils.UsageCounter;
import com.dalrovo.android.justinstalled.views.SwipeableOverlayView;

import java.util.List;

import logging.LogTags;

public class FoldersFragment extends Fragment implements listeners.AppDetailListener {

    /**
     * Read from the arguments in onCreate and may be null; when null, the welcome dialog keeps its
     * default button colour and background.
     */
    protected ThemeUtils.ThemeAttributes  themeAttributes;
    /**
     * Assigned in onCreate only when arguments are present, yet onCreate and most callbacks
     * dereference it, so the fragment must be created through newInstance.
     */
    public FolderDelegate presenter;

    /**
     * The host activity cast to EventDispatcher in onActivityCreated.
     */
    private app.swipe.EventDispatcher listener;
    /**
     * From the STANDALONE argument; it picks the back-arrow or menu home icon and is passed to the
     * delegate when it attaches.
     */
    private boolean standalone = false;

    private FloatingActionButton fab;
    /**
     * Both toolbars are copied from the delegate in onActivityCreated; hideToolbars and
     * showToolbars dereference them without checks, so they rely on that assignment having
     * happened.
     */
    private Toolbar toolbar;
    private Toolbar bottomToolbar;

    /**
     * Static reference to the most recently created fragment, set in onCreate.
     */
    private static FoldersFragment instance;

    /**
     * Loads every tag (the false flag is passed through unchanged) and converts each one in turn;
     * an exception stops the loop, so tags after the failing one stay unconverted, and it is
     * logged and reported with a toast.
     */
    private void convertAllTagsToLiveFolders() {
        try {
            List<PersonalTags> taEntities = DatabaseHelper.getAllTagsAndCount(getContext(), false);
            for (PersonalTags ta : taEntities) {
                DatabaseHelper.convertTagToLiveFolder(getContext(), ta, null);
            }
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in convertAllTagsToLiveFolders", e);
            // Runs on the background task's thread, which has no looper for a toast.
            Context context = getContext();
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, R.string.generic_error, Toast.LENGTH_SHORT).show());
        }
    }

    /**
     * folderId is unboxed by putInt, so it must not be null; onCreate reads these three keys back.
     */
    public static FoldersFragment newInstance(boolean standalone, Integer folderId, ThemeUtils.ThemeAttributes themeAttributes) {
        Log.d(LogTags.TAG, String.format("FragFolders.newInstance: %d", folderId));
        FoldersFragment fragment = new FoldersFragment();
        Bundle args = new Bundle();
        args.putBoolean("STANDALONE", standalone);
        args.putInt("FOLDER_ID", folderId);
        args.putParcelable("THEME_ATTRS", themeAttributes);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The OK handler only dismisses when the box is unchecked. When it is checked, it saves the
     * always-create preference, converts the tags off the UI thread, then asks for a folder
     * refresh and refreshes the delegate on the main thread.
     */
    private void showWelcomeFoldersMsg() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View v = inflater.inflate(R.layout.dialog_welcome_folders, null);
        TextView msg = (TextView) v.findViewById(R.id.msg);
        msg.setText(R.string.folders_welcome_hint);

        AppCompatCheckBox checkBox = (AppCompatCheckBox)v.findViewById(R.id.chkConvertTags);
        checkBox.setText(R.string.convert_existing_tags_to_live_folders);

        AlertDialog  dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.folders)
                .setIcon(R.drawable.ic_lightbulb_outline_white_36dp)
                .setView(v)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, int i) {
                        if (!checkBox.isChecked()) {
                            dialogInterface.dismiss();
                        } else {
                            msg.setText(R.string.please_wait);

                            // The database conversion runs here so that it stays off the UI
                            // thread.
                            new AsyncTask() {
                                @Override
                                protected Object doInBackground(Object[] params) {
                                    // getContext returns null once the fragment is detached; in
                                    // that case nothing is saved or converted.
                                    if (getContext() != null) {
                                        PrefsManager.savePref(FoldersFragment.this.getContext(), "always_create_live_folders", true);
                                        // Setting the static flag as well as the stored preference
                                        // makes the current session behave as if the preference
                                        // had been reloaded.
                                        PrefsManager.alwaysCreateLiveFolders = true;
                                        convertAllTagsToLiveFolders();
                                    }
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Object o) {
                                    if (getContext() != null) {
                                        AppSettings.notifyShouldRefreshFolders(getContext());
                                    }
                                    if (presenter != null)
                                        presenter.refreshFolder();
                                    if (dialogInterface != null)
                                        dialogInterface.dismiss();
                                }
                            }.execute();
                        }
                    }
                }).create();

        // The dialog must be shown first, because an AlertDialog has no buttons to return from
        // getButton and no laid-out window until then.
        dialog.show();

        if (themeAttributes != null)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setTextColor(themeAttributes.textColorPrimary);

        try {
            // LightingColorFilter multiplies by 0 in every RGB channel (0xFF000000), which erases
            // the original colour; the add term then makes each pixel exactly
            // defaultBackgroundSolid. Any exception is only logged.
            if (themeAttributes != null && themeAttributes.darkTheme)
                dialog.getWindow().getDecorView().getBackground()
                    .setColorFilter(new LightingColorFilter(0xFF000000, themeAttributes.defaultBackgroundSolid));
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in showWelcomeFoldersMsg", e);
        }
    }

    @Override
    public boolean  handleBackPressed() {
        // Assumes the delegate exists; the result says whether the back press was consumed.
        return presenter.handleBackPress();
    }

    public Folders getCurrentFolder() {
        return presenter.getFolder();
    }

    public int getCurrentFolderId() {
        // Returns -1 when there is no delegate or it has no folder.
        if (presenter == null || presenter.getFolder()==null)
            return -1;

        return presenter.getFolder().getId();
    }

    /**
     * atStartup true means this is only restoring state, so the saved mode is left alone; a user
     * swipe stores false.
     */
    protected void hideToolbars(boolean atStartup) {
        bottomToolbar.setVisibility(View.GONE);
        toolbar.setVisibility(View.GONE);
        if (!atStartup)
            PrefsManager.savePref(getContext(), "LAST_MODE_BOTTOM_TB_DRAWER", false);
    }

    protected void updateToolbarVisibility() {
        // The toolbars are visible only when the hide-toolbars setting is off and the last saved
        // mode was visible (default true). Both branches pass true, so nothing is written back.
        if (!PrefsManager.foldersHideToolbars &&
                (Boolean) PrefsManager.getDefaultPref(getContext(), "LAST_MODE_BOTTOM_TB_DRAWER", true) ) {
            showToolbars(true);
        } else {
            hideToolbars(true);
        }
    }

    protected void showToolbars(boolean atStartup) {
        // When foldersHideToolbars is on the toolbars stay hidden, but a user swipe still stores
        // true as the last mode.
        if (!PrefsManager.foldersHideToolbars) {
            bottomToolbar.setVisibility(View.VISIBLE);
            toolbar.setVisibility(View.VISIBLE);
        }

        if (!atStartup)
            PrefsManager.savePref(getContext(), "LAST_MODE_BOTTOM_TB_DRAWER", true);
    }



    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(LogTags.TAG, String.format("FragFolders.setActivity: "));
        super.onActivityCreated(savedInstanceState);
        // Only JinaMainActivity supplies a drawer toggle; any other host gets null. A host that is
        // not a JinaBaseActivity throws ClassCastException.
        if (getActivity() instanceof JinaMainActivity) {
            presenter.attachHostWithOptions((JinaBaseActivity) getActivity(),
                    ((JinaMainActivity) getActivity()).drawerToggle, standalone);
        } else {
            presenter.attachHostWithOptions((JinaBaseActivity)getActivity(), null, standalone);
        }

        try {
            // A host that does not implement EventDispatcher triggers a rethrow that names the
            // host in the message.
            listener = (app.swipe.EventDispatcher) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " must implement OnFragmentInteractionListener");
        }

        // The toolbars are taken only when the delegate exposes an add button; otherwise they stay
        // null.
        if (presenter != null && presenter.getAddFab()!=null) {
            fab = presenter.getAddFab();
            fab.setAlpha(0.7f);

            toolbar = presenter.getTopToolbar();
            bottomToolbar = presenter.getToolbar();
        }

        // This must run after the toolbar fields are assigned, since it sets their visibility
        // directly.
        updateToolbarVisibility();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 10 is also the default request code of the usage-access dialog in SettingsActions. The
        // folder is refreshed, and any pending app-detail view is reopened once and then cleared.
        if (requestCode == 10) {
            presenter.refreshFolder();
            if (presenter.detailApp!=null) {
                presenter.showAppDetails(presenter.detailApp);
                presenter.detailApp = null;
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(LogTags.TAG, String.format("FragFolders.onCreate: "));
        super.onCreate(savedInstanceState);

        // The fragment instance is retained across configuration changes, so the delegate built
        // below outlives them.
        setRetainInstance(true);
        instance = this;

        if (getArguments() != null) {
            standalone = getArguments().getBoolean("STANDALONE", false);
            // A missing FOLDER_ID falls back to 0.
            Integer folderId = getArguments().getInt("FOLDER_ID", 0);

            themeAttributes = getArguments().getParcelable("THEME_ATTRS");

            FolderDelegate fd;
            // The folder preset is passed only when useFolderPreset is on; otherwise the delegate
            // receives null.
            fd = new FolderDelegate(new ContextWrapper(getContext()), folderId,false,
                    themeAttributes,
                    (PrefsManager.useFolderPreset ? PrefsManager.folderPreset : null));
            presenter = fd;
        }
        presenter.title = getString(R.string.jina_folders);

        // Without this call, the options-menu callbacks below would not be invoked.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu( Menu menu, MenuInflater inflater )
    {
        presenter.createTopMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(LogTags.TAG, String.format("FragFolders.onCreateView: "));
        return presenter.onCreateView(inflater, container);
    }

    @Override
    public void onDestroy() {
        Log.d(LogTags.TAG, String.format("FragFolders.onDestroy: "));
        super.onDestroy();
        // Delegate resources are released after the framework teardown.
        presenter.releaseResources();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (presenter != null) {
            // Menu item ids are routed to the delegate; with no delegate, the item is reported as
            // unhandled.
            return presenter.onToolbarItemClicked(item.getItemId());
        }

        return false;
    }

    @Override
    public void onPause() {
        Log.d(LogTags.TAG, String.format("FragFolders.onPause: "));
        super.onPause();
        presenter.pauseFolder();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The delegate may disable the add-apps entry each time the menu is prepared.
        presenter.disableAddAppsIfRestricted(menu);
    }

    @Override
    public void onResume() {
        Log.d(LogTags.TAG, String.format("FragFolders.onResume: "));
        super.onResume();
        // On every resume, the delegate's toolbar state and the stored visibility mode are applied
        // again, in that order.
        presenter.updateToolbarState();
        updateToolbarVisibility();

        // The page view is tracked only when the delegate's app field is set.
        if (presenter.app != null)
            JustInstalledApplication.trackPageView("/FoldersFragmentShown");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((AppCompatActivity) getActivity()).getSupportActionBar()
                .setHomeAsUpIndicator(standalone ? R.drawable.icon_toolbar_back : R.drawable.icon_nav_menu);

        // In standalone mode on the main activity, the drawer toggle is switched to back
        // behaviour, matching the back icon set above.
        if (standalone && getActivity() instanceof JinaMainActivity) {
            ((JinaMainActivity) getActivity()).setupDrawerToggleBack();
        }

        // The count starts below 1 only before the first display; incrementing it afterwards keeps
        // the welcome dialog from showing again.
        if (UsageCounter.countUsage(getContext(), "JINA_NEW_FOLDERS", false) < 1) {
            showWelcomeFoldersMsg();
            UsageCounter.incrementUsage(getContext(), "JINA_NEW_FOLDERS");
        }

        final View popupContainer = view.findViewById(R.id.popupContainer);
        // Swipes on the top edge show or hide the toolbars
        SwipeableOverlayView swipeTop = view.findViewById(R.id.swipeTopF);
        // Touches that are not a recognised swipe are forwarded to the popup container. For a
        // handled swipe, only the final ACTION_UP is forwarded, with the true flag. Returning true
        // always keeps the event stream on this overlay.
        swipeTop.setOnSwipeTouchListener(new app.swipe.SwipeTouchListener(view.getContext(), true) {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean handled = super.onTouch(v, event);
                if (!handled) {
                    forward(event, popupContainer);
                } else {
                    if (event.getActionMasked() == MotionEvent.ACTION_UP)
                        forwardTouch(event, popupContainer, true);
                }

                return true;
            }

            @Override
            public boolean onSwipeUp() {
                // Swiping up on the top edge hides both toolbars and saves that mode.
                hideToolbars(false);
                return true;
            }

            @Override
            public boolean onSwipeDown() {
                // With drawer fling enabled and the toolbars hidden, swiping down opens the
                // drawer, which only works on JinaMainActivity and does nothing elsewhere;
                // otherwise it shows the toolbars.
                if (PrefsManager.enableDrawerFling && !toolbar.isShown()) {
                    if (getActivity() instanceof JinaMainActivity)
                        ((JinaMainActivity)getActivity()).openDrawer();
                } else {
                    showToolbars(false);
                }

                return true;
            }
        });

        // Swipes on the bottom edge show or hide the toolbars
        SwipeableOverlayView swipeBottom = view.findViewById(R.id.swipeBottomF);
        // Mirrors the top edge with the directions swapped: swiping up shows the toolbars, and
        // swiping down opens the drawer or hides them.
        swipeBottom.setOnSwipeTouchListener(new app.swipe.SwipeTouchListener(view.getContext(), true) {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean handled = super.onTouch(v, event);
                if (!handled) {
                    forward(event, popupContainer);
                } else {
                    if (event.getActionMasked() == MotionEvent.ACTION_UP)
                        forwardTouch(event, popupContainer, true);
                }

                return true;
            }

            @Override
            public boolean onSwipeUp() {
                showToolbars(false);
                return true;
            }

            @Override
            public boolean onSwipeDown() {
                // The drawer opens only while the bottom toolbar is hidden and fling is enabled;
                // otherwise the toolbars are hidden.
                if (PrefsManager.enableDrawerFling && !bottomToolbar.isShown()) {
                    if (getActivity() instanceof JinaMainActivity)
                        ((JinaMainActivity)getActivity()).openDrawer();
                } else {
                    hideToolbars(false);
                }

                return true;
            }
        });

    }

}
