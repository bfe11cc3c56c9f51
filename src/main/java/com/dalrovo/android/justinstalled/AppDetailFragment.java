/*
 * Shows one installed app's record in a detail screen and lets the user edit it, either docked
 * under an action mode or as a full-frame popup dialog. A record loaded from the database by id
 * drives every view through refreshViews. An edit changes that record, then saveAndRefresh writes
 * it back, reloads it and tells the rest of the app. Six tab pages are views already inflated in
 * the layout that a ViewPager only reattaches; selecting a tab lazily loads Play Store data or
 * entry points, or hides the keyboard. Receivers registered in onResume and removed in onPause
 * keep the screen in step with uninstalls, app changes and category scrapes, and closing fans out
 * through requestClose, closeActionMode and releaseHosts.
 */
package com.dalrovo.android.justinstalled;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.db.DatabaseHelper;
import com.dalrovo.android.justinstalled.db.InstalledAppInfo;
import com.dalrovo.android.justinstalled.db.PersonalTags;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.services.MarketScraperIntentService;
import com.dalrovo.android.justinstalled.utils.AppFileUtils;
import com.dalrovo.android.justinstalled.utils.ExportStorage;
import com.dalrovo.android.justinstalled.utils.AppListManager;
import com.dalrovo.android.justinstalled.utils.AppUtils;
import com.dalrovo.android.justinstalled.utils.AppSettings;
import com.dalrovo.android.justinstalled.utils.ApkBackupUtils;
import com.dalrovo.android.justinstalled.utils.AppDbUtils;
import com.dalrovo.android.justinstalled.utils.ColorUtils;
import com.dalrovo.android.justinstalled.utils.DialogUtils;
import com.dalrovo.android.justinstalled.utils.ProCheck;
import com.dalrovo.android.justinstalled.utils.ShortcutUtils;
import com.dalrovo.android.justinstalled.utils.ThemeUtils;
import com.dalrovo.android.justinstalled.utils.UsageCounter;
import com.squareup.picasso.Picasso;

import app.adapters.ActivitiesAdapter;
import app.adapters.TagGridAdapter;
import app.databinding.PlayStoreBinding;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import listeners.AppDetailListener;
import navigation.BackHandler;
import app.swipe.EventDispatcher;
import app.folders.ApkManagerUtils;
import app.folders.ChangelogHelper;
import app.folders.DefaultEditCallbacks;
import app.folders.PermissionHelper;
import app.folders.TagChooserHelper;
import callbacks.PackageStatsListener;
import logging.LogTags;
import app.sidebar.prefs.AppEvent2;
import app.scraper.AppDetails;
import app.scraper.AppType;
import app.scraper.MarketScraper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * The interfaces are served by handleBackPressed, onPackageStatsRead and the overridden
 * onTagSelected and refresh. The receivers below are fields so that the same instances can be
 * registered in onResume and unregistered in onPause.
 */
public class AppDetailFragment extends DialogFragment implements BackHandler, AppDetailListener, PackageStatsListener {
    /**
     * Most recently constructed instance. The constructor and newInstance set it and onDestroy
     * resets it to null, so any reader must allow for null.
     */
    public static AppDetailFragment current;
    protected View rootView;
    protected ActionMode actionMode;
    protected ViewPager pager;
    protected TabLayout tabLayout;
    protected PlayStoreBinding playStoreBinding;
    /**
     * Cached scrape result shared by the INFO and PLAYSTORE loaders. Null means not fetched yet. A
     * failed or discarded fetch stores an empty AppDetails, which later loads reuse instead of
     * scraping again until refreshViews sets this back to null.
     */
    protected AppDetails playStoreInfo;
    /**
     * The single Play Store load in flight. loadPlayStoreInfo and loadPlayStoreAbstract each
     * cancel the previous one through cancelPlayStoreTask before starting, and onPause cancels it
     * too.
     */
    protected AsyncTask currentTask;
    protected ThemeUtils.ThemeAttributes themeAttributes;
    protected InstalledAppInfo appInfo;
    protected AppListFragment parentListener;
    protected TextView installDateLabel;
    protected TextView updateDateLabel;
    protected TextView usageCountLabel;
    protected TextView priceLabel;
    protected TextView priceValue;
    protected TextView favouriteLabel;
    protected TextView hideLabel;
    protected TextView uninstallLabel;
    protected TextView showMarketLabel;
    protected TextView dummyMarketView;
    protected TextView showAppInfoLabel;
    protected TextView shareAppLabel;
    protected GridView tagsGrid;
    protected TagGridAdapter tagAdapter;
    protected JustInstalledApplication app;
    /**
     * Set by notifyAppChanged so that messageReceiver drops the next app-changed message once
     * instead of reloading; onResume clears it again.
     */
    protected boolean skipNextMessage = false;
    private EventDispatcher host;
    /**
     * When true, the back key and the apply button finish the whole hosting activity instead of
     * only closing this screen.
     */
    private boolean finishOnClose = false;
    /**
     * Kept from onCreateView so onDetach can collapse the placeholder that holds the docked
     * detail.
     */
    private ViewGroup container;
    private DetailCallback callback;
    protected ImageView marketIcon;
    private TextView changeIconLabel;
    /**
     * True only between launching the icon picker with request 301 and either its result or the
     * next onResume.
     */
    private boolean awaitingIcon = false;
    private boolean pendingReload = false;
    /**
     * Selects the popup layout, the frameless dialog style and the dialog-based close paths; when
     * false the header lives in an action mode instead.
     */
    private boolean popupMode = false;
    private boolean resumed = false;
    /**
     * Lets the back key hide the tag autocomplete field first, before anything is closed.
     */
    private boolean tagInputVisible = false;
    private boolean noteFocused = false;
    /**
     * Custom header color. When set before onCreateView, the popup layout is inflated under a
     * wrapped theme and onViewCreated runs applyThemeColors; refreshViews then stops painting the
     * category badge from the theme accent.
     */
    private Integer themeColor = null;
    /**
     * Decides how the themed popup is wrapped. A light color selects the black-text theme, while a
     * dark one also turns on the image and switch tinting in applyThemeColors.
     */
    private Integer popupThemeColor = null;
    /**
     * Open tag chooser, kept so that an icon returned for request 201 can be handed to it.
     */
    protected TagChooserHelper tagDialog = null;
    /**
     * Context the tag grid adapter is built with, so the tags use the same theme as the inflated
     * layout.
     */
    protected Context themedContext = null;
    /**
     * Null until the first selectTab call. The abstract loader also reads it to drop results that
     * arrive after the user has left INFO.
     */
    protected DetailTab currentTab = null;
    /**
     * Hides the category spinner whenever any scrape finishes. It applies the result only when the
     * broadcast flags a single-app scrape that exited successfully; a missing EXIT_CODE extra
     * counts as failure.
     */
    public BroadcastReceiver scrapeFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(LogTags.TAG, "AppDetail Got message frag: mScrapeFinishedReceiver Scrape finished");
            rootView.findViewById(R.id.progressDetailCategories).setVisibility(View.GONE);
            if (intent.getBooleanExtra("com.dalrovo.android.justinstalled.extra.PAR_APP_SCRAPED_ONE", false)) {
                boolean exitcode = intent.getBooleanExtra("EXIT_CODE", false);

                if (exitcode) {
                    applyScrapeResult(intent);
                }
            }
        }
    };
    /**
     * Passes every app-scraped broadcast to applyScrapeResult, which itself ignores scrapes of
     * other apps by comparing names.
     */
    public BroadcastReceiver appScrapedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            applyScrapeResult(intent);
        }
    };
    /**
     * Acts only when the uninstalled package equals this record's package. Depending on
     * dontTrackUninstall, the record is either deleted outright or marked uninstalled with the
     * current time, and the host is then asked to close. Any exception is logged, and in that case
     * the close request is not reached.
     */
    public BroadcastReceiver uninstalledReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("APPNAME") && appInfo != null && intent.getStringExtra("APPNAME").equals(appInfo.getPackageName())) {
                try {
                    if (PrefsManager.dontTrackUninstall) {
                        DatabaseHelper.deleteInstalledAppInfo(getContext(), appInfo, true);
                    } else {
                        appInfo.setUninstalled(true);
                        appInfo.setUninstallDate(new Date().getTime());
                    }
                    requestClose();
                } catch (Exception ex) {
                    Log.e(LogTags.TAG, "Error in onReceive", ex);
                }
            }
        }
    };
    public BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // One-shot suppression: the first message after a local change is dropped and the flag
            // cleared, so later messages from other sources are handled normally.
            if (skipNextMessage) {
                Log.d(LogTags.TAG, "AppDetail Skipped message: mMessageReceiver ");
                skipNextMessage = false;
            } else {
                String packageName = intent.getStringExtra("APPNAME");
                // Reloads by package and activity name rather than by id. If the reload returns
                // null, appInfo stays null and the views keep their old content.
                if (appInfo != null && packageName.equals(appInfo.getPackageName())) {
                    try {
                        appInfo = DatabaseHelper.getInstalledAppInfo(context, packageName, appInfo.getActivityName());
                        if (appInfo != null) {
                            refreshViews();
                        }
                    } catch (Exception ex) {
                        Log.e(LogTags.TAG, "Error in onReceive", ex);
                    }
                }
                Log.d(LogTags.TAG, "AppDetail Got message: mMessageReceiver " + packageName);
            }
        }
    };

    /**
     * Every new instance becomes current, including an instance the framework recreates without
     * going through newInstance.
     */
    public AppDetailFragment() {
        current = this;
    }

    /**
     * Hides the category progress, then copies category, game flag and price into the record only
     * when the scraped app name equals this record's name. The personal category is cleared at the
     * same time. Afterwards cloud sync is requested when sync is enabled and connected, app sync
     * is not disabled, and the use_cloud_service marker is not yet set. That call casts the host
     * to JinaBaseActivity.
     */
    private void applyScrapeResult(Intent intent) {
        rootView.findViewById(R.id.progressDetailCategories).setVisibility(View.GONE);
        String appName = intent.getStringExtra("com.dalrovo.android.justinstalled.extra.PAR_APP_NAME");
        String category = intent.getStringExtra("com.dalrovo.android.justinstalled.extra.PAR_APP_CATEGORY");
        // The boolean PAR_APP_GENDER extra picks the type: true maps to AppType.GAME and false or
        // missing to AppType.APP.
        AppType appGender = intent.getBooleanExtra("com.dalrovo.android.justinstalled.extra.PAR_APP_GENDER", false) ? AppType.GAME : AppType.APP;
        float price = intent.getFloatExtra("com.dalrovo.android.justinstalled.extra.PAR_APP_PRICE", 0.0f);
        Log.d(LogTags.TAG, "AppDetail Got message: mAppScrapedReceiver " + appName + "[" + category + "]");
        if (appName != null && appInfo != null && appName.equals(appInfo.getAppName())) {
            appInfo.setMarketCategory(category);
            appInfo.setPersonalCategory(null);
            appInfo.setIsGame(appGender == AppType.GAME);
            appInfo.setPrice(price);
            refreshViews();
        }
        if (JustInstalledApplication.syncEnabled && JustInstalledApplication.syncConnected && !PrefsManager.syncAppsDisabled
                && !UsageCounter.isUsed(getContext(), "use_cloud_service")) {
            ((JinaBaseActivity) getActivity()).syncAppInfo(appInfo.getPackageName());
        }
    }

    /**
     * Enables a view at full opacity, or disables it and dims it to 40% opacity. An id missing
     * from the current layout is logged and ignored, so callers may pass rows that not every
     * layout has.
     */
    private void setViewEnabled(int viewId, boolean enabled) {
        View v = rootView.findViewById(viewId);
        if (v == null) {
            Log.w(LogTags.TAG, String.format("FragAppDetails.enableView: null"));
            return;
        }
        v.setEnabled(enabled);
        v.setAlpha(enabled ? 1.0f : 0.4f);
    }

    /**
     * Fills the ENTRYPOINTS list with the activities that ActivitiesAdapter offers for this app. A
     * tap asks for confirmation and then launches; a long press pins a shortcut to that activity.
     * selectTab rebuilds the list on each visit to the tab.
     */
    private void setupEntryPoints() {
        final ListView list = (ListView) rootView.findViewById(R.id.lstActivities);
        list.setEmptyView(rootView.findViewById(R.id.txtEmptyEntryPoints));
        list.setAdapter(new ActivitiesAdapter(getActivity(), appInfo));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final ResolveInfo item = (ResolveInfo) list.getItemAtPosition(position);
                confirmLaunchActivity(item);
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    PackageManager pckMgr = app.getPackageManager();
                    ResolveInfo resolveInfo = (ResolveInfo) list.getItemAtPosition(position);
                    String shortcutName = (String) resolveInfo.activityInfo.loadLabel(pckMgr);
                    Drawable icon = resolveInfo.activityInfo.loadIcon(pckMgr);
                    // Uses the activity's own icon when it is a bitmap. Other drawable kinds, such
                    // as vector icons, fall back to the app's cached icon.
                    if (icon instanceof BitmapDrawable) {
                        createShortcut(shortcutName, appInfo.getPackageName(), resolveInfo.activityInfo.name, ((BitmapDrawable) icon).getBitmap(), appInfo.getAppIconPath());
                    } else {
                        createShortcut(shortcutName, appInfo.getPackageName(), resolveInfo.activityInfo.name, appInfo.getCachedAppIcon(), appInfo.getAppIconPath());
                    }
                } catch (Exception ex) {
                    Log.e(LogTags.TAG, "Error in onItemLongClick", ex);
                }
                // Returning true consumes the long press, so the item click and its launch dialog
                // do not also fire.
                return true;
            }
        });
        // The hint is checked 500 ms later and only while the hint_entrypoints marker is still
        // unset.
        if (!UsageCounter.isUsed(app, "hint_entrypoints")) {
            list.postDelayed(() -> showEntryPointsHint(list), 500);
        }
    }

    private void showEntryPointsHint(ListView list) {
        // The marker is set only when the hint was actually shown, so an app with no entry points
        // leaves the hint for a later visit.
        if (list.getAdapter().getCount() > 0) {
            Toast.makeText(app, R.string.entry_points_hint, Toast.LENGTH_LONG).show();
            UsageCounter.markUsed(app,"hint_entrypoints");
        }
    }

    /**
     * Refreshes usage stats only when the usage row is on screen and a record is loaded, and
     * consumes the long press in every case.
     */
    private boolean onUsageLongClick(View v) {
        if (v != null && v.isShown() && appInfo != null) {
            AppListManager.updateAppStats(getActivity(), appInfo);
        }
        return true;
    }

    private boolean onSubtitleLongClick(View v) {
        copyPackageName();
        return true;
    }

    /**
     * Runs 200 ms after the price dialog appears. It toggles the soft keyboard and selects the
     * whole value so that typing replaces it.
     */
    private void focusPriceField(AlertDialog dlg) {
        JustInstalledApplication.toggleKeyboard(getContext());
        ((EditText) dlg.findViewById(R.id.txtDialogUpdatePrice)).selectAll();
        ((EditText) dlg.findViewById(R.id.txtDialogUpdatePrice)).requestFocus();
    }

    /**
     * Sets the fields directly for immediate use and also stores the id, popup flag and theme in
     * the arguments. A recreated fragment, whose fields start empty, reloads from those in
     * onCreate and onActivityCreated. appInfo must not be null here, since its id is read.
     */
    public static AppDetailFragment newInstance(InstalledAppInfo appInfo, AppListFragment parent, boolean popupMode, ThemeUtils.ThemeAttributes ta) {
        AppDetailFragment fragment = new AppDetailFragment();
        current = fragment;
        fragment.appInfo = appInfo;
        fragment.popupMode = popupMode;
        fragment.setParentListener(parent);
        fragment.themeAttributes = ta;
        Bundle args = new Bundle();
        args.putInt("MAPPINFO_ID", appInfo.getId());
        args.putBoolean("POPUP_MODE", popupMode);
        // Theme attributes are optional; onCreate falls back to ThemeUtils when none were stored.
        if(ta != null) {
            args.putParcelable("THEME_ATTRS",ta);
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Popup variant with no parent list, so releaseHosts has no list to notify.
     */
    public static AppDetailFragment newPopupInstance(InstalledAppInfo mappinfo, boolean popupMode, ThemeUtils.ThemeAttributes ta) {
        AppDetailFragment fragment = newInstance(mappinfo, null, popupMode, ta);
        return fragment;
    }

    /**
     * Bound again after every tag reload because each reload installs a new adapter. A long press
     * on a tag goes to onTagLongClick. The add button opens a TagChooserHelper with this fragment
     * as listener, so a picked tag comes back through onTagSelected.
     */
    private void bindTagActions() {
        tagsGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int pos, long l) {
                onTagLongClick(pos);
                return true;
            }
        });
        rootView.findViewById(R.id.imgAddTagDetail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                JustInstalledApplication.trackPageView("/AppDetail.AddNewTag");
                tagDialog = new TagChooserHelper(getContext(), themeAttributes , AppDetailFragment.this, null);
                tagDialog.createDialog(DatabaseHelper.getAllTagsAndCount(app, false, PrefsManager.showCategoryCount));
            }
        });
    }


    private void showNotAuthorized() {
        Toast.makeText(app, R.string.not_authorized, Toast.LENGTH_SHORT).show();
    }

    /**
     * Removes a manually added tag from this app; the final false passed here is what separates
     * deleting from disabling. Both buttons reload the grid, but only OK sends the change
     * broadcast.
     */
    private void confirmDeleteTag(final int pos) {
        final PersonalTags tag = (PersonalTags) tagAdapter.getItem(pos);
        AlertDialog dlg = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.delete_tag, tag.getTagName()))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        DatabaseHelper.deletePersonalTagFromApp(getActivity(), tag, appInfo, false);
                        reloadTags();
                        notifyAppChanged();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        reloadTags();
                    }
                })
                .create();
        DialogUtils.showThemed(dlg, themeAttributes);
    }

    /**
     * Disables an automatic tag for this app by calling the same removal with true as the last
     * argument.
     */
    private void confirmDisableTag(final int pos) {
        final PersonalTags tag = (PersonalTags) tagAdapter.getItem(pos);
        AlertDialog dlg = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.disable_tag, tag.getTagName()))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        DatabaseHelper.deletePersonalTagFromApp(getActivity(), tag, appInfo, true);
                        reloadTags();
                        notifyAppChanged();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        reloadTags();
                    }
                })
                .create();
        DialogUtils.showThemed(dlg, themeAttributes);
    }

    /**
     * Turns an automatic tag back on for this app after it had been disabled.
     */
    private void confirmEnableTag(final int pos) {
        final PersonalTags tag = (PersonalTags) tagAdapter.getItem(pos);
        AlertDialog dlg = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.enable_tag, tag.getTagName()))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        DatabaseHelper.enablePersonalTagFromApp(getActivity(), tag, appInfo);
                        reloadTags();
                        notifyAppChanged();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        reloadTags();
                    }
                })
                .create();
        DialogUtils.showThemed(dlg, themeAttributes);
    }

    /**
     * Exactly one of three cases applies to any tag: automatic and disabled leads to enable,
     * automatic and enabled leads to disable, and manual leads to delete. Each long press
     * therefore opens one dialog.
     */
    private void onTagLongClick(int pos) {
        PersonalTags tag = (PersonalTags) tagAdapter.getItem(pos);
        if (tag.isAutomaticForCurrentApp() && tag.isDisabledForCurrentApp()) {
            JustInstalledApplication.trackPageView("/AppDetail.EnableTag");
            confirmEnableTag(pos);
        } else if (tag.isAutomaticForCurrentApp() && !((PersonalTags) tagAdapter.getItem(pos)).isDisabledForCurrentApp()) {
            JustInstalledApplication.trackPageView("/AppDetail.DisableTag");
            confirmDisableTag(pos);
        } else if (!tag.isAutomaticForCurrentApp()) {
            JustInstalledApplication.trackPageView("/AppDetail.DeleteTag");
            confirmDeleteTag(pos);
        }
    }

    /**
     * Alias mode of the shared rename dialog.
     */
    private void showAliasDialog(InstalledAppInfo appInfo) {
        showRenameOrAliasDialog(true);
    }

    private void showRenameDialog() {
        showRenameOrAliasDialog(false);
    }

    /**
     * One dialog serves both rename and alias. OK writes the text, saves, broadcasts, updates the
     * apps value widget and confirms with a toast; any exception on the way is logged and reported
     * with a toast.
     */
    private void showRenameOrAliasDialog(boolean bAlias) {
        if(app != null) {
          JustInstalledApplication.trackPageView("/AppDetailRenmeApp");
        }
        // Without a loaded record there is nothing to edit, so a generic error toast is shown
        // instead of the dialog.
        if(appInfo == null) {
            Toast.makeText(app, R.string.generic_error, Toast.LENGTH_SHORT).show();
            return;
        }
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(bAlias ? R.string.alias : R.string.rename_app)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        EditText txtApp = (EditText) ((AlertDialog) dialog).findViewById(R.id.txtDialogRenameApp);
                        try {
                            // An alias may be cleared to empty, but a rename with an empty field
                            // keeps the old name. The save, broadcast and widget update still run
                            // either way, so confirming an empty rename saves the unchanged
                            // record.
                            if(bAlias || txtApp.getText().length() > 0) {
                                if (bAlias) {
                                    appInfo.setAuxName(txtApp.getText().toString());
                                } else {
                                    // The manual-picked flag is raised only when the new name
                                    // differs from the current one according to AppUtils.sameText,
                                    // so confirming the same name does not set it.
                                    if (!AppUtils.sameText(appInfo.getAppName(), txtApp.getText().toString())) {
                                        appInfo.setManualPicked(true);
                                    }
                                    appInfo.setAppName(txtApp.getText().toString());
                                }
                            }
                            saveAndRefresh();
                            notifyAppChanged();
                            app.updateAppsValueWidget();
                            Toast.makeText(getContext(),R.string.action_done, Toast.LENGTH_SHORT).show();
                        } catch (Exception ex) {
                            Toast.makeText(getContext(),"Error in app rename", Toast.LENGTH_SHORT).show();
                            Log.e(LogTags.TAG, "Error in rename app", ex);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .setView(LayoutInflater.from(getActivity()).inflate(R.layout.dialog_rename_app, null))
                .create();
        DialogUtils.showThemed(dialog, themeAttributes);
        // Names are guarded twice: by the single-quote filter here and by the watcher attached
        // below.
        AppUtils.addSingleQuoteFilter((EditText) dialog.findViewById(R.id.txtDialogRenameApp));
        ((EditText)dialog.findViewById(R.id.txtDialogRenameApp)).setText(bAlias ? appInfo.getAuxName() : appInfo.getAppName());

        ((EditText)dialog.findViewById(R.id.txtDialogRenameApp)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String txt = s.toString();
                int len = txt.length();
                // apostrophes are not allowed in names
                if(len > 0 && !Pattern.matches("[^']*$", txt)) {
                    s.delete(len-1,len);
                    Toast.makeText(getContext(), getActivity().getString(R.string.character_not_allowed),Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Explains pinned shortcuts after a successful request on Android 8 and later. It appears
     * unless ignore_shortcut_warning_android8 has been stored true by the don't-show-again button;
     * OK only dismisses, so the warning returns next time.
     */
    private void showShortcutWarning() {
        boolean bShowAgain = (boolean)PrefsManager.getDefaultPref(getContext(),"ignore_shortcut_warning_android8",false);
        if(!bShowAgain) {
            AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
            b.setTitle(R.string.shortcut_warning_title);
            b.setMessage(R.string.shortcut_warning_msg);
            b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            b.setNegativeButton(R.string.dont_show_again, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    PrefsManager.savePref(getContext(),"ignore_shortcut_warning_android8",true);
                    dialogInterface.dismiss();
                }
            });
            DialogUtils.showThemed(b.create(), themeAttributes);
        }
    }

    /**
     * Edits the price. The field starts with the current price, such as "0.0" for a free app. An
     * empty field saves 0, which displays as free. Example: "2.5" saves 2.5 and displays as 2.50.
     * Text that Float.parseFloat rejects, such as "abc", throws before setPrice, so the price
     * stays as it was and an error toast appears.
     */
    private void showPriceDialog(final float price) {
        if(app != null) {
            JustInstalledApplication.trackPageView("/AppDetailUpdatePrice");
        }
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.update_app_price)
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        EditText txtPrice = (EditText) ((AlertDialog) dialog).findViewById(R.id.txtDialogUpdatePrice);
                        try {
                            if(txtPrice.getText().length() > 0) {
                                appInfo.setPrice(Float.parseFloat(txtPrice.getText().toString()));
                            } else {
                                appInfo.setPrice(0f);
                            }
                            refreshPrice();
                            saveAndRefresh();
                            notifyAppChanged();
                            app.updateAppsValueWidget();
                        } catch (Exception ex) {
                            Toast.makeText(getContext(),"Error during price update", Toast.LENGTH_SHORT).show();
                            Log.e(LogTags.TAG, "Error in save new category", ex);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .setView(LayoutInflater.from(getActivity()).inflate(R.layout.dialog_update_price, null))
                .create();
        DialogUtils.showThemed(dialog, themeAttributes);
        ((EditText)dialog.findViewById(R.id.txtDialogUpdatePrice)).setText(""+appInfo.getPrice());
        ((EditText)dialog.findViewById(R.id.txtDialogUpdatePrice)).postDelayed(() -> focusPriceField(dialog), 200);
    }


    /**
     * Docked mode only: the action mode's custom view becomes the header, which setupActionBar
     * fills. However the action mode ends, onDestroyActionMode calls requestClose, so finishing it
     * is also how the docked detail gets hidden.
     */
    private void startActionMode() {
        actionMode = ((AppCompatActivity)getActivity()).startSupportActionMode(new ActionMode.Callback() {

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu item) {
                // Nothing is added to the action mode menu and nothing is reported as changed, so
                // only the custom view shows.
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {
                requestClose();
            }

            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {
                return false;
            }

            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                View actionBarView = LayoutInflater.from(getActivity()).inflate(R.layout.fs_app_detail_action_mode_title, null);
                setupActionBar(actionBarView);
                actionMode.setCustomView(actionBarView);
                // Posted so the margins are reset once the custom view is attached and the close
                // button can be found through its root view.
                actionMode.getCustomView().post(() -> resetCloseButtonMargins(actionMode));
                return true;
            }

            // Zeroes the close button's margins. Any failure, such as a root without that id, is
            // only logged.
            private static void resetCloseButtonMargins(ActionMode actionMode) {
                try {
                    View closeButton = actionMode.getCustomView().getRootView().findViewById(R.id.action_mode_close_button);
                    ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) closeButton.getLayoutParams();
                    margin.setMargins(0, 0, 0, 0);
                } catch (Exception ex) {
                    Log.e(LogTags.TAG, "Error in onCreateActionMode", ex);
                }
            }

        });
    }

    /**
     * Cancels with interruption. When no load is running it does nothing, and an exception from
     * cancel is logged.
     */
    private void cancelPlayStoreTask() {
        try {
            if (currentTask != null) {
                currentTask.cancel(true);
            }
        } catch (Exception ex) {
            Log.e(LogTags.TAG, "Error in showTabInfo", ex);
        }
    }

    /**
     * Hides both the dropdown and the field, and clears the flag that handleBackPressed checks.
     */
    protected void hideTagInput() {
        ((AutoCompleteTextView) rootView.findViewById(R.id.autocompleteTag)).dismissDropDown();
        rootView.findViewById(R.id.autocompleteTag).setVisibility(View.GONE);
        tagInputVisible = false;
    }

    /**
     * Maps a pager position to its page view already in the layout. Positions must match DetailTab
     * declaration order because the enum is looked up by index.
     */
    protected View getTabView(int position) {
        switch(DetailTab.values()[position]) {
            case ACTIONS:
                return rootView.findViewById(R.id.gridTab_ACTIONS);
            case INFO:
                return rootView.findViewById(R.id.gridTab_INFO);
            case MORE:
                return rootView.findViewById(R.id.gridTab_MORE);
            case NOTE:
                return rootView.findViewById(R.id.gridTab_NOTE);
            case ENTRYPOINTS:
                return rootView.findViewById(R.id.gridTab_ENTRYPOINTS);
            case PLAYSTORE:
                return rootView.findViewById(R.id.gridTab_PLAYSTORE);
        }

        return null;
    }

    public void requestClose() {
        Log.d(LogTags.TAG, "FragAppDetails.hide: ");
        // Without an EventDispatcher host (see onAttach) the request goes nowhere.
        if(host != null) {
            // event 110 asks the host to hide the detail view
            host.onSelected(new AppEvent2(null, 110, null));
        }
    }

    /**
     * Called by the package size query that onResume starts, possibly from a background thread.
     * The size is written to the database right away, while the view refresh is posted to the UI
     * thread and skipped if the fragment is no longer added.
     */
    @Override
    public void onPackageStatsRead(PackageStats pStats, InstalledAppInfo result) {
        if(appInfo == null || getActivity() == null) {
            return;
        }
        DatabaseHelper.updateInstalledAppInfoSize(getContext(), appInfo, pStats);
        if(getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(isAdded())
                        saveAndRefresh();
                }
            });
        }
    }

    @Override
    public void refresh() {

    }

    /**
     * Only a QWERTY hardware keyboard counts. Other keyboard types count as none, so selectTab
     * still hides the soft keyboard for them.
     */
    protected boolean isHardwareKeyboard() {
        return getResources().getConfiguration().keyboard == Configuration.KEYBOARD_QWERTY;
    }

    /**
     * The skip flag is set before the broadcast so that messageReceiver ignores the one change
     * message that follows.
     */
    public void notifyAppChanged() {
        skipNextMessage = true;
        AppSettings.notifyAppChanged(getActivity(), appInfo);
    }

    /**
     * Tells everyone interested that the detail closed: the parent list (docked mode only), the
     * callback, and the main and sidebar activity singletons if they exist. Back handling, the
     * apply button, onDetach and onDestroy all call it, so listeners can hear this more than once.
     * An exception from any listener is logged and skips the listeners after it.
     */
    protected void releaseHosts() {
        try {
            if (parentListener != null && !popupMode) {
                parentListener.onDetailClosed();
            }

            if(callback != null) {
                callback.onDismissed();
            }

            if(JinaMainActivity.getInstance() != null) {
                JinaMainActivity.getInstance().onAppDetailClosed();
            }
            if(SideBarActivity.getInstance() != null) {
                SideBarActivity.getInstance().onAppDetailClosed();
            }

        } catch (Exception ex) {
            Log.e(LogTags.TAG, "Error in onDetach", ex);
        }
    }

    /**
     * Reloads by id after the request-10 activity returns; appInfo must be non-null here because
     * its id is read.
     */
    public void reloadAppInfo() {
        appInfo = DatabaseHelper.getInstalledAppInfo(getActivity(), appInfo.getId());
    }

    /**
     * Pairs with unregisterReceivers in onPause. App-internal events arrive through
     * LocalBroadcastManager, while scrape notifications are ordinary broadcasts registered on the
     * activity; on Android 8 and later they use the flags overload marked not exported.
     */
    protected void registerReceivers() {
        Log.d(LogTags.TAG, "FragAppDetails: register receivers");
        LocalBroadcastManager.getInstance(app).registerReceiver(uninstalledReceiver, new IntentFilter("MOBEE_APP_UNINSTALLED"));
        LocalBroadcastManager.getInstance(app).registerReceiver(messageReceiver, new IntentFilter("MOBEE_APP_CHANGED"));
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            getActivity().registerReceiver(appScrapedReceiver, new IntentFilter("com.dalrovo.android.justinstalled.action.NOTIFICATION_APP_SCRAPED"), Context.RECEIVER_NOT_EXPORTED);
            getActivity().registerReceiver(scrapeFinishedReceiver, new IntentFilter("com.dalrovo.android.justinstalled.action.NOTIFICATION_SCRAPE_FINISHED"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(appScrapedReceiver, new IntentFilter("com.dalrovo.android.justinstalled.action.NOTIFICATION_APP_SCRAPED"));
            getActivity().registerReceiver(scrapeFinishedReceiver, new IntentFilter("com.dalrovo.android.justinstalled.action.NOTIFICATION_SCRAPE_FINISHED"));
        }
    }

    /**
     * Overwrites the note file in the appnotes folder. Its name comes from the same helper that
     * names icon files, with a .txt suffix. A write failure shows a toast. Called when the note
     * loses focus and in onPause.
     */
    protected void saveNote(String newNote) {
        try {
            File note = new File(AppFileUtils.getFilesSubDir(getContext(), "appnotes"), AppFileUtils.buildIconFileName(appInfo, ".txt"));
            if (!note.exists()) {
                note.createNewFile();
            }
            FileWriter w = new FileWriter(note);
            w.write(newNote);
            w.close();

        } catch (IOException ex) {
            Toast.makeText(getContext(), R.string.unable_to_save_generic, Toast.LENGTH_SHORT).show();
            Log.e(LogTags.TAG, "Error in onFocusChange", ex);
        }
    }

    /**
     * Handles the back key; the key is always consumed.
     */
    @Override
    public boolean handleBackPressed() {
        // Order matters. Finishing the activity wins first. An open tag field is hidden next, and
        // the screen stays open. Only otherwise is the popup dialog dismissed and the action mode
        // closed, and ending the action mode requests the host close.
        if (finishOnClose && getActivity() != null) {
            getActivity().finish();
            return true;
        } else if (tagInputVisible) {
            hideTagInput();
            return true;
        } else {
            if (popupMode && getDialog() != null) {
                getDialog().dismiss();
                releaseHosts();
            }
            closeActionMode();
            return true;
        }
    }

    protected void selectTab(int position) {
        // Selecting the current tab again does nothing. No tab is current before the first
        // selection, so the first display of INFO loads the abstract.
        if (currentTab != null && currentTab.tabIndex == position) {
            return;
        }

        // values() is indexed by pager position, so each tabIndex must equal its declaration order
        // for the comparisons below to hold.
        currentTab = DetailTab.values()[position];
        View tabView = getTabView(position);
        if(tabView != null) {
            tabView.setVisibility(View.VISIBLE);
        }

        // INFO loads the short Play abstract and PLAYSTORE the full details. Both share
        // currentTask, so switching between the two cancels the other load.
        if(position == DetailTab.INFO.tabIndex) {
            JustInstalledApplication.trackPageView("/AppDetail.TabInfo");
            loadPlayStoreAbstract();
        }

        if(position == DetailTab.PLAYSTORE.tabIndex) {
            JustInstalledApplication.trackPageView("/AppDetail.TabGoogleDetails");
            loadPlayStoreInfo();
        }

        // Every tab except NOTE hides the soft keyboard, unless a QWERTY hardware keyboard is
        // attached.
        if(position == DetailTab.NOTE.tabIndex) {
            JustInstalledApplication.trackPageView("/AppDetail.TabNotes");
        } else {
            if (!isHardwareKeyboard()) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
            }
        }

        if(position == DetailTab.MORE.tabIndex) {
            JustInstalledApplication.trackPageView("/AppDetail.TabMore");
        }

        if(position == DetailTab.INFO.tabIndex) {
            JustInstalledApplication.trackPageView("/AppDetail.TabInfo");
        }

        // The entry point list is rebuilt on every visit. A failure is logged so that the tab
        // still opens.
        if(position == DetailTab.ENTRYPOINTS.tabIndex) {
            JustInstalledApplication.trackPageView("/AppDetail.TabActivitiesInfo");
            try {
                setupEntryPoints();
            } catch (Exception ex) {
                Log.e(LogTags.TAG, "Error in selectCommandTab", ex);
            }
        }

    }

    /**
     * Fills a header view: the action mode's custom view when docked, or rootView in popup mode. A
     * null record or view returns at once, which covers onAttach running before onCreateView.
     * Example: package "com.example.app" at version "1.2" gives the subtitle "com.example.app
     * v1.2". Any failure is logged without the exception.
     */
    protected void setupActionBar(View v) {
        if (appInfo == null || v == null) {
            return;
        }
        try {
            ((TextView) v.findViewById(R.id.action_bar_detail_app_title)).setText(appInfo.getAppName());
            ((TextView) v.findViewById(R.id.action_bar_detail_app_subtitle)).setText(appInfo.getPackageName() + "   v" + appInfo.getAppVersion());
            v.findViewById(R.id.action_bar_detail_app_subtitle).setOnLongClickListener(v1 -> onSubtitleLongClick(v1));
            if (appInfo.isAuthorPresent()) {
                ((TextView) v.findViewById(R.id.action_bar_detail_app_subtitle2)).setText(appInfo.getAuthor());
            } else {
                ((TextView) v.findViewById(R.id.action_bar_detail_app_subtitle2)).setVisibility(View.GONE);
            }

            ((ImageView) v.findViewById(R.id.action_bar_detail_app_icon)).setImageBitmap(JustInstalledApplication.getCachedAppIcon(appInfo, true));
            // The cached bitmap set just above shows at once, then Picasso replaces it from the
            // icon file with no fade and no placeholder.
            Picasso.with(getActivity()).load("file:///" + appInfo.getAppIconPath()).fit().noFade().noPlaceholder().into((ImageView) v.findViewById(R.id.action_bar_detail_app_icon));

            v.findViewById(R.id.action_bar_detail_app_icon).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        AppSettings.launchApp(getActivity(), appInfo);
                    } catch (Exception ex) {
                        Log.e(LogTags.TAG, "Error in onLongClick", ex);
                    }
                }
            });

            // Apps the system reports as disabled get a light grey overlay at 70% alpha and a
            // half-transparent title. The else branch clears both, because the same header view is
            // refilled on every refresh.
            if (!appInfo.isSystemEnabledRT(getContext())) {
                ((ImageView) v.findViewById(R.id.action_bar_detail_app_icon)).setColorFilter(AppDbUtils.withAlpha(Color.LTGRAY, 0.7f), PorterDuff.Mode.SRC_ATOP);
                ((TextView) v.findViewById(R.id.action_bar_detail_app_title)).setAlpha(0.5f);
            } else {
                ((ImageView) v.findViewById(R.id.action_bar_detail_app_icon)).setColorFilter(null);
                ((TextView) v.findViewById(R.id.action_bar_detail_app_title)).setAlpha(1.0f);
            }

            v.findViewById(R.id.action_bar_detail_app_title).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // In debug builds a long press on the title rescans the package; otherwise it
                    // copies the package name, as the subtitle does.
                    if (AppSettings.DEBUG) {
                        try {
                            AppListManager.refreshSinglePackage(app, appInfo.getPackageName(), null);
                            Toast.makeText(getContext(), R.string.action_done, Toast.LENGTH_SHORT).show();
                        } catch (Exception ex) {
                            Log.e(LogTags.TAG, "Error in onLongClick", ex);
                        }
                    } else {
                        copyPackageName();
                    }
                    return true;
                }
            });

        } catch (Exception ex) {
            Log.e(LogTags.TAG, "Error in onPrepareActionMode");
        }
    }

    /**
     * Reloads the record from the database by id, or by -1 when none was loaded. This drops any
     * unsaved in-memory change and clears the cached Play data so the next Play tab fetches again.
     * A missing record returns before any view is touched, leaving appInfo null. Every view is
     * then derived again from the reloaded record, several click listeners are bound again because
     * they capture state such as the store link, and the method ends by reloading tags
     * asynchronously.
     */
    protected void refreshViews() {
        appInfo = DatabaseHelper.getInstalledAppInfo(app,appInfo != null? appInfo.getId(): -1);
        playStoreInfo = null;

        if (appInfo == null) {
            return;
        }

        // The header is refilled in whichever place it lives: the action mode view when docked, or
        // rootView in popup mode.
        if (actionMode != null) {
            setupActionBar(actionMode.getCustomView());
        } else if (popupMode && rootView != null) {
            setupActionBar(rootView);
        }

        // A size shows only when it is positive. With a size of 0 on Android 8 and later and no
        // usage access, the grant row replaces the size. With access, or on older versions, the
        // size row is kept invisible but still takes its space.
        if (appInfo.getTotalSize() > 0) {
            rootView.findViewById(R.id.txtSize).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.lblSize).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.laySize).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.layAuthRequired).setVisibility(View.GONE);
            ((TextView) rootView.findViewById(R.id.txtSize)).setText(getString(R.string.sizeMb, appInfo.getTotalSizeMb()));
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if(!PermissionHelper.isUsageStatsGranted(getActivity())) {
                    rootView.findViewById(R.id.laySize).setVisibility(View.GONE);
                    rootView.findViewById(R.id.layAuthRequired).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.layAuthRequired).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (getActivity() != null && getActivity() instanceof JinaBaseActivity) {
                                ((JinaBaseActivity) getActivity()).showUsageStatsPermissionDialog();
                            }
                        }
                    });
                } else {
                    rootView.findViewById(R.id.layAuthRequired).setVisibility(View.GONE);
                    rootView.findViewById(R.id.laySize).setVisibility(View.INVISIBLE);
                }
            } else {
                rootView.findViewById(R.id.layAuthRequired).setVisibility(View.GONE);
                rootView.findViewById(R.id.laySize).setVisibility(View.INVISIBLE);
            }
        }
        ((TextView) rootView.findViewById(R.id.txtAuxName)).setText(appInfo.getAuxName());
        installDateLabel.setText(AppSettings.formatDate(new Date(appInfo.getInstallDate())));
        updateDateLabel.setText(AppSettings.formatDate(new Date(appInfo.getUpdateDate())));
        if (getActivity() != null) {
            // Example: a launch count of 0 or below shows "n/a", while 7 shows "7".
            usageCountLabel.setText(getActivity().getString(R.string.launch_cnt, appInfo.getLaunchCnt() <= 0 ? "n/a" : (appInfo.getLaunchCnt() + "")));
        }
        ((SwitchCompat) rootView.findViewById(R.id.switchIsGame)).setChecked(appInfo.isGame());
        ((SwitchCompat) rootView.findViewById(R.id.switchIsGame)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // setChecked above runs while the previous listener is still attached. Comparing
                // with the freshly loaded flag keeps that call from saving and refreshing again.
                if (appInfo.isGame() != checked) {
                    appInfo.setIsGame(checked);
                    saveAndRefresh();
                }
            }
        });

        // CATEGORY
        if (!AppUtils.isEmpty(appInfo.getFinalCategory())) {
            rootView.findViewById(R.id.txtCategoryNameLbl).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.txtCategoryName).setVisibility(View.VISIBLE);
            // Only without a custom header color is the badge colored from the theme accent,
            // darkened by half on dark themes; with themeColor set, only applyThemeColors colors
            // it.
            if (themeColor == null) {
                if(themeAttributes.darkTheme) {
                    ((TextView) rootView.findViewById(R.id.txtCategoryName)).setBackgroundColor(AppDbUtils.darkenColor(themeAttributes.colorAccent,0.5));
                } else {
                    ((TextView) rootView.findViewById(R.id.txtCategoryName)).setBackgroundColor(themeAttributes.colorAccent);
                }
            }
            ((TextView) rootView.findViewById(R.id.txtCategoryName)).setText(appInfo.getFinalCategory());
        } else {
            rootView.findViewById(R.id.txtCategoryName).setVisibility(View.INVISIBLE);
        }

        // Sets the store icon and label and returns the link prefix, which the show-market click
        // below appends the package name to.
        String link = updateMarketIcon();
        Log.d(LogTags.TAG, "INSTALLER ID = " + appInfo.getStoreOrigin());

        if (appInfo.getStoreOriginCode() != 1) {
            rootView.findViewById(R.id.layForceShowPlay).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.layForceShowPlay).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        JustInstalledApplication.trackPageView("/AppDetail.MarketInfoForcePlay");

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("market://details?id=" + appInfo.getPackageName()));
                        if (appInfo != null && appInfo.isDualApp()) {
                            AppListManager.addExtraUser(getActivity(), intent, appInfo);
                        }
                        getActivity().startActivity(intent);
                    } catch (Exception ex) {
                        Log.e(LogTags.TAG, ex.getMessage());
                    }
                }
            });
        } else {
            rootView.findViewById(R.id.layForceShowPlay).setVisibility(View.GONE);
        }

        if (appInfo.getStoreOriginCode() != -1 && appInfo.getStoreOriginCode() != 0) {
            rootView.findViewById(R.id.layShowMarket).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        JustInstalledApplication.trackPageView("/AppDetail.MarketInfo");

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(link + appInfo.getPackageName()));
                        getActivity().startActivity(intent);
                    } catch (Exception ex) {
                        Log.e(LogTags.TAG, ex.getMessage());
                    }
                }
            });
        }

        // The update date is hidden only for an installed app never updated, where the update date
        // equals the install date. For uninstalled apps the same label shows the uninstall date
        // instead, as set just below.
        if ((!appInfo.isUninstalled()) && (appInfo.getUpdateDate() == appInfo.getInstallDate())) {
            rootView.findViewById(R.id.updateDateD).setVisibility(View.INVISIBLE);
        } else {
            rootView.findViewById(R.id.updateDateD).setVisibility(View.VISIBLE);
        }

        if (appInfo.isUninstalled()) {
            updateDateLabel.setText(AppSettings.formatDate(new Date(appInfo.getUninstallDate())));
        }

        // isSystemEnabled can throw, and the error is logged only for apps not already marked
        // uninstalled.
        try {
            if (appInfo.isSystemEnabled(getContext())) {
                ((ImageView) rootView.findViewById(R.id.imgDisable)).setImageResource(R.drawable.ic_do_not_disturb_white_36dp);
                ((TextView) rootView.findViewById(R.id.txtDisable)).setText(R.string.disable_app);
            } else {
                ((ImageView) rootView.findViewById(R.id.imgDisable)).setImageResource(R.drawable.ic_data_usage_white_24dp);
                ((TextView) rootView.findViewById(R.id.txtDisable)).setText(R.string.enable_app);
            }
        } catch (Exception ex) {
            if (!appInfo.isUninstalled()) {
                Log.e(LogTags.TAG, "Error in setAppInfos", ex);
            }

        }

        // The dual refresh row appears only when dual apps are enabled and the package is
        // dual-managed; the null checks let layouts without that row pass.
        if (PrefsManager.dualAppsEnabled && AppListManager.isDualManaged(appInfo.getPackageName()) && rootView.findViewById(R.id.layRefreshDual) != null) {
            rootView.findViewById(R.id.layRefreshDual).setVisibility(View.VISIBLE);
        } else {
            if (rootView.findViewById(R.id.layRefreshDual) != null) {
                rootView.findViewById(R.id.layRefreshDual).setVisibility(View.GONE);
            }
        }

        //PRICE
        refreshPrice();

        if (appInfo.isFavorite()) {
            favouriteLabel.setText(R.string.remove_favourite);
        } else {
            favouriteLabel.setText(R.string.favourite);
        }

        if (appInfo.isHidden()) {
            hideLabel.setText(R.string.unhide_app);
        } else {
            hideLabel.setText(R.string.hide_app);
        }

        // Opens the market choice menu through the hidden dummy view, which onCreateView
        // registered for a context menu.
        rootView.findViewById(R.id.imgEditMarket).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(app != null && getActivity() != null) {
                    JustInstalledApplication.trackPageView("/AppDetail.UpdateMarket");
                }
                getActivity().openContextMenu(dummyMarketView);
            }
        });

        // For an uninstalled or missing app the uninstall row turns into remove-from-list. Its
        // confirmation deletes any APK backup (a failure is logged), deletes the database row,
        // forces a list refresh, closes the action mode, dismisses, and asks the host to close.
        if (getActivity() != null && (appInfo.isUninstalled() || appInfo.isNotExistent(getActivity()))) {
            uninstallLabel.setText(R.string.remove_from_list);
            ((TextView) rootView.findViewById(R.id.updateDateDLabel)).setText(R.string.uninstallDateDLabel);
            rootView.findViewById(R.id.layShowAppInfo).setVisibility(View.GONE);
            rootView.findViewById(R.id.layForceDelete).setVisibility(View.GONE);
            rootView.findViewById(R.id.layUninstall).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog dlg = new AlertDialog.Builder(getActivity())
                            .setTitle(getString(R.string.remove_from_list) + "?")
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    JustInstalledApplication.trackPageView("/AppDetail.RemoveFromHistory");
                                    try {
                                        ApkBackupUtils.deleteBackup(app, appInfo);
                                    } catch (Exception ex) {
                                        Log.e(LogTags.TAG, "Error in onClick", ex);
                                    }
                                    DatabaseHelper.deleteInstalledAppInfo(app, appInfo, true);
                                    AppSettings.notifyNeedRefreshForced(app, true);
                                    closeActionMode();
                                    dismiss();
                                    requestClose();
                                }
                            })
                            .setNegativeButton(R.string.cancel, null)
                            .create();
                    DialogUtils.showThemed(dlg, themeAttributes);
                }
            });
        } else {
            // For an installed app the row asks the activity to uninstall with confirmation, then
            // ends the action mode and, in popup mode, dismisses the dialog.
            if (getActivity() != null) {
                rootView.findViewById(R.id.layShowAppInfo).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.layForceDelete).setVisibility(View.VISIBLE);

                uninstallLabel.setText(R.string.uninstall_app);
                ((TextView) rootView.findViewById(R.id.updateDateDLabel)).setText(R.string.updateDateDLabel);
                rootView.findViewById(R.id.layUninstall).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        JustInstalledApplication.trackPageView("/AppDetail.Uninstall");
                        ((JinaBaseActivity) getActivity()).uninstallAppWithConfirm(appInfo, getActivity());
                        if(actionMode != null) {
                            actionMode.finish();
                        }
                        if (popupMode) {
                            dismiss();
                        }
                    }
                });
            }
        }

        ((TextView) rootView.findViewById(R.id.txtAppDetailUsageTime)).setText(app.getString(R.string.total_time_fg, appInfo.getTotalFgTimeAsString()));

        ((SwitchCompat) rootView.findViewById(R.id.switchUseForSort)).setChecked(appInfo.isExcludeFromStatsSort());

        if (appInfo.isCustomIcon()) {
            changeIconLabel.setText(getString(R.string.reset_icon));
        } else {
            changeIconLabel.setText(getString(R.string.set_icon));
        }

        // An uninstalled app offers APK restore only with the AUTO_BACKUP feature: enabled when a
        // backup exists, otherwise dimmed with a not-present label. Actions that need the
        // installed package are disabled, and favourite stays usable only to un-favourite an app
        // already marked.
        if (appInfo.isUninstalled()) {
            if(ProCheck.isCheckEnabled(JustInstalledApplication.Feature.AUTO_BACKUP)) {
                rootView.findViewById(R.id.layRestoreApk).setVisibility(View.VISIBLE);
                if (ApkBackupUtils.hasBackup(getContext(), appInfo)) {
                    rootView.findViewById(R.id.layRestoreApk).setAlpha(1f);
                    ((TextView) rootView.findViewById(R.id.txtRestoreApk)).setText(R.string.restore);
                    rootView.findViewById(R.id.layRestoreApk).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = ApkBackupUtils.buildRestoreIntent(getContext(), appInfo);
                            try {
                                startActivity(intent);
                            } catch (Exception ex) {
                                Log.e(LogTags.TAG, "Error in launchSpeedCommand", ex);
                                Toast.makeText(getContext(), R.string.error_restore_apk, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } else {
                    ((TextView) rootView.findViewById(R.id.txtRestoreApk)).setText(R.string.apk_not_present);
                    rootView.findViewById(R.id.layRestoreApk).setEnabled(false);
                    rootView.findViewById(R.id.layRestoreApk).setAlpha(0.4f);
                }
            } else {
                rootView.findViewById(R.id.layRestoreApk).setVisibility(View.GONE);
            }
            rootView.findViewById(R.id.switchUseForSort).setVisibility(View.GONE);
            setViewEnabled(R.id.layShareApk, false);
            if (!appInfo.isFavorite()) {
                setViewEnabled(R.id.layFavourite, false);
            } else {
                setViewEnabled(R.id.layFavourite, true);
            }
            setViewEnabled(R.id.layShortcut, false);
            setViewEnabled(R.id.layRefresh, true);
            setViewEnabled(R.id.layDisable, false);
        } else {
            rootView.findViewById(R.id.layRestoreApk).setVisibility(View.GONE);
            rootView.findViewById(R.id.switchUseForSort).setVisibility(View.VISIBLE);
            setViewEnabled(R.id.layShareApk, true);
            setViewEnabled(R.id.layFavourite, true);
            setViewEnabled(R.id.layShortcut, true);
            setViewEnabled(R.id.layRefresh, true);
            setViewEnabled(R.id.layDisable, true);
        }

        ((EditText) rootView.findViewById(R.id.editNote)).setText(appInfo.getNotes(getContext()));

        // setChecked here fires the monitor listener from onCreateView whenever the state actually
        // changes.
        if(ChangelogHelper.isChangelogEnabled()) {
            rootView.findViewById(R.id.switchMonitorUpdate).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.switchMonitorUpdate).setEnabled(true);
            ((SwitchCompat) rootView.findViewById(R.id.switchMonitorUpdate)).setChecked(ChangelogHelper.fetchChangelog(appInfo.getPackageName(), false));
        } else {
            rootView.findViewById(R.id.switchMonitorUpdate).setVisibility(View.GONE);
        }

        reloadTags();
    }

    protected String updateMarketIcon() {
        String link = null;
        switch (appInfo.getStoreOriginCode()) {
            case 1:
                marketIcon.setImageResource(R.drawable.ic_market);
                showMarketLabel.setText(R.string.show_market_info);
                link = "market://details?id=";
                break;
            case 4:
                marketIcon.setImageResource(R.drawable.fdroid_logo);
                showMarketLabel.setText(R.string.fdroid_info);
                link = "https://f-droid.org/packages/";
                break;
            case 2:
                marketIcon.setImageResource(R.drawable.amazon_icon);
                showMarketLabel.setText(R.string.show_amazon_market_info);
                link = "amzn://apps/android?p=";
                break;
            case 3:
                marketIcon.setImageResource(R.drawable.samsung_icon);
                showMarketLabel.setText(R.string.show_samsung_market_info);
                link = "samsungapps://ProductDetail/";
                break;
            case 0:
                marketIcon.setImageResource(R.drawable.android_logo);
                showMarketLabel.setText(R.string.show_sysapp_info);
                break;
            case -1:
                marketIcon.setImageResource(R.drawable.alert_vect);
                showMarketLabel.setText(R.string.show_unknown_market_info);
                break;
        }
        return link;
    }

    /**
     * Makes the price label visible, then formats the stored price through updatePriceText.
     */
    protected void refreshPrice() {
        priceLabel.setVisibility(View.VISIBLE);
        updatePriceText(appInfo.getPrice());
    }

    public void setCallback(DetailCallback callback) {
        this.callback = callback;
    }

    public void setFinishOnClose(boolean finishOnClose) {
        this.finishOnClose = finishOnClose;
    }

    public void setParentListener(AppListFragment parentListener) {
        this.parentListener = parentListener;
    }

    /**
     * The adapter is built in doInBackground and attached in onPostExecute on the main thread.
     * Tint and tag actions are applied again because each reload replaces the adapter. With a null
     * record the previous adapter, if any, is attached again.
     */
    protected void reloadTags() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {

            }

            @Override
            protected Void doInBackground(Void... params) {
                if(appInfo != null) {
                    tagAdapter = new TagGridAdapter(themedContext, R.layout.row_tag_simple_grid, appInfo.getTags(getActivity(), true), themeAttributes);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void param) {
                if (tagAdapter != null && tagsGrid != null) {
                    tagsGrid.setAdapter(tagAdapter);
                    if (themeColor != null) {
                        tagAdapter.setTintColor(AppDbUtils.darkenColor(themeColor, 0.4f));
                    }
                    bindTagActions();
                }
            }
        }.execute();
    }

    public void setPopupThemeColor(int color) {
        this.popupThemeColor = color;
    }

    /**
     * Read in onCreateView and refreshViews, so it must be set before the view is created to
     * change the layout.
     */
    public void setThemeColor(int color) {
        themeColor = color;
    }

    /**
     * Called back by the tag chooser: links the picked tag to this app, reloads the grid and
     * broadcasts the change.
     */
    @Override
    public void onTagSelected(PersonalTags tag, Object context) {
        DatabaseHelper.createInstalledAppTag(getActivity(), appInfo, tag);
        reloadTags();
        notifyAppChanged();
        Log.d(LogTags.TAG, String.format("FragAppDetails.onTagSelected: %s", tag.getTagName()));
    }

    /**
     * Shares the app's original icon as a PNG. It copies the icon into an exp folder under the
     * export base, then builds a URI for that file and opens a share chooser with read permission
     * granted.
     */
    protected void shareAppIcon() {
        File f_pri = new File(appInfo.getAppIconPath());
        File f_dest = new File(ExportStorage.getBaseFolder() + File.separator + "exp");
        // mkdir creates only the last folder, so the export base folder must already exist for the
        // copy to succeed.
        if (!f_dest.exists()) f_dest.mkdir();
        // Example: an app named "Notes" is exported as exp/Notes.png under the export base folder.
        f_dest = new File(f_dest, appInfo.getAppName() + ".png");
        try {
            AppUtils.copyFile(f_pri, f_dest);
            // f_pri moves to the copy only when copying succeeds; otherwise the original icon file
            // is shared.
            f_pri = f_dest;
        } catch (IOException ex) {
            Log.e(LogTags.TAG, "Error in copyFile", ex);
        }

        Uri uriToImage;
        // From Android 7 on a FileProvider content URI is used, unless AppUtils.useFileUris asks
        // for plain file URIs.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !AppUtils.useFileUris()) {
            uriToImage = FileProvider.getUriForFile(getContext(), "com.dalrovo.android.jinaFS.fileprovider",
                    f_pri);
        } else {
            uriToImage = Uri.fromFile(f_pri);
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.setDataAndType(uriToImage, getActivity().getContentResolver().getType(uriToImage));
        shareIntent.setType("image/png");
        shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, uriToImage);
        try {
            startActivity(Intent.createChooser(shareIntent, "Share Image"));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(app, "Sorry, no activities available to share the app icon", Toast.LENGTH_SHORT).show();
            Log.e(LogTags.TAG, "Error in onClick", ex);
        }
    }

    /**
     * Needs a network; without one it shows a toast and loads nothing. It reuses cached
     * playStoreInfo when present and otherwise scrapes, then binds the result with a text color
     * that contrasts with the theme background. A null result stores an empty AppDetails, so later
     * visits reuse it instead of scraping until refreshViews clears the cache.
     */
    protected void loadPlayStoreInfo() {
        if (!AppSettings.isNetworkAvailable(getContext())) {
            Toast.makeText(app, R.string.no_network_connection, Toast.LENGTH_SHORT).show();
            return;
        }

        cancelPlayStoreTask();
        currentTask = new AsyncTask<Object, Integer, AppDetails>() {

            @Override
            protected void onPreExecute() {
                rootView.findViewById(R.id.progressBarPlaystore).setVisibility(View.VISIBLE);
            }

            @Override
            protected AppDetails doInBackground(Object... params) {
                try {
                    AppDetails details = playStoreInfo != null ? playStoreInfo : MarketScraper.scrapeAppDetails(appInfo.getPackageName());
                    return details;
                } catch (Exception ex) {
                    Log.e(LogTags.TAG, "Error in doInBackground", ex);
                }
                return null;
            }

            @Override
            protected void onPostExecute(AppDetails result) {
                rootView.findViewById(R.id.progressBarPlaystore).setVisibility(View.GONE);
                if (result != null) {
                    if(themeAttributes != null) {
                        result.textColor = AppDbUtils.getContrastTextColor(themeAttributes.defaultBackgroundSolid);
                    }
                    playStoreBinding.setViewModel(result);
                    playStoreInfo = result;
                } else {
                    playStoreInfo = new AppDetails();
                }
                currentTask = null;
            }
        };
        // Runs on the thread pool rather than the default serial executor, so it does not queue
        // behind other AsyncTasks such as the tag reload.
        currentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The application object is taken here. The record is loaded from the arguments only if
     * neither newInstance nor onCreate supplied it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        app = (JustInstalledApplication) getActivity().getApplication();
        if (getArguments() != null && appInfo == null) {
            Log.d(LogTags.TAG, "FragAppDetails.onCreate getArguments: ");
            appInfo = DatabaseHelper.getInstalledAppInfo(app, getArguments().getInt("MAPPINFO_ID"));
        }
    }

    /**
     * Request 10 reloads the record, 201 delivers an icon for a new tag, and 301 delivers a custom
     * app icon from IconPickerActivity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 10:
                reloadAppInfo();
                break;
            case 201:
                if (tagDialog != null) {
                    Bitmap bmp = null;
                    // The tag icon is used only when the result is OK and carries extras.
                    if (data != null && data.getExtras() != null && resultCode == Activity.RESULT_OK) {
                        bmp = (Bitmap) data.getExtras().getParcelable("icon");
                        tagDialog.setIconBitmap(bmp);
                    }
                }
                break;
            case 301:
                Log.d(LogTags.TAG, "onActivityResult: ");
                // Any result with extras is applied here, without checking resultCode. The icon is
                // stored, the header redrawn wherever it lives, and the change broadcast;
                // awaitingIcon is cleared even when no icon came back.
                if (data != null && data.getExtras() != null) {
                    Bitmap bmp = (Bitmap) data.getExtras().getParcelable("icon");
                    appInfo.setCustomAppIcon(bmp, getActivity());
                    DatabaseHelper.updateInstalledAppInfoLight(app, appInfo);
                    if (actionMode != null) {
                        setupActionBar(actionMode.getCustomView());
                    } else if (popupMode) {
                        setupActionBar(rootView);
                    }
                    notifyAppChanged();
                }
                awaitingIcon = false;
                break;
        }
    }

    /**
     * Keeps the activity as event host when it dispatches events. In docked mode on an
     * AppCompatActivity it starts the action mode once. Otherwise it fills rootView, which is
     * still null on a first attach, so setupActionBar returns without doing anything.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d(LogTags.TAG, String.format("FragAppDetails.onAttach: "));
        try {
            if (context instanceof EventDispatcher) {
                host = (EventDispatcher) context;
            }

            if (context instanceof AppCompatActivity) {
                if(!popupMode && actionMode == null) {
                    startActionMode();
                } else {
                    setupActionBar(rootView);
                }
            } else {
                setupActionBar(rootView);
            }

        } catch (ClassCastException ex) {
            // Turns the cast failure into one whose message names the interface the host must
            // implement.
            throw new ClassCastException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Finishing the action mode triggers onDestroyActionMode and so requestClose, which means a
     * configuration change closes the docked detail.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    /**
     * Each market choice forces the record's store code, then saves and refreshes so the icon,
     * label and link follow. Without a record, or for other items, the call falls through to
     * super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if(appInfo != null) {
            switch (item.getItemId()) {
                case R.id.FS_app_detail_market_google:
                    appInfo.forceStoreOriginCode(1);
                    saveAndRefresh();
                    return true;
                case R.id.FS_app_detail_market_amazon:
                    appInfo.forceStoreOriginCode(2);
                    saveAndRefresh();
                    return true;
                case R.id.FS_app_detail_market_fdroid:
                    appInfo.forceStoreOriginCode(4);
                    saveAndRefresh();
                    return true;
                case R.id.FS_app_detail_market_samsung:
                    appInfo.forceStoreOriginCode(3);
                    saveAndRefresh();
                    return true;
                case R.id.FS_app_detail_market_unknown:
                    appInfo.forceStoreOriginCode(InstalledAppInfo.STORE_UNKNOWN);
                    saveAndRefresh();
                    return true;
                default:
                    break;
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Retains the instance across configuration changes. The popup flag and theme are read from
     * the arguments only when the fields are empty, as in a recreated fragment. Theme attributes
     * fall back to ThemeUtils, and popup mode applies the frameless dialog style from them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        Log.d(LogTags.TAG, "FragAppDetails.onCreate: ");

        if (getActivity() != null && getArguments() != null && appInfo == null) {
            popupMode = getArguments().getBoolean("POPUP_MODE");
            themeAttributes = getArguments().getParcelable("THEME_ATTRS");
        }
        if(this.themeAttributes == null) {
            this.themeAttributes = ThemeUtils.ThemeAttributes.fromThemeUtils();
        }

        if (popupMode) {
            setStyle(DialogFragment.STYLE_NO_FRAME, themeAttributes.dialogDetailsThemeRes);

        }

        if (getActivity() != null && getArguments() != null && appInfo == null) {
            Log.d(LogTags.TAG, "FragAppDetails.onCreate getArguments: ");
            appInfo = DatabaseHelper.getInstalledAppInfo(getActivity(), getArguments().getInt("MAPPINFO_ID"));
        }
    }

    /**
     * Only the dummy market view gets this menu. Each item is routed straight to
     * onContextItemSelected through its own click listener.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();
        if (v.getId() == R.id.txtDummyMarket) {
            inflater.inflate(R.menu.fs_app_detail_market_change, menu);
            for (int i = 0; i < menu.size(); i++) {
                menu.getItem(i).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        return onContextItemSelected(menuItem);
                    }
                });
            }
        }
    }

    /**
     * Hides the keyboard in the parent list or sidebar, inflates the docked or popup layout,
     * caches the label views, binds every action row, and builds the tab pager. The docked layout
     * uses the activity as themed context.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(LogTags.TAG, "FragAppDetails.onCreateView: ");
        this.container = container;
        if (getParentFragment() != null && getParentFragment() instanceof AppListFragment) {
            ((AppListFragment) getParentFragment()).hideSoftKeyboard(false);
        }
        if (getActivity() != null && getActivity() instanceof SideBarActivity) {
            ((SideBarActivity) getActivity()).setKeyboardVisible(false);
        }
        // Example: a popup with a header color and a light popup color inflates under
        // Theme_AppFS_BLACK, and a dark one under Theme_AppFS. Without a popup color the current
        // theme id is used; without a header color the plain popup layout is inflated.
        if (popupMode && themeColor == null) {
            rootView = inflater.inflate(R.layout.fs_fragment_app_detail_popup, container, false);
            themedContext = getActivity();
        } else if (popupMode && themeColor != null) {
            if (popupThemeColor != null) {
                if(AppDbUtils.isLightColor(popupThemeColor)) {
                    themedContext = new ContextThemeWrapper(getActivity(), R.style.Theme_AppFS_BLACK);
                } else {
                    themedContext = new ContextThemeWrapper(getActivity(), R.style.Theme_AppFS);
                }
            } else {
                themedContext = new ContextThemeWrapper(getActivity(), ThemeUtils.getCurrentThemeId(getActivity(), false));
            }
            rootView = inflater.cloneInContext(themedContext).inflate(R.layout.fs_fragment_app_detail_popup, container, false);
        } else {
            rootView = inflater.inflate(R.layout.fs_fragment_app_detail, container, false);
            themedContext = getActivity();
        }

        marketIcon = (ImageView) rootView.findViewById(R.id.marketIcon);
        installDateLabel = (TextView) rootView.findViewById(R.id.installDateD);
        updateDateLabel = (TextView) rootView.findViewById(R.id.updateDateD);
        usageCountLabel = (TextView) rootView.findViewById(R.id.txtAppDetailUsageCount);
        tagsGrid = (GridView) rootView.findViewById(R.id.gridTagsDetail);
        priceLabel = (TextView) rootView.findViewById(R.id.txtAppDetailPriceLabel);
        // The label, the value and the surrounding row all open the price dialog, but only the row
        // checks for a loaded record and tracks the view.
        priceLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPriceDialog(appInfo.getPrice());
            }
        });
        priceValue = (TextView) rootView.findViewById(R.id.txtAppDetailPrice);
        priceValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPriceDialog(appInfo.getPrice());
            }
        });
        rootView.findViewById(R.id.layPrice).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (app != null && appInfo != null) {
                    JustInstalledApplication.trackPageView("/AppDetail.EditPrice");
                    showPriceDialog(appInfo.getPrice());
                } else {
                    Log.d(LogTags.TAG, String.format("FragAppDetails.onClick: NULL MAPPINFO"));
                }
            }
        });
        favouriteLabel = (TextView) rootView.findViewById(R.id.txtFavourite);
        rootView.findViewById(R.id.layFavourite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (app != null && appInfo != null) {
                    JustInstalledApplication.trackPageView("/AppDetail.AppFavourite");

                    // The label flips at once; saveAndRefresh then rebuilds it from the saved
                    // record.
                    if (appInfo.isFavorite()) {
                        appInfo.setFavorite(false);
                        favouriteLabel.setText(R.string.favourite);
                    } else {
                        appInfo.setFavorite(true);
                        favouriteLabel.setText(R.string.remove_favourite);
                    }
                    saveAndRefresh();
                } else {
                    Log.d(LogTags.TAG, String.format("FragAppDetails.onClick: NULL MAPPINFO"));
                }
            }
        });
        changeIconLabel = (TextView) rootView.findViewById(R.id.txtChangeIcon);
        rootView.findViewById(R.id.layChangeIcon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (app != null && appInfo != null) {
                    JustInstalledApplication.trackPageView("/AppDetail.AppChangeIcon");
                    // A custom icon is reset right away. Otherwise the icon picker is launched for
                    // request 301, which onActivityResult handles.
                    if (appInfo.isCustomIcon()) {
                        appInfo.resetAppIcon(app);
                        Toast.makeText(getContext(), R.string.action_done, Toast.LENGTH_SHORT).show();
                        saveAndRefresh();
                    } else {
                        Intent i = new Intent(getContext(), IconPickerActivity.class);
                        i.putExtra("PACKAGE_NAME", appInfo.getPackageName());
                        i.putExtra("ACTIVITY_NAME", appInfo.getActivityName());
                        // Theme attributes travel with the picker intent only when exactly one
                        // activity resolves it.
                        if (AppListManager.getIntents(app, i).size() == 1) {
                            i.putExtra("THEME_ATTRS", themeAttributes);
                        }
                        awaitingIcon = true;
                        try {
                            startActivityForResult(i, 301);
                        } catch (ActivityNotFoundException ex) {
                            Toast.makeText(app, "Sorry, no activities available to choose icons", Toast.LENGTH_SHORT).show();
                            Log.e(LogTags.TAG, "Error in onClick", ex);
                        }
                    }

                } else {
                    Log.d(LogTags.TAG, String.format("FragAppDetails.onClick: NULL MAPPINFO"));
                }

            }
        });

        rootView.findViewById(R.id.layRename).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (app != null && appInfo != null) {
                    JustInstalledApplication.trackPageView("/AppDetail.AppRename");
                    showRenameDialog();
                } else {
                    Log.d(LogTags.TAG, String.format("FragAppDetails.onClick: NULL MAPPINFO"));
                }
            }
        });
        rootView.findViewById(R.id.layDisable).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (app != null && appInfo != null) {
                    JustInstalledApplication.trackPageView("/AppDetail.AppDisable");
                    try {
                        boolean b;
                        // Toggles the current state: an enabled app is disabled and a disabled one
                        // enabled. The success toast appears only when disableApp reports true,
                        // and the detail closes in every case without an exception.
                        if (appInfo.isSystemEnabled(getContext())) {
                            b = AppSettings.disableApp(getContext(), true, appInfo);
                        } else {
                            b = AppSettings.disableApp(getContext(), false, appInfo);
                        }
                        saveAndRefresh();
                        if (b) {
                            Toast.makeText(app, R.string.action_done, Toast.LENGTH_SHORT).show();
                        }
                        closeActionMode();
                        dismiss();
                    } catch (Exception ex) {
                        Toast.makeText(app, R.string.generic_error, Toast.LENGTH_SHORT).show();
                        Log.e(LogTags.TAG, "Error in disableApp", ex);
                    }
                } else {
                    Log.d(LogTags.TAG, String.format("FragAppDetails.onClick: NULL MAPPINFO"));
                }
            }
        });
        hideLabel = (TextView) rootView.findViewById(R.id.txtHide);
        rootView.findViewById(R.id.layHide).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (app != null && appInfo != null) {
                    JustInstalledApplication.trackPageView("/AppDetail.AppHide");
                    // Hiding goes through the application object, which updates the record before
                    // it is saved.
                    if (appInfo.isHidden()) {
                        app.unhideApp(appInfo);
                    } else {
                        app.hideApp(appInfo);
                    }
                    saveAndRefresh();
                } else {
                    Log.d(LogTags.TAG, String.format("FragAppDetails.onClick: NULL MAPPINFO"));
                }
            }
        });
        uninstallLabel = (TextView) rootView.findViewById(R.id.txtUninstall);
        showMarketLabel = (TextView) rootView.findViewById(R.id.txtShowMarket);

        dummyMarketView = (TextView) rootView.findViewById(R.id.txtDummyMarket);
        // The hidden view exists only to carry the market context menu that imgEditMarket opens.
        registerForContextMenu(dummyMarketView);

        shareAppLabel = (TextView) rootView.findViewById(R.id.txtShareApp);
        rootView.findViewById(R.id.layShareApp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (app != null && appInfo != null) {
                    JustInstalledApplication.trackPageView("/AppDetail.AppShare");
                    app.shareAppList(appInfo.buildMarketUri(), appInfo.getAppName());
                } else {
                    Log.d(LogTags.TAG, String.format("FragAppDetails.onClick: NULL MAPPINFO"));
                }
            }
        });
        rootView.findViewById(R.id.layShareApk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (app != null && appInfo != null) {
                    JustInstalledApplication.trackPageView("/AppDetail.AppExportApk");
                    if (isAdded() && getActivity() != null && getActivity() instanceof JinaBaseActivity) {
                        ((JinaBaseActivity) getActivity()).runSingleAction(appInfo.getId(), new DefaultEditCallbacks() {
                            @Override
                            public void onFinished(boolean finishActionMode, boolean performConfirmedAction) {
                                if (ProCheck.isCheckEnabled(JustInstalledApplication.Feature.AUTO_BACKUP) ||
                                        ApkManagerUtils.isApkManagerInstalled()) {
                                    notifyAppChanged();
                                }
                            }
                        });
                    }
                } else {
                    Log.d(LogTags.TAG, String.format("FragAppDetails.onClick: NULL MAPPINFO"));
                }
            }
        });
        rootView.findViewById(R.id.layForceDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (appInfo == null) {
                    requestClose();
                } else {
                    // Unlike remove-from-list, force delete removes the database row without
                    // deleting any APK backup.
                    AlertDialog dlg = new AlertDialog.Builder(getActivity())
                            .setTitle(getString(R.string.force_delete) + "?")
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    JustInstalledApplication.trackPageView("/AppDetail.ForceDelete");
                                    DatabaseHelper.deleteInstalledAppInfo(app, appInfo, true);
                                    AppSettings.notifyNeedRefreshForced(app, true);
                                    closeActionMode();
                                    dismiss();
                                    requestClose();
                                }
                            })
                            .setNegativeButton(R.string.cancel, null)
                            .create();
                    DialogUtils.showThemed(dlg, themeAttributes);
                }
            }
        });
        rootView.findViewById(R.id.imgRefreshCategory).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                JustInstalledApplication.trackPageView("/AppDetail.RefreshCategory");
                if (appInfo == null) {
                    requestClose();
                } else {
                    // Starts a single-app scrape. The spinner shown here is hidden again by
                    // scrapeFinishedReceiver or applyScrapeResult.
                    MarketScraperIntentService.startScrapeOneWithFlags(getActivity(), appInfo.getPackageName(), appInfo.getStoreOriginCode(), "axjkf", false, true);
                    rootView.findViewById(R.id.progressDetailCategories).setVisibility(View.VISIBLE);
                    Toast.makeText(app, R.string.action_done, Toast.LENGTH_SHORT).show();
                }
            }
        });
        rootView.findViewById(R.id.layShortcut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                JustInstalledApplication.trackPageView("/AppDetail.CreateShortcut");
                if (appInfo == null) {
                    requestClose();
                } else {
                    // Pins a shortcut to the app's main activity using the cached icon.
                    createShortcut(appInfo.getAppName(), appInfo.getPackageName(), appInfo.getActivityName(), appInfo.getCachedAppIcon(), appInfo.getAppIconPath());
                }
            }
        });
        showAppInfoLabel = (TextView) rootView.findViewById(R.id.txtShowAppInfo);
        rootView.findViewById(R.id.layShowAppInfo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    JustInstalledApplication.trackPageView("/AppDetail.AppInfo");
                    if (appInfo == null) {
                        requestClose();
                    } else {
                        JinaDummyActivity.openAppSettings(getActivity(), appInfo.getPackageName());
                    }
                } catch (Exception ex) {
                    Log.e(LogTags.TAG, ex.getMessage());
                }
            }
        });

        rootView.findViewById(R.id.layCopyMarketLink).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                JustInstalledApplication.trackPageView("/AppDetail.CopyLink");
                if(appInfo == null) {
                    requestClose();
                } else {
                    ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    // Copies the record's market URI as plain text.
                    clipboard.setPrimaryClip(ClipData.newPlainText("url", appInfo.buildMarketUri()));
                    Toast.makeText(getContext(), R.string.ok, Toast.LENGTH_SHORT).show();
                }
            }
        });

        rootView.findViewById(R.id.layExportIcon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                JustInstalledApplication.trackPageView("/AppDetail.ExportIcon");
                if (appInfo == null) {
                    requestClose();
                } else {
                    // Only an original icon with a known path can be exported; custom icons report
                    // that export is not possible.
                    if(appInfo.getAppIconPath() != null && !appInfo.isCustomIcon()) {
                        shareAppIcon();
                    } else {
                        Toast.makeText(getContext(), R.string.unable_to_export_icon, Toast.LENGTH_SHORT).show();
                    }
                }

            }
        });
        rootView.findViewById(R.id.editNote).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, boolean hasFocus) {
                noteFocused = hasFocus;
                Log.d(LogTags.TAG, String.format("FragAppDetails.onFocusChange: "));
                // Losing focus saves the note at once, and onPause saves it again as a backstop.
                if (!hasFocus) {
                    saveNote(((EditText) v).getText().toString());
                }
            }
        });
        rootView.findViewById(R.id.imgCopyNote).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                JustInstalledApplication.trackPageView("/AppDetail.CopyNote");
                EditText editNote = (EditText) rootView.findViewById(R.id.editNote);
                // Focus and selection show the user what was copied.
                editNote.requestFocus();
                editNote.selectAll();
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText("note", editNote.getText().toString()));
                Toast.makeText(getContext(), R.string.ok, Toast.LENGTH_SHORT).show();
            }
        });

        rootView.findViewById(R.id.editNote).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Consumes long presses on the note, so the default long-press handling does not
                // run.
                return true;
            }
        });

        if (rootView.findViewById(R.id.imgApplyDetails) != null) {
            rootView.findViewById(R.id.imgApplyDetails).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The apply button finishes the activity, or dismisses and notifies.
                    // Notification goes through the callback directly and again through
                    // releaseHosts.
                    if (finishOnClose && getActivity() != null) {
                        getActivity().finish();
                    } else {
                        try {
                            dismiss();
                            if(callback != null) {
                                callback.onDismissed();
                            }
                            releaseHosts();
                        } catch (Exception ex) {
                            Log.e(LogTags.TAG, "Error in onClick", ex);
                        }
                    }
                }
            });
        }

        if (rootView.findViewById(R.id.layRefresh) != null) {
            rootView.findViewById(R.id.layRefresh).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        JustInstalledApplication.trackPageView("/AppDetail.RefreshApp");
                        // A one-element array acts as an out-parameter: refreshSinglePackage
                        // writes the refreshed record into it, and null means the package is gone,
                        // so the detail closes.
                        InstalledAppInfo[] infos = new InstalledAppInfo[1];
                        infos[0] = appInfo;
                        AppListManager.refreshSinglePackage(app, appInfo.getPackageName(), infos);
                        appInfo = infos[0];
                        if(appInfo == null) {
                            closeActionMode();
                            requestClose();
                        } else {
                            // After a refresh the custom icon is dropped and the stock icon
                            // restored before saving.
                            appInfo.resetAppIcon(app);
                            appInfo.setCustomIcon(false);
                            saveAndRefresh();
                            Toast.makeText(getContext(), R.string.action_done, Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception ex) {
                        Toast.makeText(getContext(), R.string.generic_error, Toast.LENGTH_SHORT).show();
                        Log.e(LogTags.TAG, "Error in onClick", ex);
                    }
                }
            });
        }
        if (rootView.findViewById(R.id.layRefreshDual) != null) {
            rootView.findViewById(R.id.layRefreshDual).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        JustInstalledApplication.trackPageView("/AppDetail.RefreshDual");
                        // Dual refresh reuses the normal refresh by clicking its row.
                        if (rootView.findViewById(R.id.layRefresh) != null) {
                            rootView.findViewById(R.id.layRefresh).performClick();
                        }
                    } catch (Exception ex) {
                        Toast.makeText(getContext(), R.string.generic_error, Toast.LENGTH_SHORT).show();
                        Log.e(LogTags.TAG, "Error in onClick", ex);
                    }
                }
            });
        }

        if (rootView.findViewById(R.id.layAppDetailsUsage) != null) {
            // A long press on the usage row refreshes usage stats through onUsageLongClick.
            rootView.findViewById(R.id.layAppDetailsUsage).setOnLongClickListener(v -> onUsageLongClick(v));
        }

        if (rootView.findViewById(R.id.layResetStats) != null) {
            rootView.findViewById(R.id.layResetStats).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (appInfo == null) {
                            closeActionMode();
                            requestClose();
                        } else {
                            AlertDialog dlg = new AlertDialog.Builder(getActivity())
                                    .setTitle(getString(R.string.confirm_reset_stats_title) + "?")
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            JustInstalledApplication.trackPageView("/AppDetail.ResetStats");
                                            // Resetting clears last use, launch count and
                                            // foreground time together, saves, and closes the
                                            // detail.
                                            appInfo.setLastUsed(0);
                                            appInfo.setLaunchCnt(0);
                                            appInfo.setTotalFgTime(0);
                                            saveAndRefresh();
                                            Toast.makeText(getContext(), R.string.action_done, Toast.LENGTH_SHORT).show();
                                            requestClose();
                                        }
                                    })
                                    .setNegativeButton(R.string.cancel, null)
                                    .create();
                            DialogUtils.showThemed(dlg, themeAttributes);
                        }
                    } catch (Exception ex) {
                        Toast.makeText(getContext(), R.string.generic_error, Toast.LENGTH_SHORT).show();
                        Log.e(LogTags.TAG, "Error in onClick", ex);
                    }
                }
            });
        }

        if (rootView.findViewById(R.id.switchUseForSort) != null) {
            ((SwitchCompat) rootView.findViewById(R.id.switchUseForSort)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    // The same guard as the game switch: refreshViews calls setChecked with the
                    // stored value, which compares equal and does not save again.
                    if (appInfo != null && appInfo.isExcludeFromStatsSort() != checked) {
                        appInfo.setExcludeFromStatsSort(checked);
                        if (isAdded()) {
                            JustInstalledApplication.showMessage(getActivity(), checked ? getString(R.string.ignored_sortby_usage, appInfo.getAppName()) : getString(R.string.included_sortby_usage, appInfo.getAppName()));
                        }
                        saveAndRefresh();
                        notifyAppChanged();
                    }
                }
            });
        }

        if (rootView.findViewById(R.id.tabLayoutCommands) != null) {
            tabLayout = (TabLayout) rootView.findViewById(R.id.tabLayoutCommands);
        }

        // Both selection and reselection route to selectTab, which returns early for the tab that
        // is already current.
        TabLayout.OnTabSelectedListener listener = new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                selectTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                selectTab(tab.getPosition());
            }
        };

        // Swiping the pager also routes through selectTab, so a page shown by swipe loads its data
        // like a tapped tab.
        final TabLayout.TabLayoutOnPageChangeListener pageListener = new TabLayout.TabLayoutOnPageChangeListener(tabLayout) {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        };

        pager = (ViewPager) rootView.findViewById(R.id.pager);
        // The Play details layout is data-bound and attached inside the PLAYSTORE page, so
        // loadPlayStoreInfo only has to set the view model.
        playStoreBinding = (PlayStoreBinding) DataBindingUtil.inflate(inflater, R.layout.app_details_google_details, (ViewGroup)rootView.findViewById(R.id.gridTab_PLAYSTORE), true);

        // The pager owns no pages of its own: it hands out the tab views already present in the
        // layout, one per DetailTab.
        PagerAdapter adapter = new PagerAdapter() {

            @Override
            public int getCount() {
                return DetailTab.values().length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                String title = "tab";
                switch(DetailTab.values()[position]) {
                    case ACTIONS:
                        title = getString(R.string.actions);
                        break;
                    case INFO:
                        title = getString(R.string.info);
                        break;
                    case MORE:
                        title = getString(R.string.more);
                        break;
                    case NOTE:
                        title = getString(R.string.note);
                        break;
                    case ENTRYPOINTS:
                        title = getString(R.string.entry_points);
                        break;
                    case PLAYSTORE:
                        // Fixed title for the PLAYSTORE tab; the other titles come from string
                        // resources.
                        title = "Google Play";
                        break;
                }

                return title;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // The page is removed from the container before being added, so a page already
                // there is not added twice.
                View page = getTabView(position);
                if(page != null) {
                    container.removeView(page);
                    container.addView(page);
                }
                return page;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == (View) object;
            }

            // Pages are never removed, so each stays attached once it has been added.
            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {

            }
        };

        pager.setAdapter(adapter);

        // Tabs are wired only when the layout has a tab strip, and the pager starts on ACTIONS.
        if (rootView.findViewById(R.id.tabLayoutCommands) != null) {
            tabLayout = (TabLayout) rootView.findViewById(R.id.tabLayoutCommands);
            tabLayout.setOnTabSelectedListener(listener);
            tabLayout.setupWithViewPager(pager);
            pager.addOnPageChangeListener(pageListener);
            pager.setCurrentItem(DetailTab.ACTIONS.tabIndex);
        }

        rootView.findViewById(R.id.layGrantStats).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks the activity for usage access only while the permission is missing.
                if(!PermissionHelper.hasUsageStatsPermission(getContext())) {
                    if(isAdded() && getActivity() != null && getActivity() instanceof JinaBaseActivity) {
                        ((JinaBaseActivity) getActivity()).requestUsageAccess();
                    }
                }
            }
        });

        rootView.findViewById(R.id.imgEditAlias).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAliasDialog(appInfo);
            }
        });

        ((SwitchCompat) rootView.findViewById(R.id.switchMonitorUpdate)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning monitoring on calls hasChangelogForInstalledApp and shows the
                // not-authorized toast when it returns false. Turning it off calls
                // hasCachedChangelogForInstalledApp, whose result is ignored; exceptions are
                // logged with a toast.
                if(appInfo != null) {
                    try {
                        if(isChecked) {
                            if(!ChangelogHelper.hasChangelogForInstalledApp(getContext(), appInfo, false)) {
                                showNotAuthorized();
                            };
                        } else {
                            ChangelogHelper.hasCachedChangelogForInstalledApp(getContext(), appInfo);
                        }
                    } catch (Exception ex) {
                        Log.e(LogTags.TAG, "Error in onCheckedChanged", ex);
                        Toast.makeText(app, R.string.generic_error, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });


        return rootView;
    }

    /**
     * Notifies the hosts once more and clears current.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseHosts();
        current = null;
        Log.d(LogTags.TAG, "FragAppDetails.onDestroy: ");
    }

    @Override
    public void onDestroyView() {
        // For a retained popup, the dismiss message is cleared before the view is torn down, so
        // destroying the view does not report the dialog as dismissed.
        if (popupMode && getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    /**
     * Notifies the hosts, collapses the docked placeholder, and ends the action mode.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        releaseHosts();
        if(!popupMode) {
            // Only when the container sits in appDetailPlaceholderContainer is the placeholder
            // width set to 0 dp, which collapses the docked pane.
            if(container != null && ((ViewGroup) container.getParent()).getId() == R.id.appDetailPlaceholderContainer) {
                ViewGroup.LayoutParams lp = ((ViewGroup)container.getParent()).getLayoutParams();
                lp.width = AppDbUtils.dpToPx(getActivity(),0);
                ((ViewGroup)container.getParent()).setLayoutParams(lp);
            }
        }
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }

        Log.d(LogTags.TAG, "FragAppDetails.onDetach: ");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the note, then unregisters receivers and cancels any Play load. Receivers are
     * therefore active only between onResume and onPause.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (rootView != null && rootView.findViewById(R.id.editNote) != null && appInfo != null) {
            saveNote(((EditText) rootView.findViewById(R.id.editNote)).getText().toString());
        }
        unregisterReceivers();
        cancelPlayStoreTask();
    }

    /**
     * Shows the usage rows that fit the permission state, resets transient flags, registers
     * receivers, and rebuilds every view. It then starts the author scrape and the size query when
     * needed.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d(LogTags.TAG, "FragAppDetails.onResume: ");

        if(app != null) {
            JustInstalledApplication.trackPageView("/AppDetailFragmentShown");
        }

        if(!PermissionHelper.hasUsageStatsPermission(getContext())) {
            rootView.findViewById(R.id.layAppDetailsUsageGrantStats).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.layAppDetailsUsage).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.layAppDetailsUsageGrantStats).setVisibility(View.GONE);
            rootView.findViewById(R.id.layAppDetailsUsage).setVisibility(View.VISIBLE);
        }
        // Flags reset here so that a pending skip or icon wait from before the pause does not
        // carry over.
        skipNextMessage = false;
        awaitingIcon = false;
        pendingReload = false;
        registerReceivers();
        resumed = true;
        refreshViews();
        // Requests a scrape only while the author has not yet been scraped for this record.
        if (appInfo != null && appInfo.isAuthorNotYetScraped()) {
            MarketScraperIntentService.startScrapeOneWithFlags(getActivity(), appInfo.getPackageName(), appInfo.getStoreOriginCode(), "axjkf", true, false);
        }

        // The package size query runs off the main thread and reports back through
        // onPackageStatsRead; uninstalled apps are skipped.
        if(appInfo != null && !appInfo.isUninstalled()) {
            new AsyncTask<Object,Object,Object>() {
                @Override
                protected Object doInBackground(Object[] params) {
                        AppListManager.getPackageSizeInfo(getContext(), appInfo, AppDetailFragment.this);
                    return null;
                }
            }.execute();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(LogTags.TAG, "FragAppDetails.onStart: ");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(LogTags.TAG, "FragAppDetails.onStop: ");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // A dialog gets its own key listener that sends back on key-up to handleBackPressed; other
        // keys return false so normal handling continues.
        if(getDialog() != null) {
            getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                        return handleBackPressed();
                    } else {
                        return false;
                    }
                }
            });

            // On screens that are not large the dialog fills the whole window, and in popup mode
            // it also hides the status bar.
            if(!AppSettings.isLargeScreen(getContext())) {
                Log.d(LogTags.TAG, String.format("FragAppDetails.onViewCreated: make large dialog"));

                Dialog dlg = getDialog();
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.copyFrom(dlg.getWindow().getAttributes());
                lp.gravity = Gravity.FILL_HORIZONTAL;
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                lp.horizontalMargin = 0;
                dlg.getWindow().setAttributes(lp);
                if(popupMode) {
                    dlg.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
            }
        } else {
            // Without a dialog, the root view listens for back on key-up instead.
            rootView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                        return handleBackPressed();
                    } else {
                        return false;
                    }
                }
            });
        }
        // Custom header colors are applied once the views exist.
        if(rootView != null && themeColor != null) {
            applyThemeColors();
        }
    }

    /**
     * Loads the short Play abstract for INFO, only when the Google Play abstract preference is on
     * and a network is available. It shares the cache and task slot with loadPlayStoreInfo but
     * shows no progress bar.
     */
    protected void loadPlayStoreAbstract() {
        if(!PrefsManager.showGooglePlayAbstract) {
            return;
        }

        if (!AppSettings.isNetworkAvailable(getContext())) {
            Toast.makeText(app, R.string.no_network_connection, Toast.LENGTH_SHORT).show();
            return;
        }

        cancelPlayStoreTask();
        currentTask = new AsyncTask<Object, Integer, AppDetails>() {

            @Override
            protected AppDetails doInBackground(Object... params) {
                try {
                    AppDetails details = playStoreInfo != null ? playStoreInfo : MarketScraper.scrapeAppDetails(appInfo.getPackageName());

                    return details;
                } catch (Exception ex) {
                    Log.e(LogTags.TAG, "Error in doInBackground", ex);
                }
                return null;
            }

            @Override
            protected void onPostExecute(AppDetails result) {
                // A result is shown only while the fragment is added and INFO is still current.
                // Otherwise, or when the load failed, the cache becomes an empty AppDetails and
                // the abstract is hidden.
                if (result != null && isAdded() && currentTab == DetailTab.INFO) {
                    rootView.findViewById(R.id.layGooglePlayAbstract).setVisibility(View.VISIBLE);
                    // A rating of 0 or below shows nothing rather than zero stars.
                    if (result.rating > 0) {
                        ((TextView) rootView.findViewById(R.id.appRating)).setText(getString(R.string.rating_s_stars, result.getFormattedRating()));
                    } else {
                        ((TextView) rootView.findViewById(R.id.appRating)).setText("");
                    }
                    ((TextView) rootView.findViewById(R.id.appDescription)).setText(getString(R.string.market_description, result.description));
                    playStoreInfo = result;
                } else {
                    playStoreInfo = new AppDetails();
                    rootView.findViewById(R.id.layGooglePlayAbstract).setVisibility(View.INVISIBLE);
                }
            }
        };
        currentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Asks before launching one of the app's activities directly by component name.
     */
    protected void confirmLaunchActivity(ResolveInfo item) {
        JustInstalledApplication.trackPageView("/AppDetail.ActivitiesInfo.StartSubActivity");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.confirm_launch);
        builder.setMessage(R.string.warning_entry_point);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                JustInstalledApplication.trackPageView("/AppDetail.ActivitiesInfo.StartSubActivity.Confirm");
                final ComponentName componentName =
                        new ComponentName(item.activityInfo.applicationInfo.packageName, item.activityInfo.name);
                Intent i = new Intent(Intent.ACTION_MAIN);
                i.addCategory(Intent.CATEGORY_LAUNCHER);
                // New-task flags let the activity start in its own task from this fragment's
                // context.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                i.setComponent(componentName);
                try {
                    startActivity(i);
                } catch (Exception ex) {
                    Toast.makeText(app, R.string.generic_error, Toast.LENGTH_SHORT).show();
                    Log.e(LogTags.TAG, "Error in onClick", ex);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        DialogUtils.showThemed(builder.create(), themeAttributes);
    }

    /**
     * Finishing the action mode triggers onDestroyActionMode and so requestClose. The field is
     * cleared right after, so a second call does nothing.
     */
    public void closeActionMode() {
        if (actionMode != null) {
            noteFocused = false;
            actionMode.finish();
            actionMode = null;
        }
    }

    /**
     * refreshViews reloads by the given record's id, so the object passed in is replaced by the
     * database copy.
     */
    public void setAppInfo(InstalledAppInfo mi) {
        this.appInfo = mi;
        if(actionMode != null) {
            setupActionBar(actionMode.getCustomView());
        }
        refreshViews();
    }

    /**
     * Lets an owner learn that the detail was dismissed, through the apply button and
     * releaseHosts.
     */
    public interface DetailCallback {
        void onDismissed();
    }

    /**
     * Tab order of the pager. Each tabIndex must equal the constant's position, because tabs are
     * looked up with values()[position] and compared by tabIndex.
     */
    public enum DetailTab {
        ACTIONS(0), INFO(1), PLAYSTORE(2), MORE(3), ENTRYPOINTS(4), NOTE(5);
        private int tabIndex;
        DetailTab(int tabIndex) {
            this.tabIndex = tabIndex;
        }
    }

    /**
     * Mirrors registerReceivers: two local receivers and two receivers on the activity.
     */
    protected void unregisterReceivers() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(uninstalledReceiver);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(messageReceiver);
        getActivity().unregisterReceiver(appScrapedReceiver);
        getActivity().unregisterReceiver(scrapeFinishedReceiver);
    }

    /**
     * Paints the main header, tag header and tab strip with the custom color and gives their text
     * a contrasting color. Further tinting of images, the category badge, tags, tab indicator and
     * switches happens only for a dark popup color; any failure is logged.
     */
    protected void applyThemeColors() {
        rootView.findViewById(R.id.layDetailMainHeader).setBackgroundColor(themeColor);
        AppDbUtils.setTextColorRecursive((ViewGroup) rootView.findViewById(R.id.layDetailMainHeader), AppDbUtils.getContrastTextColor(themeColor), null);
        rootView.findViewById(R.id.layDetailTagsHeader).setBackgroundColor(themeColor);
        AppDbUtils.setTextColorRecursive((ViewGroup) rootView.findViewById(R.id.layDetailTagsHeader), AppDbUtils.getContrastTextColor(themeColor), null);
        rootView.findViewById(R.id.tabLayoutCommands).setBackgroundColor(themeColor);
        ((com.google.android.material.tabs.TabLayout) rootView.findViewById(R.id.tabLayoutCommands)).setTabTextColors(AppDbUtils.getContrastTextColor(themeColor), AppDbUtils.getContrastTextColor(themeColor));
        try {
            if (popupThemeColor != null && !AppDbUtils.isLightColor((int) popupThemeColor)) {
                int windowColor = AppDbUtils.makeOpaque(themeColor);
                AppDbUtils.tintImageViewsRecursive((ViewGroup) rootView.findViewById(R.id.customContentInfoLayout), windowColor, "SK");
                AppDbUtils.tintImageViewsRecursive((ViewGroup) rootView.findViewById(R.id.layPrice), windowColor, "SK");
                AppDbUtils.tintImageViewsRecursive((ViewGroup) rootView.findViewById(R.id.pager), windowColor, "SK");

                ((ImageView) rootView.findViewById(R.id.imgAddTagDetail)).setColorFilter(windowColor, PorterDuff.Mode.SRC_ATOP);
                // Example: a dark popup color makes the opaque header color darker by 0.4 for the
                // badge, tag tint and tab indicator, and the badge text then gets the contrasting
                // color.
                int categoryColor = AppDbUtils.darkenColor(windowColor, 0.4f);
                rootView.findViewById(R.id.txtCategoryName).setBackgroundColor(categoryColor);
                ((TextView)rootView.findViewById(R.id.txtCategoryName)).setTextColor(AppDbUtils.getContrastTextColor(categoryColor));

                if(tagAdapter != null) {
                    tagAdapter.setTintColor(categoryColor);
                }

                if(tabLayout != null) {
                    tabLayout.setSelectedTabIndicatorColor(categoryColor);
                }

                if(rootView.findViewById(R.id.switchUseForSort) != null) {
                    Drawable thumbDrawable = ((SwitchCompat) rootView.findViewById(R.id.switchUseForSort)).getThumbDrawable();
                    Drawable trackDrawable = ((SwitchCompat) rootView.findViewById(R.id.switchUseForSort)).getTrackDrawable();

                    thumbDrawable = DrawableCompat.wrap(thumbDrawable);
                    trackDrawable = DrawableCompat.wrap(trackDrawable);

                    DrawableCompat.setTintList(thumbDrawable, ColorUtils.createCheckedTintList(Color.LTGRAY, categoryColor));
                    DrawableCompat.setTintList(trackDrawable, ColorUtils.createCheckedTintList(Color.LTGRAY, categoryColor));

                }
                if(rootView.findViewById(R.id.switchIsGame) != null) {
                    ((SwitchCompat) rootView.findViewById(R.id.switchIsGame)).setThumbTintList(ColorUtils.createCheckedTintList(Color.LTGRAY, categoryColor));
                    ((SwitchCompat) rootView.findViewById(R.id.switchIsGame)).setTrackTintList(ColorUtils.createCheckedTintList(Color.LTGRAY, categoryColor));
                }
                if(rootView.findViewById(R.id.switchMonitorUpdate) != null) {
                    ((SwitchCompat) rootView.findViewById(R.id.switchMonitorUpdate)).setThumbTintList(ColorUtils.createCheckedTintList(Color.LTGRAY, categoryColor));
                    ((SwitchCompat) rootView.findViewById(R.id.switchMonitorUpdate)).setTrackTintList(ColorUtils.createCheckedTintList(Color.LTGRAY, categoryColor));
                }
            }

        }
        catch (Exception ex) {
            Log.e(LogTags.TAG, "Error in onViewCreated", ex);
        }
    }

    public void updatePriceText(float price) {
        // Example: a price of 0 shows the free label and hides the currency, while 3.5 shows
        // "3.50" followed by the symbol of the record's currency, or the default symbol when it
        // has none.
        priceValue.setText(price == 0 ? getActivity().getString(R.string.price_free) : String.format("%.2f", price));
        if(price == 0) {
            rootView.findViewById(R.id.txtAppDetailPriceCurrency).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.txtAppDetailPriceCurrency).setVisibility(View.VISIBLE);
            if (appInfo.getCurrency() != null) {
                ((TextView) rootView.findViewById(R.id.txtAppDetailPriceCurrency)).setText(AppSettings.getInstance().getCurrencySymbol(appInfo.getCurrency()));
            } else {
                ((TextView) rootView.findViewById(R.id.txtAppDetailPriceCurrency)).setText(AppSettings.currencySymbol);
            }
        }
    }

    /**
     * Copies the package name as plain text and confirms with a toast.
     */
    protected void copyPackageName() {
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("Package Name", appInfo.getPackageName()));
        Toast.makeText(app, "Package name copied to clipboard", Toast.LENGTH_SHORT).show();
    }

    /**
     * Writes first, then reloads, so refreshViews reads back exactly what was saved; the broadcast
     * comes last and its echo is skipped through skipNextMessage.
     */
    protected void saveAndRefresh() {
        DatabaseHelper.updateInstalledAppInfo(getActivity(), appInfo, false);
        refreshViews();
        notifyAppChanged();
    }

    /**
     * Four outcomes: success before Android 8 shows a created toast, failure on 8 or later shows a
     * cannot-create toast, failure before 8 shows a generic error, and success on 8 or later shows
     * the shortcut warning. Exceptions are only logged.
     */
    protected void createShortcut(String shortcutName, String packageName, String activityName, Bitmap icon, String iconPath) {
        try {
            boolean bResult = ShortcutUtils.pinAppShortcut(getActivity(), shortcutName, packageName, activityName, icon);
            if (bResult && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
                Toast.makeText(getContext(), getActivity().getString(R.string.shortcut_created_or_replaced), Toast.LENGTH_SHORT).show();
            } else if (!bResult && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                Toast.makeText(getContext(), R.string.cannot_create_shortcut, Toast.LENGTH_LONG).show();
            } else if (!bResult) {
                Toast.makeText(getContext(), R.string.generic_error, Toast.LENGTH_LONG).show();
            } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                showShortcutWarning();
            }
        } catch (Exception ex) {
            Log.e(LogTags.TAG, "Error creating shortcut", ex);
        }
    }
}
