/*
 * Renders personal tags as filter rows with a name, an app count and an icon, and tracks which
 * positions are selected. getView highlights a row when it is in checkedItems (filled by
 * selectTags, setChecked or toggleChecked) or when its name matches a filter held in
 * SearchFilters. Row dimensions are read once from resources on the first inflation, then scaled
 * by the name and count percentages on every bind. sortTags reorders the backing list by name or
 * by stored sort index, and refresh reloads preferences before sorting.
 */
package app.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.db.InstalledAppInfo;
import com.dalrovo.android.justinstalled.db.PersonalTags;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.dto.SearchFilters;
import com.dalrovo.android.justinstalled.utils.AppUtils;
import com.dalrovo.android.justinstalled.utils.AppDbUtils;
import com.dalrovo.android.justinstalled.utils.ThemeUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class TagFilterAdapter extends ArrayAdapter {

    protected ThemeUtils.ThemeAttributes themeAttributes;


    /**
     * Cached child views of one row, kept as the view's tag so rebinding a recycled row skips
     * findViewById. position records where the row was first inflated and is not updated on reuse.
     */
    public static class TagViewHolder {
        Integer position;
        ViewGroup container;
        TextView nameView;
        ViewGroup countLayout;
        TextView countView;
        ImageView iconView;

        int nameScalePercent = 100;
        int countScalePercent = 100;

    }

    protected int layoutResId;
    private boolean scaleDown;
    private boolean checkable;
    protected boolean showCount;
    /**
     * -1 marks the base sizes as not yet measured. getView fills all six on the first inflation,
     * and applyScaledSizes must not run before that.
     */
    private int iconSize = -1;
    private int iconWidth = -1;
    private float nameTextSize = -1;
    private float countTextSize = -1;
    private int countTextWidth = -1;
    private int minHeight = -1;
    /**
     * The last position drawn as selected; it is public and can also be set through
     * setActivePosition.
     */
    public int activePosition = -1;
    private int nameScalePercent = 100;
    private int countScalePercent = 100;

    /**
     * Maps a list position to its checked state. setChecked stores only true values, deleting on
     * false, but getSelectedTags still checks each value.
     */
    protected SparseBooleanArray checkedItems = new SparseBooleanArray();


    public TagFilterAdapter(Context context, int layoutResId, List<PersonalTags> tagList, boolean scaleDown, boolean showCount, ThemeUtils.ThemeAttributes attributes ) {
        super(context, layoutResId, tagList);
        this.layoutResId = layoutResId;
        this.scaleDown = scaleDown;
        this.showCount = showCount;
        this.themeAttributes = attributes;
    }

    public void selectTags(InstalledAppInfo selInfo) {
        // Replaces any previous selection with the tags of the given app.
        checkedItems.clear();

        List<PersonalTags> selTags = selInfo.getTags(getContext(), false);
        for(PersonalTags tmpTag : selTags){
            // Each of the app's tags is matched by id against every adapter item, so the cost is
            // tags times items, and each match marks its position checked.
            for (int i=0; i < getCount(); i++) {
                PersonalTags item = (PersonalTags) getItem(i);
                if(item.getId().compareTo(tmpTag.getId()) == 0) {
                    checkedItems.put(i, true);
                }
            }
        }
    }

    protected void applyScaledSizes(TagViewHolder viewHolder) {
        // Percentages become factors: 80 gives 0.8, so a 48 px icon becomes round(38.4) = 38 px.
        float scaleName = (float)nameScalePercent/100f;
        float scaleCount = (float)countScalePercent/100f;
        if(nameScalePercent == 100) {
            viewHolder.container.setMinimumHeight(minHeight);
            viewHolder.nameView.setTextSize(nameTextSize);
            viewHolder.countView.setTextSize(countTextSize);
            viewHolder.countView.setHeight(countTextWidth);
            viewHolder.countView.setWidth(countTextWidth);
            viewHolder.countView.setMinWidth(countTextWidth);
            viewHolder.countView.getLayoutParams().width =countTextWidth;
            viewHolder.iconView.getLayoutParams().height= iconSize;
            viewHolder.iconView.getLayoutParams().width= iconSize;
            viewHolder.countLayout.getLayoutParams().width = iconWidth;
        }else{
            viewHolder.container.setMinimumHeight(Math.round((float)minHeight * scaleName));
            // Text sizes are in sp and are rounded to whole sp after scaling: 14 sp at 90% gives
            // round(12.6) = 13 sp.
            viewHolder.nameView.setTextSize(Math.round(nameTextSize * scaleName));
            viewHolder.countView.setTextSize(Math.round(countTextSize * scaleName));
            viewHolder.countView.setHeight(Math.round((float)countTextWidth * scaleName));
            viewHolder.countView.setWidth(Math.round((float)countTextWidth * scaleName));
            viewHolder.countView.setMinWidth(Math.round((float)countTextWidth * scaleName));
            viewHolder.countView.getLayoutParams().width =Math.round((float)countTextWidth * scaleName);
            viewHolder.iconView.getLayoutParams().height= Math.round((float)iconSize * scaleName);
            viewHolder.iconView.getLayoutParams().width= Math.round((float)iconSize * scaleName);
            viewHolder.countLayout.getLayoutParams().width = Math.round((float)iconWidth * scaleName);
        }

        // With the global count-scale flag on, the count percentage overrides the name scale for
        // both text sizes and the count box. It does not change the icon, the container height or
        // the count layout width.
        if(PrefsManager.applyCountScale) {
            viewHolder.nameView.setTextSize(Math.round(nameTextSize * scaleCount ));
            viewHolder.countView.setTextSize(Math.round(countTextSize * scaleCount));
            viewHolder.countView.setHeight(Math.round((float) countTextWidth * scaleCount));
            viewHolder.countView.setWidth(Math.round((float) countTextWidth * scaleCount));
            viewHolder.countView.setMinWidth(Math.round((float) countTextWidth * scaleCount));
            viewHolder.countView.getLayoutParams().width = Math.round((float) countTextWidth * scaleCount);
        }
    }

    @Override public View getView(int position, View view, ViewGroup parent) {
        TagViewHolder viewHolder;

        final PersonalTags item = (PersonalTags) getItem(position);


        if (view == null) {
            // The context must be an Activity because its inflater is used; any other Context
            // throws ClassCastException here.
            view = ((Activity)getContext()).getLayoutInflater().inflate(layoutResId, parent, false);

            viewHolder = new TagViewHolder();
            viewHolder.container = view.findViewById(R.id.container);
            viewHolder.countLayout = view.findViewById(R.id.layTagCount);
            viewHolder.nameView = view.findViewById(R.id.txtTagName);

            // Name visibility is set only when a row is inflated, so a later change to
            // tagsOnlyByColor reaches recycled rows only once they are recreated.
            if(PrefsManager.tagsOnlyByColor)
                viewHolder.nameView.setVisibility(View.GONE);
            else
                viewHolder.nameView.setVisibility(View.VISIBLE);

            viewHolder.countView = view.findViewById(R.id.txtTagCount);

            viewHolder.iconView = view.findViewById(R.id.imgTagIcon);

            viewHolder.position = position;
            view.setTag(viewHolder);

            // Base sizes are measured once from the first inflated row
            if(iconSize == -1) {
                iconSize = getContext().getResources().getDimensionPixelSize(R.dimen.tags_filter_icon_size);
                iconWidth = getContext().getResources().getDimensionPixelSize(R.dimen.tags_filter_lay_icon_width);
                // Text sizes are read back in pixels and converted to sp, because the later
                // single-argument setTextSize calls take sp.
                nameTextSize = AppDbUtils.pxToSp(getContext(), viewHolder.nameView.getTextSize());
                countTextSize = AppDbUtils.pxToSp(getContext(), viewHolder.countView.getTextSize());
                countTextWidth = getContext().getResources().getDimensionPixelSize(R.dimen.tags_filter_tagscount_text_width);
                minHeight = getContext().getResources().getDimensionPixelSize(R.dimen.tags_filter_container_min_height);
            }
        }	else {
            viewHolder = (TagViewHolder) view.getTag();
        }

        // Sizes are reapplied on every bind because the scale percentages can change between
        // binds.
        applyScaledSizes(viewHolder);

        if (scaleDown) {
            viewHolder.nameView.setScaleX(0.8f);
            viewHolder.nameView.setScaleY(0.8f);
        }

        // A row is highlighted when it is checked, or when its tag name equals the current tag
        // filter or the current package filter.
        if(checkedItems.get(position, false) ||
                (SearchFilters.currentTagFilter != null && SearchFilters.currentTagFilter.compareTo(((PersonalTags) getItem(position)).getTagName()) == 0) ||
                (SearchFilters.currentPackageFilter != null && SearchFilters.currentPackageFilter.compareTo(((PersonalTags) getItem(position)).getTagName()) == 0)) {
            activePosition = position;
            boolean darkTheme = (themeAttributes != null) ? themeAttributes.darkTheme : ThemeUtils.darkTheme;

            // The background is one of two fixed ARGB colors chosen by the dark flag.
            // themeAttributes, when set, takes precedence over the global ThemeUtils flag.
            viewHolder.container.setBackgroundColor(Color.parseColor(darkTheme ? "#AAD3D3D3"  : "#55222222"));
            int shadowColor = (themeAttributes != null) ?
                    (themeAttributes.darkTheme ? Color.WHITE : Color.DKGRAY)
                    : (ThemeUtils.darkTheme ? Color.WHITE : Color.DKGRAY);

            viewHolder.nameView.setShadowLayer(2, 1, 1, shadowColor);
            viewHolder.iconView.setScaleX(1.2f);
            viewHolder.iconView.setScaleY(1.2f);
        } else  {
            viewHolder.container.setBackgroundColor(Color.TRANSPARENT);
            viewHolder.nameView.setBackgroundColor(Color.TRANSPARENT);
            viewHolder.nameView.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
            viewHolder.iconView.setScaleX(1.0f);
            viewHolder.iconView.setScaleY(1.0f);
        }

        viewHolder.nameView.setText(((PersonalTags) getItem(position)).getTagName());

        // A tag matching the package filter is struck through and its count hidden. Otherwise the
        // flag is cleared with a mask so reused rows lose it.
        if(AppUtils.equals(((PersonalTags) getItem(position)).getTagName(),SearchFilters.currentPackageFilter)) {
            viewHolder.nameView.setPaintFlags(viewHolder.nameView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            viewHolder.countView.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.nameView.setPaintFlags(viewHolder.nameView.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
            viewHolder.countView.setVisibility(View.VISIBLE);
        }

        if(viewHolder.countView != null && showCount)  {
            viewHolder.countView.setText(""+((PersonalTags) getItem(position)).getCount());
        }

        // When counts are off, the count view becomes GONE, overriding the VISIBLE set just above.
        if(!showCount && viewHolder.countView != null)  {
            viewHolder.countView.setVisibility(View.GONE);
        }

        if(AppUtils.isNullOrEmpty(item.getTagIconPath())) {
            viewHolder.iconView.setImageResource(R.drawable.tag_vect);
        }else{
            Picasso.with(getContext()).load("file:///" + item.getTagIconPath())
                    .noPlaceholder().into(viewHolder.iconView);
        }

        // The tag color tints only the default tag drawable, using MULTIPLY. Custom icons and tags
        // with color 0 get the filter cleared.
        if(item.getTagColor() != 0 && AppUtils.isNullOrEmpty(item.getTagIconPath())) {
            viewHolder.iconView.setColorFilter(item.getTagColor(), PorterDuff.Mode.MULTIPLY);
        } else {
            viewHolder.iconView.setColorFilter(null);
        }

        return view;
    }

    public void setCheckable(boolean checkable) {
        this.checkable = checkable;
    }

    /**
     * Returns whether the percentage changed, so the caller can decide whether to redraw; nothing
     * is redrawn here.
     */
    public boolean setNameScale(int nameScalePercent) {
        boolean changed = (nameScalePercent != this.nameScalePercent);
        this.nameScalePercent = nameScalePercent;
        return changed;
    }

    public boolean setCountScale(int countScalePercent) {
        boolean changed = (countScalePercent != this.countScalePercent);
        this.countScalePercent = countScalePercent;
        return changed;
    }


    public void toggleChecked(int position) {
        setChecked(position, !checkedItems.get(position));
    }

    public void setChecked(int position, boolean value) {
        if (value)
            checkedItems.put(position, value);
        else
            checkedItems.delete(position);
        // setChecked notifies the list so the highlight redraws, while selectTags and
        // clearSelection leave that to the caller.
        notifyDataSetChanged();
    }


    public List<PersonalTags> getSelectedTags() {
        List<PersonalTags> retValues = new ArrayList<>();
        // Every checked entry is visited and the tag at its position is collected.
        int count = checkedItems.size();
        // Walks the SparseBooleanArray by index and uses keyAt for each position, so selected tags
        // come out in ascending position order.
        for (int i = 0; i < count; i+=1) {
            if (checkedItems.valueAt(i)) {
                retValues.add((PersonalTags) getItem(checkedItems.keyAt(i)));
            }
        }
        return retValues;
    }

    public void clearSelection() {
        if (checkedItems != null)
            checkedItems.clear();
    }

    public void sortTags() {
        // byName comes from preferences: true sorts names case-insensitively, false sorts by
        // stored sort index.
        final boolean byName = PrefsManager.getTagsSort(getContext(), false);
        sort(new Comparator() {
            @Override public int compare(Object o1, Object o2) {
                return compareTags((PersonalTags) o1, (PersonalTags) o2);
            }

            private int compareTags(PersonalTags tag1, PersonalTags tag2) {
                if (byName) {
                    return tag1.getTagName().compareToIgnoreCase(tag2.getTagName());
                } else {
                    // Tags with no stored index hold Integer.MAX_VALUE, and two such tags are
                    // ordered by id: ids 7 and 3 give 4, putting id 3 first.
                    if (tag1.getSortIdx() == Integer.MAX_VALUE && tag2.getSortIdx() ==Integer.MAX_VALUE) {
                        return tag1.getId() - tag2.getId();
                    } else {
                        return tag1.getSortIdx() - tag2.getSortIdx();
                    }
                }
            }
        });
    }

    public void setActivePosition(int activePosition) {
        this.activePosition = activePosition;
    }

    public void refresh() {
        // Preferences are reloaded first so sortTags reads the current sort mode.
        PrefsManager.reloadPreferences(getContext());
        sortTags();
    }
}
