/*
 * Builds and shows a three-page dialog for choosing what a folder entry should launch. Page one
 * lists a URL-entry row, plus every ACTION_CREATE_SHORTCUT activity when that is requested. Page
 * two lists stored shortcut intents, filtered by the search field, and page three lists
 * SettingsShortcutRegistry entries. createChooserDialog must run first, because it creates the
 * receiver, adapters, pager and dialog that onItemClick and onResult use afterwards. A click
 * either reports straight to the ItemPicker, opens a URL-entry dialog, or starts an external
 * shortcut activity whose result comes back through onResult, which then reports it and closes the
 * chooser.
 */
package app.folders;

import static logging.LogTags.TAG;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.dalrovo.android.common.receivers.JinaResultReceiver;
import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.BaseHelperActivity;
import com.dalrovo.android.justinstalled.db.DatabaseHelper;
import com.dalrovo.android.justinstalled.db.ResolveInfoWrapper;
import com.dalrovo.android.justinstalled.db.ShortcutIntent;
import com.dalrovo.android.justinstalled.utils.AppDbUtils;
import com.dalrovo.android.justinstalled.utils.AppSettings;
import com.dalrovo.android.justinstalled.utils.AppUtils;
import com.dalrovo.android.justinstalled.utils.ColorUtils;
import com.dalrovo.android.justinstalled.utils.DialogUtils;
import com.dalrovo.android.justinstalled.utils.ThemeUtils.ThemeAttributes;

import app.adapters.ShortcutPickerAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PickerItems implements AdapterView.OnItemClickListener, JinaResultReceiver.ResultListener {

    /**
     * Receives the outcome of a pick: an Intent from a typed URL or an external shortcut activity,
     * a stored ShortcutIntent, or a settings entry. The inherited refresh is called on cancel
     * paths.
     */
    public interface ItemPicker extends Refreshable {
      void onIntentPicked(Intent intent, Object arg);
      void onShortcutIntentPicked(ShortcutIntent shortcutIntent, Object arg);
      void onExistingShortcutPicked(SettingsShortcutRegistry.SettingsShortcutEntry entry, Object arg);
    }

    protected Context context;
    private boolean enabled = true;
    protected ItemPicker listener;
    private String folderName;
    private String chooserTitle;
    /**
     * Opaque value handed back unchanged with list picks and external-activity results; URL picks
     * pass their own markers instead.
     */
    private Object argument;
    /**
     * The chooser dialog, assigned in buildDialog and hidden or dismissed by the click, URL and
     * result handlers.
     */
    protected AlertDialog dialog;
    protected ShortcutPickerAdapter shortcutAdapter;
    protected ShortcutPickerAdapter existingShortcutAdapter;
    protected ShortcutPickerAdapter settingsShortcutAdapter;
    /**
     * Typing here filters existingShortcutAdapter, and reselecting page two clears it.
     */
    private EditText searchField;
    protected ListView shortcutList;
    protected ListView existingShortcutList;
    protected ListView settingsShortcutList;
    /**
     * Carries an external activity's result back to onResult; a new one is made by
     * createChooserDialog and by launchContactShortcut.
     */
    private JinaResultReceiver receiver;
    protected ThemeAttributes theme;
    protected View dialogView;
    protected ViewPager pager;
    protected TabLayout tabLayout;

    /**
     * The title and search hint start as string resources until setTitles replaces them; no views
     * are created until createChooserDialog.
     */
    public PickerItems(
            Context context,
            ThemeAttributes theme,
            ItemPicker listener,
            Object arg) {
        super();
        this.context = context;
        this.listener = listener;
        this.argument = arg;
        this.chooserTitle = context.getResources().getString(R.string.choose_folder);
        this.folderName = context.getResources().getString(R.string.folder_name);
        this.enabled = true;
        this.theme = theme;
    }

    /**
     * Returns a raw list whose first element is always a CreateShortcutItem. A ResolveInfoWrapper
     * for each shortcut activity follows, in label order, only when showSystemActivityEntry is
     * true; with false, page one offers only manual URL entry.
     */
    private List queryShortcutActivities(boolean showSystemActivityEntry) {
        Intent shortcutsIntent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
        List<ResolveInfo> shortcutResolveInfos = context.getPackageManager().queryIntentActivities(shortcutsIntent, 0);
        // Labels are compared with String.compareTo, so ordering is case-sensitive: "Zeta" sorts
        // before "alpha".
        Collections.sort(shortcutResolveInfos, (r1, r2) -> compareResolveInfoLabels(r1, r2));
        List finalResolveInfos = new ArrayList();
        finalResolveInfos.add(new CreateShortcutItem());
        if (showSystemActivityEntry) {
            for (Object shortcutObject: shortcutResolveInfos) {
                ResolveInfo shortcutResolveInfo = (ResolveInfo) shortcutObject;
                ActivityInfo ai = shortcutResolveInfo.activityInfo;
                // Leaves out the activity whose package is this app and whose class name matches
                // the one given, so the chooser does not list that picker activity.
                if (AppUtils.equals(context.getApplicationContext().getPackageName(), ai.applicationInfo.packageName) &&
                        AppUtils.equals("com.dalrovo.android.justinstalled.JinaFolderPickerActivity", ai.name)) {
                    continue;
                }

                finalResolveInfos.add(new ResolveInfoWrapper(shortcutResolveInfo, context));
                Log.d(TAG, String.format("ShortcutsPickerActivity.onCreate: %s - %s", ai.applicationInfo.packageName, ai.name));
            }
        }
        return finalResolveInfos;
    }

    /**
     * Stateless marker row; onItemClick recognises it by its type and opens the URL dialog.
     */
    public class CreateShortcutItem {
        public CreateShortcutItem() {
        }
    }

    private Intent createUrlIntent(String url) {
        if (AppUtils.isNullOrEmpty(url)) {
            return null;
        }
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "https://" + url;
        }
        return AppUtils.createShortcutIntent(context, url);
    }

    private int compareResolveInfoLabels(ResolveInfo resolveInfo1, ResolveInfo resolveInfo2) {
        return resolveInfo1.loadLabel(context.getPackageManager()).
                toString().
                compareTo(resolveInfo2.loadLabel(context.getPackageManager()).toString());
    }

    /**
     * Hides all three page views, then shows only the one for tabIndex, so an index outside 0 to 2
     * leaves every page hidden. Each lookup is null-checked, so a layout lacking a page is
     * tolerated.
     */
    private void updateTabVisibility(View rootView, int tabIndex) {
        if (rootView.findViewById(R.id.tab1) != null) {
            rootView.findViewById(R.id.tab1).setVisibility(View.GONE);
        }
        if (rootView.findViewById(R.id.tab2) != null) {
            rootView.findViewById(R.id.tab2).setVisibility(View.GONE);
        }
        if (rootView.findViewById(R.id.tab3) != null) {
            rootView.findViewById(R.id.tab3).setVisibility(View.GONE);
        }
        switch(tabIndex) {
            case 0:
                if (rootView.findViewById(R.id.tab1) != null) {
                    rootView.findViewById(R.id.tab1).setVisibility(View.VISIBLE);
                }
                break;
            case 1:
                if (rootView.findViewById(R.id.tab2) != null) {
                    rootView.findViewById(R.id.tab2).setVisibility(View.VISIBLE);
                }
                break;
            case 2:
                if (rootView.findViewById(R.id.tab3) != null) {
                    rootView.findViewById(R.id.tab3).setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    /**
     * Feeds the pager the page views already inflated in rootView instead of creating new ones,
     * and links it to the tab strip when the layout has one. Tab selection, reselection and swipes
     * all go through updateTabVisibility, so only the current page is shown.
     */
    private void setupPager(View rootView) {
        pager = rootView.findViewById(R.id.pager);

        PagerAdapter pagerAdapter = new PagerAdapter() {
            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                View page = null;
                switch (position) {
                    case 0:
                        page = rootView.findViewById(R.id.tab1);
                        break;
                    case 1:
                        page = rootView.findViewById(R.id.tab2);
                        break;
                    case 2:
                        page = rootView.findViewById(R.id.tab3);
                        break;
                }
                if (page != null) {
                    container.removeView(page);
                    container.addView(page);
                }
                return page;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {}

            // Must agree with the three cases in instantiateItem, getPageTitle and
            // updateTabVisibility.
            @Override
            public int getCount() {
                return 3; // Number of tabs
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                // The page object is the view itself, so an identity check is enough.
                return view == (View) object;
            }

            @Nullable
            @Override
            public CharSequence getPageTitle(int position) {
                // The default title is never reached through the pager, since getCount limits
                // positions to 0 to 2.
                switch (position) {
                    case 0: return context.getString(R.string.create_new_shortcut);
                    case 1: return context.getString(R.string.existing_shortcuts);
                    case 2: return context.getString(R.string.system_settings);
                    default: return "Shortcuts";
                }
            }
        };

        TabLayout.OnTabSelectedListener onTabSelectedListener = new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                updateTabVisibility(rootView, tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // Leaving page two, which holds the search field, hides the soft keyboard; any
                // failure there is only logged.
                if (tab.getPosition() == 1) {
                    try {
                        ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(rootView.getWindowToken(), 0);
                    } catch (Exception e) {
                        Log.e(TAG, "Error in onTabUnselected", e);
                    }
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                updateTabVisibility(rootView, tab.getPosition());
                // Reselecting page two clears the search text, and through the TextWatcher this
                // also resets the existing-shortcut filter.
                if (tab.getPosition() == 1) {
                    searchField.getText().clear();
                }
            }
        };

        // Swipes update page visibility the same way tab clicks do.
        TabLayout.TabLayoutOnPageChangeListener onPageSelected = new TabLayout.TabLayoutOnPageChangeListener(tabLayout) {
            @Override
            public void onPageSelected(int position) {
                updateTabVisibility(rootView, position);
            }
        };


        // The adapter is set first, so setupWithViewPager can read page titles when it builds the
        // tabs.
        pager.setAdapter(pagerAdapter);
        if (rootView.findViewById(R.id.tabs) != null) {
            tabLayout = rootView.findViewById(R.id.tabs);
            tabLayout.setOnTabSelectedListener(onTabSelectedListener);
            tabLayout.setupWithViewPager(pager);
            pager.addOnPageChangeListener(onPageSelected);
        }
    }


    /**
     * Builds the chooser around dialogView, which createChooserDialog must have inflated, and
     * stores it in the dialog field. Its only button is labelled cancel but registered as
     * positive, and it just asks the listener to refresh before the dialog closes.
     */
    private AlertDialog buildDialog() {
        dialog =  new AlertDialog.Builder(context)
                .setCustomTitle(AppUtils.createDialogTitleView(context, chooserTitle, this.theme.textColorPrimary))
                .setPositiveButton(R.string.cancel,  new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        if (listener != null) {
                            listener.refresh();
                        }
                    }
                }).
                setView(dialogView).
                create();
        // Adjust-resize lets the lists shrink instead of being covered when the keyboard opens for
        // the search field.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // A dialog shown from a non-Activity context has no activity window token, so it is given
        // an overlay window type on API 26 and later, and the system alert type below that.
        if (!AppSettings.isActivityContext(context)) {
            Log.v(TAG, String.format("ShortcutChooserHelper.showDialog: NOT ACTIVITY"));
            dialog.getWindow().setType(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }

        DialogUtils.showThemed(dialog, this.theme.colorAccent, true, false, true, true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(this.theme.textColorPrimary);

        try {
            // The window background uses the theme's solid background colour after
            // AppDbUtils.stripAlpha; errors are logged, and the dialog is still returned.
            if (theme != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(AppDbUtils.stripAlpha(theme.defaultBackgroundSolid)));
            }
        } catch (Exception e) {
            Log.e(TAG, "Error in show", e);
        }

        return dialog;
    }

    /**
     * Opens a second dialog over the chooser for typing one URL, or several separated by
     * whitespace. Cancel refreshes the listener, while OK turns the text into intents and closes
     * both dialogs once they are delivered.
     */
    private void showUrlDialog() {
        // Text is drawn at 0.8 alpha of the theme's primary colour, and the hint is derived from
        // that with a further 0.5 factor.
        int fontColor = AppDbUtils.withAlpha(this.theme.textColorPrimary, 0.8f);
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View urlAlertDialogView = layoutInflater.inflate(R.layout.lay_dialog_edit_with_icon, null);
        EditText txtTagName = (EditText) urlAlertDialogView.findViewById(R.id.editText);
        ProgressBar progressBar = urlAlertDialogView.findViewById(R.id.progressBar);
        txtTagName.setHint("www.google.com");
        txtTagName.setMaxLines(1);
        txtTagName.setTextColor(fontColor);
        txtTagName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        txtTagName.setHintTextColor(AppDbUtils.withAlpha(fontColor, 0.5d));

        AlertDialog urlDialog = new AlertDialog.Builder(context).
                setCustomTitle(AppUtils.createDialogTitleView(context, context.getString(R.string.insert_url), fontColor)).
                setPositiveButton(R.string.ok, null).
                setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        if (listener != null) {
                            listener.refresh();
                        }
                    }
                }).
                setView(urlAlertDialogView).
                create();
        View.OnClickListener urlClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String possibleUrl = txtTagName.getText().toString().trim();
                // Splits on runs of whitespace: "a.com b.org" gives two entries. A single word, or
                // empty text (which yields one empty string), takes the else branch.
                String[] possibleUrlArray = possibleUrl.split("\\s+");

                if (possibleUrlArray != null && possibleUrlArray.length > 1) {
                    // Provo a vedere se il testo è una lista di URL!
                    for (int i = 0; i < possibleUrlArray.length; i++) {
                        possibleUrl = possibleUrlArray[i];
                        Intent intent = createUrlIntent(possibleUrl);
                        // Every URL but the last carries DONT_REFRESH and the last carries null,
                        // so the listener can tell when the batch ends. No icons are fetched on
                        // this path.
                        listener.onIntentPicked(intent, i == possibleUrlArray.length -1 ? null : "DONT_REFRESH");
                    }
                    try {
                        urlDialog.dismiss();
                        dialog.dismiss();
                    } catch (Exception e) {
                        Log.e(TAG, "Error in onClick", e);
                    }
                } else {
                    // The single entry is normalised again here only to get the address used to
                    // fetch the site icon; it matches what createUrlIntent built.
                    Intent intent = createUrlIntent(possibleUrl);
                    {
                        String urlToTag = possibleUrl;
                        if (!urlToTag.startsWith("http://") && !urlToTag.startsWith("https://")) {
                            urlToTag = "https://" + possibleUrl;
                        }

                        final String fetchUrl = urlToTag;
                        final Intent urlIntent = intent;
                        // For a valid intent, the icon is fetched off the UI thread while the
                        // progress bar shows, and the pick is reported from onPostExecute on the
                        // UI thread. Empty input skips this and closes both dialogs without
                        // reporting anything.
                        if (urlIntent != null) {
                            if (progressBar != null) {
                                progressBar.setVisibility(View.VISIBLE);
                            }
                            AsyncTask task = new AsyncTask() {
                                @Override
                                protected Bitmap doInBackground(Object[] objects) {
                                    return fetchIcon((Void[]) objects);
                                }

                                @Override
                                protected void onPostExecute(Object bitmap) {
                                    onIconFetched((Bitmap) bitmap);
                                }

                                protected Bitmap fetchIcon(Void... voids) {
                                    return AppUtils.fetchWebsiteIcon(context, fetchUrl);
                                }

                                protected void onIconFetched(Bitmap bitmap) {
                                    // The fetched icon travels with the intent inside an IconLabel
                                    // labelled EDIT_AFTER instead of the constructor's argument.
                                    listener.onIntentPicked(urlIntent, new IconLabel(bitmap, "EDIT_AFTER"));

                                    try {
                                        urlDialog.dismiss();
                                        dialog.dismiss();
                                    } catch (Exception e) {
                                        Log.e(TAG, "Error in onClick", e);
                                    }
                                }
                            };
                            // The empty Void array only satisfies execute's varargs; fetchIcon
                            // ignores it.
                            task.execute(new Void[0]);
                        } else {
                            try {
                                urlDialog.dismiss();
                                dialog.dismiss();
                            } catch (Exception e) {
                                Log.e(TAG, "Error in onClick", e);
                            }
                        }

                    }
                }
            }
        };

        // Same window-type handling as in buildDialog, for contexts that are not activities.
        if (!AppSettings.isActivityContext(context)) {
            Log.v(TAG, String.format("ShortcutChooserHelper.showDialog: NOT ACTIVITY"));
            urlDialog.getWindow().setType(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }

        DialogUtils.showThemed(urlDialog, this.theme.colorAccent, true, false, true, true);
        urlDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(this.theme.textColorPrimary);

        try {
            if (theme != null) {
                urlDialog.getWindow().setBackgroundDrawable(new ColorDrawable(AppDbUtils.stripAlpha(theme.defaultBackgroundSolid)));
            }
        } catch (Exception e) {
            Log.e(TAG, "Error in show", e);
        }

        urlDialog.show();
        // The OK listener is attached only after show, when the button exists. Replacing it
        // overrides AlertDialog's dismiss-on-click, so the URL dialog stays open until urlClick
        // closes it, for example while the icon is fetched.
        urlDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(urlClick);

        ((ViewGroup.MarginLayoutParams)txtTagName.getLayoutParams()).leftMargin = AppDbUtils.dpToPx(context, 10);
        ((ViewGroup.MarginLayoutParams)txtTagName.getLayoutParams()).topMargin = AppDbUtils.dpToPx(context, 20);
        ((ViewGroup.MarginLayoutParams)txtTagName.getLayoutParams()).rightMargin = AppDbUtils.dpToPx(context, 10);
    }

    /**
     * Starts the contacts app's shortcut-creation component through BaseHelperActivity with a
     * fresh receiver. The resulting shortcut reaches onResult just like a pick from page one.
     */
    public void launchContactShortcut() {
        receiver = new JinaResultReceiver(1, new Handler());
        receiver.setListener(this);

        ComponentName componentName = new ComponentName("com.android.contacts", "com.android.contacts.ContactShortcut");
        Intent intent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(componentName);

        BaseHelperActivity.startLaunchRequest(context, intent, receiver);
    }

    /**
     * Only dialogs built afterwards see the new values, because createChooserDialog reads the hint
     * and buildDialog reads the title.
     */
    public void setTitles(String title, String folderName) {
        this.chooserTitle = title;
        this.folderName = folderName;
    }

    /**
     * Creates the receiver, inflates the layout, fills the three lists, hooks the search filter,
     * sets up the pager, and then builds and themes the dialog through buildDialog. It must
     * precede any click or result handling, and calling it again replaces every one of these
     * objects.
     */
    public AlertDialog createChooserDialog(boolean showSystemActivityEntry) {
        receiver = new JinaResultReceiver(1, new Handler());
        receiver.setListener(this);
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        dialogView = layoutInflater.inflate(R.layout.dialog_choose_shortcut, null);

        dialogView.findViewById(R.id.tabs).setBackgroundColor(theme.defaultToolbarBackground);
        ((TabLayout)dialogView.findViewById(R.id.tabs))
                .setTabTextColors(AppDbUtils.getTextColorWithAlpha(theme.defaultToolbarBackground, 0.5f),
                        AppDbUtils.getContrastTextColor(theme.defaultToolbarBackground));

        shortcutList = (ListView) dialogView.findViewById(R.id.lstChooseShortcut);
        existingShortcutList = (ListView) dialogView.findViewById(R.id.lstChooseExistingShortcut);
        settingsShortcutList = (ListView) dialogView.findViewById(R.id.lstChooseSettingsShortcut);
        searchField = (EditText) dialogView.findViewById(R.id.txtTagToSearch);
        searchField.setHint(folderName);
        searchField.setTextColor(theme.textColorPrimary);
        searchField.setHintTextColor(theme.textColorPrimary);
        searchField.getBackground().setColorFilter(theme.textColorPrimary, PorterDuff.Mode.SRC_IN);
        // Tinting compound drawables needs API 23 or later; older devices keep the default
        // drawable tint.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            searchField.
                    setCompoundDrawableTintList(
                            ColorUtils.createTintList(
                                    searchField.getCurrentTextColor()));
        }

        shortcutAdapter = new ShortcutPickerAdapter(context, theme, queryShortcutActivities(showSystemActivityEntry));
        shortcutList.setAdapter(shortcutAdapter);
        // All three lists share this object as their click listener, and onItemClick tells them
        // apart by the clicked item's type, not by which list it came from.
        shortcutList.setOnItemClickListener((android.widget.AdapterView.OnItemClickListener) this);

        existingShortcutAdapter = new ShortcutPickerAdapter(context, theme, DatabaseHelper.getAllDistincShortcutIntents(context));
        existingShortcutList.setAdapter(existingShortcutAdapter);
        existingShortcutList.setOnItemClickListener((android.widget.AdapterView.OnItemClickListener) this);

        settingsShortcutAdapter = new ShortcutPickerAdapter(context, theme, SettingsShortcutRegistry.getShortcutEntries(context));
        settingsShortcutList.setAdapter(settingsShortcutAdapter);
        settingsShortcutList.setOnItemClickListener((android.widget.AdapterView.OnItemClickListener) this);

        searchField.addTextChangedListener(new TextWatcher(){
            public void afterTextChanged(Editable s) {}
            public void beforeTextChanged(CharSequence s,int start,int count,int after){}
            // Only the existing-shortcuts list is filtered; adapter errors are logged and typing
            // continues.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    existingShortcutAdapter.applyFilter(s);
                } catch (Exception e) {
                    Log.e(TAG, "Error in onTextChanged", e);
                }
            }
        });

        setupPager(dialogView);

        return buildDialog();
    }
    /**
     * Dispatches by item type. A shortcut activity is launched with the receiver, and the chooser
     * is only hidden so that onResult can dismiss it later. Stored intents and settings entries go
     * straight to the listener with argument, and then the chooser is dismissed. The URL row opens
     * the URL dialog on top of the still-open chooser.
     */
    @Override
    public void onItemClick(AdapterView parent, View view, int pos, long id) {
        if (parent.getAdapter().getItem(pos) instanceof ResolveInfoWrapper) {
            ActivityInfo ai = ((ResolveInfoWrapper)parent.getAdapter().getItem(pos)).getResolveInfo().activityInfo;
            ComponentName componentName = new ComponentName(ai.applicationInfo.packageName, ai.name);
            Intent intent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setComponent(componentName);

            BaseHelperActivity.startLaunchRequest(context, intent, receiver);
            dialog.hide();
        } else if (parent.getAdapter().getItem(pos) instanceof ShortcutIntent) {
            listener.onShortcutIntentPicked((ShortcutIntent)parent.getAdapter().getItem(pos), argument);
            dialog.dismiss();
        } else if (parent.getAdapter().getItem(pos) instanceof SettingsShortcutRegistry.SettingsShortcutEntry) {
            listener.onExistingShortcutPicked((SettingsShortcutRegistry.SettingsShortcutEntry)parent.getAdapter().getItem(pos), argument);
            dialog.dismiss();
        } else if (parent.getAdapter().getItem(pos) instanceof CreateShortcutItem) {
            showUrlDialog();
        }
    }

    /**
     * resultCode 0 is Activity.RESULT_CANCELED, so any other code, such as RESULT_OK (-1), counts
     * as success and the created Intent is read from EXTRA_INTENT. A cancel only refreshes the
     * listener. In both cases the chooser, possibly hidden by onItemClick, is dismissed, and a
     * failure there is only logged.
     */
    @Override
    public void onResult(int requestCode, int resultCode, Bundle resultData) {
        if (resultCode != 0) {
            Intent result = (Intent)resultData.getParcelable(Intent.EXTRA_INTENT);
            listener.onIntentPicked(result, argument);
        } else {
            listener.refresh();
        }
        try {
            dialog.dismiss();
        } catch (Exception e) {
            Log.e(TAG, "Error in onReceiveResult", e);
        }
    }

    /**
     * Pairs a fetched icon with a marker label; toString returns just the label, for example
     * EDIT_AFTER for URL picks.
     */
    public class IconLabel {
        public Bitmap icon;
        public String label;

        public IconLabel(Bitmap icon, String label) {
            this.icon = icon;
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }
}
