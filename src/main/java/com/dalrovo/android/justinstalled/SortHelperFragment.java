/*
 * Shows a screen for reordering, by hand, the live folder of type ALL found under the root folder;
 * almost every lifecycle, menu and back-press event is handed to one FolderDelegate. newInstance
 * packs the theme and sidebar flag into arguments, onCreate reads them and builds the delegate,
 * and onActivityCreated then attaches it to the host activity. Every later callback (view
 * creation, menu, resume, pause, destroy) forwards to that same delegate. The host must be a
 * JinaMainActivity that also implements EventDispatcher, since it is cast to both.
 */
package com.dalrovo.android.justinstalled;

import android.content.ContextWrapper;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.db.DatabaseHelper;
import com.dalrovo.android.justinstalled.db.Folders;
import com.dalrovo.android.justinstalled.utils.ThemeUtils;
import logging.LogTags;
import listeners.AppDetailListener;
import app.swipe.EventDispatcher;

public class SortHelperFragment extends Fragment implements AppDetailListener {
    /**
     * Set to the most recently created instance in onCreate.
     */
    private static SortHelperFragment sInstance;
    private EventDispatcher listener;
    public FolderDelegate sortHelper;
    protected boolean fromSidebar = false;
    protected ThemeUtils.ThemeAttributes themeAttributes;
    private Folders folder;

    private void refreshSorting() {
        this.sortHelper.sortManually();
    }

    /**
     * Stores the theme attributes and the sidebar flag in the arguments bundle, so they survive
     * re-creation; onCreate reads them back under the same keys.
     */
    public static SortHelperFragment newInstance(ThemeUtils.ThemeAttributes attrs, boolean fromSidebar) {
        Log.d(LogTags.TAG, String.format("FragSortHelper.newInstance:"));
        SortHelperFragment fragment = new SortHelperFragment();
        Bundle args = new Bundle();
        args.putParcelable("THEME_ATTRS", attrs);
        args.putBoolean("FROM_SIDEBAR", fromSidebar);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public boolean handleBackPressed() {
        return this.sortHelper.handleBackPress();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(LogTags.TAG, String.format("FragSortHelper.setActivity: "));
        super.onActivityCreated(savedInstanceState);
        // Runs here rather than in onCreate because the delegate needs the activity both as its
        // JinaBaseActivity host and for the drawer toggle held by JinaMainActivity.
        this.sortHelper.attachHostWithOptions((JinaBaseActivity) getActivity(), ((JinaMainActivity) getActivity()).drawerToggle, true);
        try {
            // Re-thrown with the activity's name, so a host that does not implement
            // EventDispatcher fails with a readable message.
            this.listener = (EventDispatcher) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(LogTags.TAG, String.format("FragSortHelper.onCreate: "));
        super.onCreate(savedInstanceState);
        // The retained instance keeps its delegate and folder across configuration changes instead
        // of rebuilding them.
        setRetainInstance(true);
        sInstance = this;
        if (getArguments() != null) {
            this.themeAttributes = (ThemeUtils.ThemeAttributes) getArguments().getParcelable("THEME_ATTRS");
            this.fromSidebar = getArguments().getBoolean("FROM_SIDEBAR", false);
            // The id of this folder, looked up with the root folder's id, decides which items the
            // delegate loads and sorts.
            this.folder = DatabaseHelper.findLiveFolderRte(getActivity(), Folders.FOLDER_TYPE.ALL, true, Folders.getRoot(getActivity()).getId(), true);
            this.sortHelper = new FolderDelegate(new ContextWrapper(getContext()), this.folder.getId().intValue(), false, true, this.fromSidebar, this.themeAttributes, null);
        }
        // Runs after the argument block, so it relies on the delegate built above.
        this.sortHelper.title=getString(R.string.sort_items);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        this.sortHelper.createTopMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(LogTags.TAG, String.format("FragSortHelper.onCreateView: "));
        return this.sortHelper.onCreateView(inflater, container);
    }

    @Override
    public void onDestroy() {
        Log.d(LogTags.TAG, String.format("FragSortHelper.onDestroy: "));
        super.onDestroy();
        // The delegate's resources are freed only after the framework's own teardown.
        this.sortHelper.releaseResources();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return this.sortHelper.onToolbarItemClicked(item.getItemId());
    }

    @Override
    public void onPause() {
        Log.d(LogTags.TAG, String.format("FragSortHelper.onPause: "));
        super.onPause();
        // Pausing the delegate lets it stop folder work while the screen is hidden.
        this.sortHelper.pauseFolder();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The delegate may disable menu entries on every menu refresh, not just when the menu is
        // first created.
        this.sortHelper.disableAddAppsIfRestricted(menu);
    }

    @Override
    public void onResume() {
        Log.d(LogTags.TAG, String.format("FragSortHelper.onResume: "));
        super.onResume();
        this.sortHelper.updateToolbarState();
        // Posting to the recycler view's queue defers the manual sort until messages already
        // queued there have run, instead of doing it inside onResume.
        this.sortHelper.recyclerView.post(() -> refreshSorting());
        // The page view is tracked only when the delegate holds an application reference.
        if (this.sortHelper.app != null) {
            JustInstalledApplication.trackPageView("/FragSortHelperShown");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Replaces the toolbar's home indicator with a back arrow and switches the drawer toggle
        // to back behaviour.
        super.onViewCreated(view, savedInstanceState);
        ((JinaMainActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.icon_toolbar_back);
        ((JinaMainActivity) getActivity()).setupDrawerToggleBack();
    }
}
