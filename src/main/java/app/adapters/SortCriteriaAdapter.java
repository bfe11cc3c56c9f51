/*
 * Supplies the choices of a sort spinner, filled from the folder criteria array or the app
 * criteria array depending on foldersMode. Both views turn a position into a sort order through
 * PrefsManager, then into an icon through SearchFilters. The closed spinner shows no text, only a
 * fixed sort icon and the selected order's icon. Dropdown rows show the label with the order icon
 * on the left. Colors come from a FolderSettings title bar color when tinting is on, otherwise
 * from ThemeAttributes given through setThemeAttributes, otherwise they stay as inflated.
 */
package app.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import logging.LogTags;

import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.dto.FolderSettings;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.dto.SearchFilters;
import com.dalrovo.android.justinstalled.utils.AppDbUtils;
import com.dalrovo.android.justinstalled.utils.ThemeUtils;

import java.util.HashSet;

public class SortCriteriaAdapter extends ArrayAdapter {

    private boolean foldersMode;
    private boolean tintEnabled;
    /**
     * Positions whose dropdown rows are collapsed, where null means none. Entries are looked up
     * with an int position, so they must be Integer values.
     */
    private HashSet hiddenPositions;
    private FolderSettings themeInfo;
    private ThemeUtils.ThemeAttributes themeAttributes = null;

    public SortCriteriaAdapter(Context context, int resource) {
        this(context, resource, false);
    }

    public SortCriteriaAdapter(Context context, int resource, boolean foldersMode) {
        // The shorter constructors leave tinting off, with no FolderSettings and no hidden
        // positions.
        this(context,resource,foldersMode,false,null,null);
    }

    public void setThemeAttributes(ThemeUtils.ThemeAttributes themeAttributes) {
        this.themeAttributes = themeAttributes;
    }

    public SortCriteriaAdapter(Context context, int resource, boolean foldersMode, boolean tintEnabled, FolderSettings themeInfo, HashSet hiddenPositions) {
        super(context, resource);
        this.foldersMode = foldersMode;
        this.tintEnabled = tintEnabled;
        this.hiddenPositions = hiddenPositions;
        this.themeInfo = themeInfo;

        addAll(!foldersMode ? context.getResources().getTextArray(R.array.sort_by_criteria) : context.getResources().getTextArray(R.array.sort_by_criteria_folders));
    }

    @Override public View getDropDownView(int position, View convertView, ViewGroup parent) {

        // A hidden position still needs a view, so a zero-height GONE TextView takes its place.
        if(hiddenPositions != null && hiddenPositions.contains(position)){
            TextView v = new TextView(getContext());
            v.setHeight(0);
            v.setVisibility(View.GONE);
            return v;
        }

        // Passing null instead of convertView makes the superclass inflate a fresh row each time,
        // so icons and colors from an earlier row never carry over.
        TextView v = (TextView) super.getDropDownView(position, null, parent);
        if(foldersMode) {
            // Folder mode maps the position with sortOrderFromPosition and app mode with
            // sortOrderFromCriteria. The false flag here differs from the true passed for the same
            // icon in getView.
            v.setCompoundDrawablesWithIntrinsicBounds(SearchFilters.iconForSortOrder(PrefsManager.sortOrderFromPosition(getContext(), position), false), 0, 0, 0);
        }else {
            v.setCompoundDrawablesWithIntrinsicBounds(SearchFilters.iconForSortOrder(PrefsManager.sortOrderFromCriteria(getContext(), position), false), 0, 0, 0);
        }

        if(tintEnabled) {
            if(convertView != null)
                convertView.setBackgroundColor(themeInfo.titleBarColor);
            v.setBackgroundColor(themeInfo.titleBarColor);
            // Text takes the contrast color of the title bar color at 80% alpha, and the same
            // color tints the compound drawables. mutate() keeps that filter from reaching other
            // users of the same drawable.
            int textColor = AppDbUtils.getContrastTextColor(themeInfo.titleBarColor);
            textColor = AppDbUtils.withAlpha(textColor, 0.8f);
            v.setTextColor(textColor);
            try {
                Drawable[] drawables = v.getCompoundDrawables();
                for (Drawable drawable : drawables) {
                    if (drawable != null) {
                        drawable.mutate().setColorFilter(new PorterDuffColorFilter(textColor, PorterDuff.Mode.SRC_IN));
                    }
                }
            } catch (Exception e) {
                Log.e(LogTags.TAG, "Error in getDropDownView", e);
            }
        }else if(themeAttributes != null) {
            if(convertView != null)
                convertView.setBackgroundColor(themeAttributes.defaultToolbarBackground);
            v.setBackgroundColor(themeAttributes.defaultToolbarBackground);
            // Without tinting, the theme's toolbar background is used and the text takes its
            // contrast color at full alpha, with the icons left untinted.
            int textColor = AppDbUtils.getContrastTextColor(themeAttributes.defaultToolbarBackground);
            v.setTextColor(textColor);
        }

        return v;
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);

        TextView v = (TextView) view;
        // Clearing the text and background leaves only the two drawables: a fixed sort icon on the
        // left and the current order's icon on the right.
        v.setText("");
        v.setBackgroundDrawable(null);
        if(foldersMode) {
            v.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_toolbar_sort_alpha, 0, SearchFilters.iconForSortOrder(PrefsManager.sortOrderFromPosition(getContext(), position), true), 0);
        }else {
            v.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_toolbar_sort_alpha, 0, SearchFilters.iconForSortOrder(PrefsManager.sortOrderFromCriteria(getContext(), position), true), 0);
        }

        if(tintEnabled ) {
            // Tinting the closed view needs themeInfo; when it is null, the icons keep their own
            // colors.
            if(themeInfo != null) {
                try {
                    int textColor = AppDbUtils.getContrastTextColor(themeInfo.titleBarColor);
                    textColor = AppDbUtils.withAlpha(textColor, 0.8f);
                    v.setTextColor(textColor);
                    Drawable[] drawables = v.getCompoundDrawables();
                    for (Drawable drawable : drawables) {
                        if (drawable != null) {
                            drawable.mutate().setColorFilter(new PorterDuffColorFilter(textColor, PorterDuff.Mode.SRC_IN));
                        }
                    }
                } catch (Exception e) {
                    Log.e(LogTags.TAG, "Error in getView", e);
                }
            }
        }

        return view;
    }
}
