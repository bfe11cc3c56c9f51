/*
 * Binds rows of an installed-apps cursor to a list, with check marks, search highlighting, app
 * icons and an alphabet fast-scroll index. newView inflates a row and stores an AppViewHolder as
 * its tag. bindView reads id, package and name from the cursor and sets the check state, either
 * from the "sidebar_blacklist" preferences or by comparing the row id with filterId. It records
 * that state in checkedStates, keyed by app id. The section methods use an AlphabetIndexer over
 * appNameNormalized only while SearchFilters sorts by name, and only rebuildIndex renews that
 * index from the current cursor. onClick and onLongClick forward taps to the listeners of the list
 * given to setParentList.
 */
package app.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckedTextView;

import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.db.InstalledAppInfo;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.dto.SearchFilters;
import com.dalrovo.android.justinstalled.utils.SearchUtils;
import com.dalrovo.android.justinstalled.utils.StringUtils2;
import com.dalrovo.android.justinstalled.utils.ThemeUtils;
import com.squareup.picasso.Picasso;
import logging.LogTags;

import java.util.HashMap;

import app.widget.AlphabetIndexer;

public class AppListCursorAdapter extends CursorAdapter implements View.OnClickListener, View.OnLongClickListener, SectionIndexer, IndexerProvider {

    /**
     * When non-null, this is the one app id that bindView shows as checked; when null, check
     * states come from the blacklist preferences.
     */
    private Integer filterId = null;

    /**
     * Maps an Integer app id to a Boolean check state. bindView overwrites the entry of each row
     * it binds, so a toggle made through toggleChecked lasts only until that row is bound again.
     */
    protected HashMap checkedStates = new HashMap();

    protected BitmapFactory.Options decodeOptions;

    protected boolean multiSelect = false;

    private AlphabetIndexer indexer;

    private boolean hideDuplicates;

    protected AdapterView parentList = null;

    /**
     * True after the two-argument constructor: newView then hides the check box and bindView does
     * not show it.
     */
    protected boolean hideChecks = false;

    /**
     * Preferences file read with the package name as key; a missing key counts as unchecked.
     */
    protected SharedPreferences blacklistPrefs;

    public String lastQuery = null;

    /**
     * The cast to int matches the Integer keys stored by bindView and toggleChecked; a Long key
     * would never be found. An id with no entry counts as unchecked.
     */
    public boolean isChecked(long id) {
        return (checkedStates.containsKey((int)id)
                && ((Boolean)checkedStates.get ((int)id)).booleanValue());
    }

    @Override
    public AlphabetIndexer getIndexer() {
        return indexer;
    }

    @Override
    public void bindView(View row, Context context, Cursor cursor) {
        AppViewHolder holder = (AppViewHolder) row.getTag();

        holder.appId = InstalledAppInfo.getId(cursor);
        String activityName = InstalledAppInfo.getActivityName(cursor);
        // Position and id are kept so that onClick and onLongClick can report them to the list's
        // listeners.
        holder.position = cursor.getPosition();
        holder.packageName = InstalledAppInfo.getPackageName(cursor);

        if (!hideChecks) {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.bringToFront();
        }
        row.findViewById(R.id.layoutSafeZoneRight).setClickable(false);
        // Example with filterId 7: the row with id 7 is checked, and every other row is shown and
        // stored as unchecked.
        if (null == filterId) {
            boolean checked = blacklistPrefs.getBoolean(holder.packageName, false);
            holder.checkBox.setChecked( checked );
            checkedStates.put(holder.appId, checked);
        } else {
            holder.checkBox.setChecked( StringUtils2.equalsInteger(holder.appId, filterId) );
            checkedStates.put(holder.appId, StringUtils2.equalsInteger(holder.appId, filterId) );
        }
        // A row without a package is the empty-result placeholder
        if (holder.packageName == null) {
            // The placeholder shows the no-results text only when the preference asks for it or a
            // search filter is active; otherwise the row stays blank.
            if (!PrefsManager.showNoResults && !SearchFilters.hasAnyFilter()) {
                holder.nameView.setVisibility(View.INVISIBLE);
                return;
            } else {
                holder.nameView.setVisibility(View.VISIBLE);
                holder.nameView.setText(R.string.no_results);
                return;
            }
        }

        // Visibility is reset because a recycled row may have been hidden as a placeholder.
        holder.nameView.setVisibility(View.VISIBLE);
        if (InstalledAppInfo.isHidden(cursor)) holder.nameView.setTextColor(ThemeUtils.textColorPrimaryLight);
        else holder.nameView.setTextColor(ThemeUtils.textColorPrimary);
        // A row with no name gets this filler label, and further down it also gets the
        // question-mark icon instead of a loaded one.
        String appName = InstalledAppInfo.getAppName(cursor) == null ? "...." : InstalledAppInfo
                .getAppName(cursor);
        // The text query takes precedence; while it is non-empty, the name query is ignored.
        if ((SearchFilters.currentTextQuery != null)
                && (SearchFilters.currentTextQuery.length() > 0)) {
            SpannableString spanString = new SpannableString(appName);

            // The span covers the first occurrence of the returned match in appName. For example,
            // "Maps" with match "ap" highlights characters 1 to 3.
            String match = SearchUtils.extractMatch(appName, SearchFilters.currentTextQuery);

            if ((match != null) && (match.length() > 0)) {
                spanString.setSpan(new BackgroundColorSpan(
                        Color.parseColor("#aad0d0d0")),
                        appName.indexOf (match),
                        appName.indexOf (match) + match.length(),
                        0);
            }
            holder.nameView.setText(spanString, TextView.BufferType.SPANNABLE);
        } else {
            if ((SearchFilters.currentNameQuery != null)
                    && (SearchFilters.currentNameQuery.length() > 0)) {
                SpannableString spanString = new SpannableString(appName);
                // Matching ignores case by comparing upper-cased copies, and the index found there
                // is applied to the original name. For example, "Camera" with query "me" is found
                // at 2, so characters 2 to 4 are highlighted.
                if (appName.toUpperCase().indexOf(
                        SearchFilters.currentNameQuery.toUpperCase()) >= 0) {
                    spanString.setSpan(
                            new BackgroundColorSpan(Color.parseColor("#aad0d0d0")),
                            appName.toUpperCase().indexOf(
                                    SearchFilters.currentNameQuery.toUpperCase()),
                            appName.toUpperCase().indexOf(
                                    SearchFilters.currentNameQuery.toUpperCase()) + SearchFilters.currentNameQuery.length(),
                            0);
                }
                holder.nameView.setText(spanString, TextView.BufferType.SPANNABLE);
            } else {
                holder.nameView.setText(appName);
            }
        }

        if (holder.logoView != null) {
            try {
                // Uninstalled apps get a red cross and nameless apps a question mark. Other apps
                // load their icon file through Picasso, sized to the view and showing a
                // placeholder while it loads.
                if (InstalledAppInfo.isUninstalled(cursor)) {
                    holder.logoView.setImageResource(R.drawable.red_x);
                } else {
                    if (InstalledAppInfo.getAppName(cursor) != null) {
                        Picasso.with(context).load("file:///" + InstalledAppInfo.getAppIconPath(cursor)).fit().placeholder(R.drawable.android_logo_placeholder).into(holder.logoView);
                    } else {
                        holder.logoView.setImageResource(R.drawable.ic_question);
                    }
                }
            } catch (Exception e) {
                // Any failure while choosing or loading the icon falls back to the question mark
                // and is logged, so the rest of the row stays bound.
                holder.logoView.setImageResource(R.drawable.ic_question);
                Log.e(LogTags.TAG, "Error in adpater "
                        + e.getMessage());
            }
        }

    }

    public AppListCursorAdapter(Context context, Cursor cursor) {
        this (context, cursor, true);
        // Set after the chained constructor has already run rebuildIndex, which does not read this
        // flag.
        hideChecks = true;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // Outside name sort, or before an index exists, every section maps to position 0.
        if ((indexer == null) || (SearchFilters.currentSortOrder != SearchFilters.SortOrder.NAME)) {
            return 0;
        }
        int position = indexer.getPositionForSection(sectionIndex);

        // A negative result from the indexer is clamped to 0, so the list is never sent to a
        // negative position.
        return position < 0 ? 0 : position;
    }

    @Override
    public int getSectionForPosition(int position) {
        if ((indexer == null) || (SearchFilters.currentSortOrder != SearchFilters.SortOrder.NAME)) {
            return 0;
        } else {
            return indexer.getSectionForPosition(position);
        }
    }

    @Override
    public Object[] getSections() {
        if ((indexer == null) || (SearchFilters.currentSortOrder != SearchFilters.SortOrder.NAME)) {
            // A null result means there are no section labels while the list is not sorted by
            // name.
            return null;
        }

        return indexer.getSections();
    }

    public void resetCheckedStates() {
        // The map is replaced rather than cleared, and rows bound afterwards fill it again.
        checkedStates = new HashMap();
    }

    public void rebuildIndex() {
        Cursor c = getCursor();

        lastQuery = null;

        // The old indexer is detached from the cursor's observers before it is replaced, so it
        // stops receiving change callbacks.
        if (indexer != null) c.unregisterDataSetObserver(indexer);

        indexer = new AlphabetIndexer(c, c
                .getColumnIndex("appNameNormalized"), "1ABCDEFGHIJKLMNOPQRSTUVWXYZ");

        indexer.changeCursor(c);

        // Makes the list drop its current view of the data and bind the rows again.
        notifyDataSetInvalidated();
    }

    public void setFilterId(int filterId) {
        this.filterId = filterId;
    }

    public void setParentList (AdapterView parent) {
        this.parentList = parent;
    }

    /**
     * An id without an entry becomes checked; otherwise its Boolean flips. For example, if 5 maps
     * to false, toggleChecked(5) leaves true.
     */
    public void toggleChecked(int itemIdx) {
        if (checkedStates.containsKey(itemIdx)) {
            checkedStates.put(itemIdx, !((Boolean)checkedStates.get(itemIdx)).booleanValue());
        } else checkedStates.put(itemIdx, true);
    }

    public void toggleRow(int itemIdx, View row) {
        toggleChecked (itemIdx);
        if (null != row) {
            AppViewHolder holder = (AppViewHolder)row.getTag();
            // The entry always exists here, because toggleChecked has just written it.
            holder.checkBox.setChecked( ((Boolean)checkedStates.get(itemIdx)).booleanValue() );
        }
    }

    public void toggleRowById(long appId, View row) {
        // Narrowing to int matches the Integer keys of checkedStates.
        toggleRow((int)appId, row);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View row = inflater.inflate(R.layout.row_plain_app_list, null);
        AppViewHolder holder = new AppViewHolder();
        holder.row = row.findViewById(R.id.rowContainer);
        holder.nameView = (TextView) row.findViewById(R.id.appName);
        holder.logoView = (ImageView) row.findViewById(R.id.imgLogo);
        holder.checkBox = (AppCompatCheckedTextView) row.findViewById(R.id.appChecked);
        if (hideChecks) {
            holder.checkBox.setVisibility(View.GONE);
        }
        // The logo carries the holder too, so onClick and onLongClick can read position and id
        // from whichever of the two views was tapped.
        holder.logoView.setTag(holder);
        row.setTag(holder);

        return (row);
    }

    @Override
    public void onClick(View view) {
        AppViewHolder holder = (AppViewHolder)view.getTag();

        // Reports the holder's cursor position and app id as if the row had been clicked.
        // setParentList must have been called first.
        parentList.getOnItemClickListener().onItemClick(parentList, view, holder.position, holder.appId);
    }

    @Override
    public boolean onLongClick(View view) {
        // Without a long-click listener on the list, the event is left unconsumed.
        if (parentList.getOnItemLongClickListener() != null) {
            AppViewHolder holder = (AppViewHolder)view.getTag();

            return parentList.getOnItemLongClickListener().onItemLongClick(parentList, view, holder.position, holder.appId);
        }
        return false;
    }

    public AppListCursorAdapter(Context context, Cursor cursor, boolean autoRequery) {
        this(context, cursor, autoRequery, false);
    }

    public AppListCursorAdapter(Context context, Cursor cursor, boolean autoRequery, boolean hideDuplicates) {
        this(context, cursor, autoRequery, hideDuplicates, null);
    }

    public AppListCursorAdapter(Context context, Cursor cursor, boolean autoRequery, boolean hideDuplicates, Integer filterId) {
        super(context, cursor, autoRequery);

        this.decodeOptions = new BitmapFactory.Options();

        this.filterId = filterId;
        this.hideDuplicates = hideDuplicates;

        // A 16 KiB scratch buffer for bitmap decoding.
        decodeOptions.inTempStorage = new byte[16 * 1024];

        blacklistPrefs = context.getSharedPreferences("sidebar_blacklist", 0);

        // The index is built here from getCursor(), so the cursor must be non-null at
        // construction.
        rebuildIndex();
    }

    /**
     * Per-row cache: newView fills the views, and bindView fills id, position and package.
     */
    public static class AppViewHolder {
        View row;
        TextView nameView;
        ImageView logoView;
        AppCompatCheckedTextView checkBox;
        Integer appId;
        Integer position;
        String packageName;
    }
}
