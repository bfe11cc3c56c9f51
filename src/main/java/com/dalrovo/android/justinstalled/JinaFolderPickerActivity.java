/*
 * Lets the user pick a folder or a personal tag and turns that choice into one of three outcomes.
 * These are a folder shortcut returned to the caller via setResult, a home-screen widget bound to
 * a folder, or, when opened with ACTION_SEND, a saved web shortcut filed in the chosen folder.
 * onCreate picks the mode. A widget already mapped to a folder goes straight to its dialog;
 * otherwise a ListView is built over a MergeAdapter of headers, folders and, outside share mode,
 * tags. In share mode an AsyncTask fetches an icon for the shared URL, and its loading flag holds
 * item clicks behind a progress dialog. The dialog helpers report back through the implemented
 * listener interfaces.
 */
package com.dalrovo.android.justinstalled;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;

import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.db.DatabaseHelper;
import com.dalrovo.android.justinstalled.db.FolderItems;
import com.dalrovo.android.justinstalled.db.Folders;
import com.dalrovo.android.justinstalled.db.PersonalTags;
import com.dalrovo.android.justinstalled.db.ShortcutIntent;
import com.dalrovo.android.justinstalled.db.ShortcutIntentIntf;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.utils.AppSettings;
import com.dalrovo.android.justinstalled.utils.AppDbUtils;
import com.dalrovo.android.justinstalled.utils.LocaleHelper;
import com.dalrovo.android.justinstalled.utils.ShortcutUtils;
import com.dalrovo.android.justinstalled.utils.StringUtils2;
import com.dalrovo.android.justinstalled.utils.ThemeUtils;

import app.adapters.FoldersListAdapter;
import app.adapters.TagGridAdapter;
import app.sidebar.prefs.AppEvent2;
import app.folders.ConversionListener;
import app.folders.FolderEditHelper;
import app.folders.ShortcutEditCaller;
import app.folders.FolderShortcutCreateHelper;
import app.folders.ShortcutEditHelper;
import app.folders.TagChooserHelper;
import app.swipe.EventDispatcher;
import logging.LogTags;
import merge.MergeAdapter;

import java.io.ByteArrayOutputStream;
import java.util.List;

public class JinaFolderPickerActivity extends AppCompatActivity
      implements EventDispatcher, ConversionListener, FolderEditHelper.FolderEditListener, ShortcutEditCaller {

   protected JustInstalledApplication app;
   protected FoldersListAdapter folderAdapter;
   protected TagGridAdapter tagAdapter;
   protected MergeAdapter folderAdapterGroup;

   private ListView listView;

   /**
    * True from the icon task's onPreExecute until it posts or is cancelled. While it is true, a
    * share-mode item click only shows the progress dialog and saves nothing.
    */
   protected boolean loading;
   /**
    * Stays null unless the PARENT_FOLDER_ID extra is present, and is passed as-is to
    * getAllFoldersFiltered.
    */
   private Integer parentFolderId = null;
   private boolean sharing = false;
   private String sharedUrl = null;
   private String sharedSubject = null;
   /**
    * Written by the icon task's background thread and read on a click only once loading is false.
    * If no icon was found it stays null, and the shortcut is saved without a stored icon.
    */
   private Bitmap sharedIcon = null;
   /**
    * Created only in share mode. It is set back to null when the shared URL is invalid, which
    * stops the posted executeIconTask from running it.
    */
   private AsyncTask iconTask;
   protected ProgressDialog progressDialog;
   /**
    * True when the launch intent carried appWidgetId. A folder choice then configures that widget
    * instead of returning a shortcut.
    */
   private boolean fromWidget = false;
   private boolean widgetConfigured = false;
   private int widgetId;
   private ThemeUtils.ThemeAttributes themeAttributes;
   private FolderShortcutCreateHelper folderDialog;
   private FolderEditHelper liveFolderDialog;

   /**
    * Builds the tappable "new folder" row: an icon followed by a label. Passing true to
    * createLabel keeps the label from getting the title text style.
    */
   private View createNewFolderRow() {
      LinearLayout retVal = new LinearLayout(this);
      retVal.setOrientation(LinearLayout.HORIZONTAL);
      LinearLayout.LayoutParams lpContainer = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      lpContainer.width = ViewGroup.LayoutParams.MATCH_PARENT;
      lpContainer.height = ViewGroup.LayoutParams.WRAP_CONTENT;
      retVal.setLayoutParams(lpContainer);
      retVal.setGravity(Gravity.CENTER_VERTICAL);

      retVal.addView(createIconView(R.drawable.ic_create_new_folder_white_48dp));

      TextView lblTxt = (TextView) createLabel(getString(R.string.new_folder), true);

      retVal.addView(lblTxt);
      return retVal;
   }

   private View createIconView(int drawableResId) {
      AppCompatImageView retVal = new AppCompatImageView(this);
      retVal.setImageResource(drawableResId);
      // The tint is applied only on a light theme, using the theme's second accent color. On a
      // dark theme the icon keeps its own colors.
      if (!themeAttributes.darkTheme) {
         retVal.setColorFilter(themeAttributes.colorAccent2);
      }

      LinearLayout.LayoutParams lpContainer = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      lpContainer.width = ViewGroup.LayoutParams.WRAP_CONTENT;
      lpContainer.height = ViewGroup.LayoutParams.WRAP_CONTENT;
      // The 20dp right margin separates the icon from the label that follows it in
      // createNewFolderRow.
      lpContainer.rightMargin = AppDbUtils.dpToPxCompat(this, 20);
      lpContainer.gravity = Gravity.CENTER;
      retVal.setLayoutParams(lpContainer);
      return retVal;
   }

   private View createLabel(String label, Boolean... useCustomTheme) {
      TextView lblTxt = new TextView(this);
      lblTxt.setGravity(Gravity.CENTER);

      // Any flag argument at all, even false, skips the title style; only a call with no flag gets
      // it. Example: createLabel("", true) yields an unstyled empty spacer, while
      // createLabel(getString(R.string.choose_folder)) yields a title-styled heading.
      if (useCustomTheme == null || useCustomTheme.length == 0) {
         lblTxt.setTextAppearance(this, R.style.TextAppearance_AppCompat_Title);
      }

      lblTxt.setText(label);
      return lblTxt;
   }

   /**
    * Returns a 1dp-tall bar in the accent color that fills the width. marginTop and marginBottom
    * are given in dp and converted to pixels.
    */
   private View createDivider(int marginTop, int marginBottom) {
      LinearLayout row = new LinearLayout(this);
      row.setOrientation(LinearLayout.HORIZONTAL);
      LinearLayout.LayoutParams lpContainer = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      lpContainer.width = ViewGroup.LayoutParams.MATCH_PARENT;
      lpContainer.height = AppDbUtils.dpToPxCompat(this, 1);
      lpContainer.topMargin = AppDbUtils.dpToPxCompat(this, marginTop);
      lpContainer.bottomMargin = AppDbUtils.dpToPxCompat(this, marginBottom);
      row.setLayoutParams(lpContainer);

      row.setBackgroundColor(themeAttributes.colorAccent2);
      return row;
   }

   private void executeIconTask() {
      try {
         // An AsyncTask can be executed only once, so it runs only while it is still PENDING. A
         // null, cancelled or finished task is left alone, and any failure is logged.
         if (iconTask != null && iconTask.getStatus() == android.os.AsyncTask.Status.PENDING) {
            iconTask.execute();
         }
      } catch (Exception e) {
         Log.e(LogTags.TAG, "Error in onCreate", e);
      }
   }

   @Override
   public void onShortcutItemSelected(Object data) {
      showDoneAndFinish((ShortcutIntentIntf) data);
   }

   @Override
   public void onShortcutSelected(Object data) {
      onShortcutSaved((ShortcutIntentIntf) data);
   }

   @Override
   public void onShortcutResult(Intent retVal, Integer iconResId) {
      if (retVal == null) {
         onCancelled();
      } else {
         setResult(RESULT_OK, retVal);
         finish();
      }
   }

   @Override
   protected void attachBaseContext(Context base) {
      super.attachBaseContext(LocaleHelper.wrapWithSystemLocale(base));
   }

   @Override
   public void onSelected(AppEvent2 event) {
   }

   @Override
   public void onFolderUpdated(Folders folder) {
   }

   @Override
   public void onFolderCreated(Folders result) {
      Folders rootFolder = Folders.getRoot(this);
      DatabaseHelper.createFolderItem(this,
            new FolderItems(rootFolder, result));

      AppSettings.notifyShouldRefreshFolder(this, rootFolder.getId(), -1);
      try {
         if (result.getFolderIconPath() == null) {
            final Bitmap folderIcon = result.getDefaultBitmap(this);
            final ByteArrayOutputStream stream = new ByteArrayOutputStream();
            folderIcon.compress(Bitmap.CompressFormat.PNG, 100, stream);
            result.setFolderIcon(stream.toByteArray());
         }
         onShortcutResult(ShortcutUtils.folderShortcutIntent(this, result, false), null);
      } catch (Exception e) {
         Log.e(LogTags.TAG, "Error in onFolderCreated", e);
      }
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      // Preferences are reloaded and the theme applied before super.onCreate so the window is
      // created with that theme. themeAttributes is read only afterwards, from the theme just
      // applied.
      PrefsManager.reloadPreferences(this);
      ThemeUtils.applyMainTheme(this);
      super.onCreate(savedInstanceState);
      themeAttributes = ThemeUtils.ThemeAttributes.fromThemeUtils();
      app = (JustInstalledApplication) getApplication();
      if (app != null) {
         JustInstalledApplication.trackPageView("/JinaFolderPickerShown");
      }
      // When icons are not hidden and cookies have not been accepted, the user is sent to the main
      // activity and this task is removed instead of showing the picker.
      if (!AppSettings.hideIcons && !JustInstalledApplication.cookiesAccepted) {
         startActivity(new Intent(this, JinaMainActivity.class));
         closeTask();
      } else {

         Bundle extras = getIntent().getExtras();
         if (extras != null && extras.containsKey("appWidgetId")) {
            fromWidget = true;

            // A transparent window background leaves only the widget dialog visible over the home
            // screen.
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            widgetId = extras.getInt("appWidgetId",
                  AppWidgetManager.INVALID_APPWIDGET_ID);
            // a widget that already has a folder assigned goes straight to its dialog
            int widgetFolderId = PrefsManager.getWidgetFolderKey(this,
                  widgetId);
            if (widgetFolderId >= 0) {
               widgetConfigured = true;
               Folders rootFolder = DatabaseHelper.getFolder(this, widgetFolderId);
               if (rootFolder != null) {
                  folderDialog = new FolderShortcutCreateHelper(
                        this,
                        ThemeUtils.defaultBackgroundSolid,
                        ThemeUtils.defaultToolbarBackground
                  );
                  folderDialog.showWidgetDialog(rootFolder,
                        getString(R.string.widget_folders_label),
                        getString(R.string.folder_name),
                        R.drawable.icon_folder, false,
                        widgetId, this);
                  setContentView(R.layout.empty_layout);
               } else {
                  // The stored folder id no longer resolves to a folder, so the user is told and
                  // the activity ends.
                  Toast.makeText(app, R.string.corrupted_folder, Toast.LENGTH_SHORT).show();
                  finish();
               }
               return;
            } else {
               widgetConfigured = false;
            }
         }
         if (getIntent().hasExtra("PARENT_FOLDER_ID")) {
            parentFolderId = getIntent().getIntExtra("PARENT_FOLDER_ID", -1);
         }

         setContentView(R.layout.activity_jina_folder_picker);

         loading = false;
         // Share mode is entered only for ACTION_SEND. The shared text is taken as the URL, and
         // the subject, if any, becomes the shortcut name.
         if (StringUtils2.equals(android.content.Intent.ACTION_SEND, getIntent().getAction())) {
            sharing = true;
            sharedUrl = getIntent().getStringExtra(android.content.Intent.EXTRA_TEXT);
            iconTask = new AsyncTask() {
               @Override
               protected Object doInBackground(Object[] params) {
                  Bitmap icon;
                  // Runs on a background thread. Two URL prefixes map to bundled icons, and any
                  // other URL has its icon fetched from the site itself.
                  if (sharedUrl.startsWith("https://1drv.ms")) {
                     icon = AppDbUtils.getDrawableBitmap(JinaFolderPickerActivity.this,R.drawable.ic_onedrive);
                  } else if (sharedUrl.startsWith("https://drive.google.com/file")) {
                     icon = AppDbUtils.getDrawableBitmap(JinaFolderPickerActivity.this,R.drawable.google_drive_logo_icon);
                  } else {
                     icon = StringUtils2.fetchWebsiteIcon(JinaFolderPickerActivity.this, sharedUrl);
                  }
                  // A null result leaves sharedIcon unchanged, so the shortcut simply gets no
                  // custom icon.
                  if (icon != null) {
                     sharedIcon = icon;
                  }
                  return null;
               }

               @Override
               protected void onCancelled(Object o) {
                  // Cancelling, for example from onPause, clears loading just as completion does,
                  // so clicks are not blocked by the progress dialog forever.
                  loading = false;
                  hideProgressDialog();
               }

               @Override
               protected void onPostExecute(Object o) {
                  loading = false;
                  hideProgressDialog();
               }

               @Override
               protected void onPreExecute() {
                  loading = true;
               }
            };
            // Posted to the list view so the task starts on a later turn of the main thread, after
            // onCreate returns. By then the invalid-URL branch below may have set iconTask to
            // null, and executeIconTask then does nothing.
            findViewById(R.id.lstFolders).post(() -> executeIconTask());
            if (getIntent().hasExtra(Intent.EXTRA_SUBJECT)) {
               sharedSubject = getIntent().getStringExtra(Intent.EXTRA_SUBJECT);
            } else {
               sharedSubject = null;
            }

            Log.d(LogTags.TAG, String.format("JinaFolderPickerActivity.onCreate: %s: %s", sharedUrl, sharedSubject));
            // The null-or-empty check comes first, and both cases show the invalid-shortcut
            // dialog. Closing that dialog finishes the activity through dismissAndFinish.
            if (StringUtils2.isNullOrEmpty(sharedUrl) || !URLUtil.isValidUrl(sharedUrl)) {
               new AlertDialog.Builder(this)
                     .setTitle(R.string.invalid_shortcut)
                     .setIcon(ThemeUtils.darkTheme ? R.drawable.ic_warning_white_18dp :
                           R.drawable.ic_warning_black_24dp)
                     .setMessage(R.string.invalid_shortcut_msg)
                     .setPositiveButton(R.string.ok, ((dialog, which) -> dismissAndFinish(dialog, which)))
                     .show();
               iconTask = null;
               return;
            }
         }

         findViewById(R.id.btnFolderPickerCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               setResult(RESULT_CANCELED);
               finish();
            }
         });

         listView = (ListView) findViewById(R.id.lstFolders);
         listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

               Folders folder = null;
               // A personal tag is first turned into a folder through convertAndAddTag, and the
               // root folder is refreshed. If that conversion throws, folder stays null after the
               // error toast. Any row that is neither a tag nor a folder only shows a toast.
               if (parent.getItemAtPosition(position) instanceof PersonalTags) {
                  try {
                     folder = Folders.convertAndAddTag(app, null,
                           (PersonalTags) parent.getItemAtPosition(position));
                     final Folders rootFolder = Folders.getRoot(JinaFolderPickerActivity.this);
                     AppSettings.notifyShouldRefreshFolder(app,
                           rootFolder.getId(), -1);
                  } catch (Exception e) {
                     Log.e(LogTags.TAG, "Error in onItemClick", e);
                     Toast.makeText(app, R.string.generic_error, Toast.LENGTH_SHORT).show();
                  }
               } else if (parent.getItemAtPosition(position) instanceof Folders) {
                  folder = (Folders) parent.getItemAtPosition(position);
               } else {
                  Toast.makeText(app, R.string.item_problem, Toast.LENGTH_SHORT).show();
                  return;
               }

               if (sharing) {
                  // While the icon is still loading, the click only opens the progress dialog, and
                  // the user must tap again once it closes. Example: tapping during the fetch
                  // shows the spinner, and onPostExecute hides it.
                  if (loading) {
                     showProgressDialog();
                  } else {
                     // The shortcut intent is built from the shared URL and tied to the chosen
                     // folder. It is renamed to the subject, given the fetched icon, saved, and
                     // linked to the folder. The saved copy is then opened in the edit dialog.
                     final Intent shortcut = StringUtils2.createShortcutIntent(JinaFolderPickerActivity.this, sharedUrl);
                     final ShortcutIntent si = new ShortcutIntent(JinaFolderPickerActivity.this, shortcut, folder.getId());
                     if (sharedSubject != null) {
                        si.setShortcutName(sharedSubject);
                     }
                     if (sharedIcon != null) {
                        si.saveIconToFile(JinaFolderPickerActivity.this, sharedIcon);
                     }
                     ShortcutIntent savedSi = DatabaseHelper.createShortcutIntent(JinaFolderPickerActivity.this,
                           si);
                     DatabaseHelper.createFolderItem(JinaFolderPickerActivity.this,
                           new FolderItems(folder, savedSi));
                     new ShortcutEditHelper(JinaFolderPickerActivity.this,
                           themeAttributes,
                           themeAttributes.defaultBackgroundSolid,
                           themeAttributes.defaultToolbarBackground).showDialog(savedSi, false);
                  }
               } else {
                  folderDialog = new FolderShortcutCreateHelper(
                        JinaFolderPickerActivity.this, ThemeUtils.defaultBackgroundSolid, ThemeUtils.defaultToolbarBackground
                  );
                  // The folder id is stored for the widget before the dialog is shown. The next
                  // launch for the same widget id then takes the early-return path in onCreate.
                  if (fromWidget && folder != null) {
                     PrefsManager.saveWidgetFolderKey(JinaFolderPickerActivity.this,
                           widgetId, folder.getId());
                     folderDialog.showWidgetDialog(folder,
                           getString(R.string.widget_folders_label),
                           getString(R.string.folder_name),
                           R.drawable.icon_folder, false,
                           widgetId, JinaFolderPickerActivity.this);
                  } else if (folder != null) {
                     folderDialog.showShortcutDialog(folder,
                           getString(R.string.create_folder_shortcut),
                           getString(R.string.folder_name),
                           R.drawable.icon_folder, false,
                           JinaFolderPickerActivity.this);
                  }
               }
            }
         });

         // In share mode the list is a heading plus folders only. Otherwise the order is: divider,
         // spacer, new-folder row, spacer, divider, folder heading, folders, divider, live-folder
         // heading, then the tag list built from folderList.
         folderAdapterGroup = new MergeAdapter();
         List<Folders> folderList = DatabaseHelper.getAllFoldersFiltered(this, parentFolderId, false, false);
         folderAdapter = new FoldersListAdapter(this, folderList, true, themeAttributes);
         if (sharing) {
            folderAdapterGroup.addView(createLabel(getString(R.string.choose_folder)));
            folderAdapterGroup.addAdapter(folderAdapter);
         } else {
            List tags = TagChooserHelper.buildTagListExcluding(this, null, folderList);
            tagAdapter = new TagGridAdapter(this, R.layout.row_tag_simple_list, tags, themeAttributes);
            View newFolderRow = createNewFolderRow();
            newFolderRow.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                  liveFolderDialog = new FolderEditHelper(JinaFolderPickerActivity.this, themeAttributes, JinaFolderPickerActivity.this);
                  liveFolderDialog.showEditFolderDialog(null, false);
               }
            });

            folderAdapterGroup.addView(createDivider(0, 5));
            folderAdapterGroup.addView(createLabel("", true));
            folderAdapterGroup.addView(newFolderRow);
            folderAdapterGroup.addView(createLabel("", true));
            folderAdapterGroup.addView(createDivider(5, 5));
            folderAdapterGroup.addView(createLabel(getString(R.string.choose_folder)));
            folderAdapterGroup.addAdapter(folderAdapter);
            folderAdapterGroup.addView(createDivider(0, 5));
            folderAdapterGroup.addView(createLabel(getString(R.string.add_jina_live_folder)));
            folderAdapterGroup.addAdapter(tagAdapter);
         }

         listView.setAdapter(folderAdapterGroup);
      }
   }

   @Override
   protected void onPause() {
      super.onPause();
      try {
         // An unfinished fetch is cancelled with interruption, which also clears loading through
         // onCancelled. The task is not restarted on resume, because executeIconTask runs only
         // PENDING tasks, so a later save has no fetched icon.
         if (iconTask != null && iconTask.getStatus() != android.os.AsyncTask.Status.FINISHED) {
            iconTask.cancel(true);
         }
      } catch (Exception e) {
         Log.e(LogTags.TAG, "Error in onPause", e);
      }
      hideProgressDialog();
   }

   @Override
   protected void onResume() {
      super.onResume();
      // Closes any spinner left open from before the pause.
      hideProgressDialog();
   }

   @Override
   public void onCancelled() {
      setResult(RESULT_CANCELED);
      finish();
   }

   @Override
   public void refresh() {
   }

   private void dismissAndFinish(DialogInterface dialog, int which) {
      dialog.dismiss();
      finish();
   }

   protected void showProgressDialog() {
      // A new, non-cancellable dialog is made on each call. It closes only through
      // hideProgressDialog, which runs when the task ends and on pause or resume.
      progressDialog = new ProgressDialog(this);
      progressDialog.setCancelable(false);
      progressDialog.setMessage(getString(R.string.loading_icon));
      progressDialog.setIndeterminate(true);
      progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      progressDialog.show();
   }

   public void closeTask() {
      finishAndRemoveTask();
   }

   protected void hideProgressDialog() {
      // Closing can fail if the dialog's window is gone; that failure is logged instead of
      // crashing the activity.
      try {
         if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
         }
      } catch (Exception e) {
         Log.e(LogTags.TAG, "Error in hideProgressDialog", e);
      }
   }

   /**
    * Uses the application context for the toast, so it stays visible after this activity finishes.
    */
   public void showDoneAndFinish(ShortcutIntentIntf si) {
      Toast.makeText(app, R.string.action_done, Toast.LENGTH_SHORT).show();
      finish();
   }

   public void onShortcutSaved(ShortcutIntentIntf result) {
   }
}
