/*
 * Shows personal tags loaded from the database in a RecyclerView and lets the user click,
 * multi-select or reorder them. The tag list is loaded in the constructor and refilled in place by
 * reload. Each tag's actualPos holds its current index, kept current by sort and onItemMove, and
 * saveSortOrder stores those positions as sort indexes. Reorder mode shows drag handles, ignores
 * clicks and reports long-press drag as enabled. Selection mode shows check boxes and turns clicks
 * into check toggles. Each bind reads icon and label scaling, label lines and shadow settings from
 * PrefsManager.
 */
package adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatCheckedTextView;
import androidx.core.view.MotionEventCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.db.DatabaseHelper;
import com.dalrovo.android.justinstalled.db.PersonalTags;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.utils.AppUtils;
import com.dalrovo.android.justinstalled.utils.AppSettings;
import com.dalrovo.android.justinstalled.utils.AppDbUtils;
import logging.LogTags;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TagGridAdapter extends RecyclerView.Adapter
        implements ItemTouchAdapter
{
    private final Context context;
    /**
     * The same list instance is kept for the adapter's lifetime; reload clears and refills it
     * instead of replacing it.
     */
    private final List<PersonalTags> tags;
    private final TouchStateListener dragListener;
    private final TagActionListener tagActionListener;
    private final float labelTextSize;
    private final float countTextSize;
    private final float countMinWidth;
    private final float iconSize;
    private final float iconGridWidth;
    private final float listIconSize;
    private final float listIconHeight;
    private final float gridIconHeight;
    /**
     * Starts as defaultPadding, but the constructor replaces it with that many dp converted to
     * pixels, which holders use as label bottom padding.
     */
    protected int bottomPadding = defaultPadding;
    public static int defaultPadding = 5;
    /**
     * Explicit label color. When null, the layout's color stays unless label shadows are on, in
     * which case a color is chosen from the dominant background.
     */
    protected Integer textColor = null;
    private boolean reorderMode = false;
    protected boolean selectionMode = false;
    public boolean showAll;

    /**
     * Read from preferences when the adapter is created; both the constructor's load and every
     * reload use the current value of this field.
     */
    public boolean showHidden = PrefsManager.showHiddenTags;

    /**
     * Receives item clicks, check toggles in selection mode and long clicks; none of these are
     * called while reorder mode is on.
     */
    public interface TagActionListener {
        void onItemClicked(View view, PersonalTags tag, int position);
        void onItemCheckToggled(View view, PersonalTags tag, int position);
        boolean onItemLongClicked(View view, PersonalTags tag, int position);
    }

    /**
     * Optional extra for a TagActionListener: a listener that also implements this sees every
     * touch on an item first and can consume it.
     */
    public interface TagTouchInterceptor {
        boolean onTouchIntercept(PersonalTags tag, MotionEvent event);
    }
    public static class TagViewHolder
            extends RecyclerView.ViewHolder
            implements ItemTouchHolder, View.OnClickListener, View.OnLongClickListener
    {
        public TagGridAdapter adapter;
        public final LinearLayout rootLayout;
        public final TextView labelView;
        public final TextView countView;
        public final AppCompatCheckedTextView checkBox;
        public final TextView positionView;
        public final ImageView iconView;
        public final ImageView handleView;
        /**
         * position and tag are set on each bind, so the click handlers report whatever the holder
         * currently shows.
         */
        public int position;
        public PersonalTags tag;
        public TagActionListener listener;
        public float iconScale = 1.0f;
        public float textScale = 1.0f;

        public TagViewHolder(@NonNull View v, TagActionListener listener, TagGridAdapter context) {
            super(v);
            adapter = context;
            this.listener = listener;

            rootLayout = (LinearLayout) v.findViewById(R.id.layTagGridItem);

            labelView = (TextView) v.findViewById(R.id.txtRecycleLabel);
            // Single-line mode fixes the label to one line and pads its bottom with the adapter's
            // padding, which the constructor has already converted to pixels.
            if (PrefsManager.singleLineLabels) {
                labelView.setMinLines(1);
                labelView.setMaxLines(1);
                labelView.setPadding(0,0,0, adapter.bottomPadding);
            }
            countView = (TextView) v.findViewById(R.id.txtRecycleCount);
            checkBox = (AppCompatCheckedTextView) v.findViewById(R.id.chkRecycleChecked);
            positionView = (TextView) v.findViewById(R.id.txtRecyclePos);
            iconView = (ImageView) v.findViewById(R.id.imgRecycleIcon);
            handleView = (ImageView) v.findViewById(R.id.handle);

            v.setOnClickListener(this);
            v.setOnLongClickListener(this);
        }

        @Override
        public void onItemSelected() {
            itemView.setBackgroundColor(Color.LTGRAY);
        }

        @Override
        public void onItemClear() {
            itemView.setBackgroundColor(Color.TRANSPARENT);
        }

        @Override
        public void onClick(View v) {
            // Clicks do nothing in reorder mode; in selection mode the check box is flipped and
            // copied to the tag before the listener is called.
            if (!this.adapter.isReorderMode()) {
                if (this.adapter.selectionMode) {
                    checkBox.setChecked(!checkBox.isChecked());
                    tag.isChecked = checkBox.isChecked();
                    listener.onItemCheckToggled(v, tag, position);
                } else {
                    listener.onItemClicked(v, tag, position);
                }
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (!this.adapter.isReorderMode()) {
                // A long click marks the tag as checked before the listener runs, and the
                // listener's result decides whether the long click is consumed.
                tag.isChecked = true;
                return listener.onItemLongClicked(v, tag, position);
            }
            // In reorder mode the long click is not consumed.
            return false;
        }
    }


    public TagGridAdapter(Context context, TagActionListener listener, TouchStateListener dragListener,
                          boolean showAll, Integer textColor) {
        this.context = context;
        this.showAll = showAll;
        this.dragListener = dragListener;
        this.tagActionListener = listener;
        this.tags = DatabaseHelper.getAllTagsAndCount(context, false, this.showHidden, this.showAll);

        this.labelTextSize = AppDbUtils.pxToSp(context, context.getResources().getDimension(R.dimen.folders_appLabelSize));
        this.countTextSize = AppDbUtils.pxToSp(context, context.getResources().getDimension(R.dimen.folders_appLabelCountSize));
        this.countMinWidth = context.getResources().getDimensionPixelSize(R.dimen.recycle_count_size);
        this.iconSize = context.getResources().getDimension(R.dimen.app_icon_size);
        this.iconGridWidth = context.getResources().getDimension(R.dimen.app_icon_grid_width);
        this.listIconSize = context.getResources().getDimension(R.dimen.app_icon_size);
        // The list and grid icon heights both equal the app icon size dimension; gridIconHeight
        // sets the drag handle's height.
        this.listIconHeight = this.listIconSize;
        this.gridIconHeight = this.listIconHeight;

        // Label bottom padding becomes defaultPadding dp in pixels.
        bottomPadding = AppDbUtils.dpToPxCompat(context, defaultPadding);
        this.textColor = textColor;
    }

    /**
     * Numbers actualPos from 0 in the current list order, so [A,B,C] gives 0, 1, 2; it must run
     * after any change of order.
     */
    private void resetPositions() {
        int cnt = 0;
        for(PersonalTags tag : tags) {
            tag.actualPos = cnt++;
        }
    }

    public void sort(boolean byName) {
        // By name, case is ignored; otherwise tags sort by ascending stored index, so indexes 3
        // and 7 compare as -4 and 3 comes first.
        Collections.sort(this.tags, new Comparator<PersonalTags>() {
            @Override
            public int compare(PersonalTags tag1, PersonalTags tag2) {
                if (byName) {
                    return tag1.getTagName().compareToIgnoreCase(tag2.getTagName());
                } else {
                    return tag1.getSortIdx() - tag2.getSortIdx();
                }
            }
        });
        this.resetPositions();
        try {
            this.notifyDataSetChanged();
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in doSort", e);
        }
    }

    /**
     * Leaves selection mode and unchecks every tag without notifying the adapter, so visible check
     * boxes only change on the next bind.
     */
    public void clearSelection() {
        selectionMode = false;
        for (PersonalTags tag : tags) {
            tag.isChecked = false;
        }
    }

    public List<PersonalTags> getCheckedTags() {
        List<PersonalTags> ret = new ArrayList<>();
        for (PersonalTags tag : tags) {
            if (tag.isChecked) {
                ret.add(tag);
            }
        }
        return ret;
    }

    /**
     * Switching either way reloads tags from the database, which replaces any in-memory order not
     * saved with saveSortOrder; entering reorder mode then renumbers actualPos from the reloaded
     * order.
     */
    public void setReorderMode(boolean reorderMode) {
        this.reorderMode = reorderMode;
        reload();
        if (this.reorderMode) {
            this.resetPositions();
        }
    }

    public boolean isReorderMode() {
        return this.reorderMode;
    }

    public void bindTag(TagViewHolder holder, int position) {
        final TagViewHolder thisHolder = holder;
        // Icon zoom is a percentage raised by 10% and truncated, so 100 gives (int) 110.0 / 100 =
        // 1.1; label zoom 90 gives 0.9.
        float iconScale = (int) (((float) PrefsManager.drawerNewZoomIcons) * 1.1f) / 100f;
        float textScale = ((float) PrefsManager.drawerNewZoomLabels) / 100f;

        PersonalTags tag = this.tags.get(position);
        holder.tag = tag;
        holder.position = position;

        // Set the correct icon scale
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.iconView.getLayoutParams();
        lp.width = lp.height = Math.round(iconSize * iconScale);
        holder.iconView.setLayoutParams(lp);

        // Scale the drag handle
        lp = (RelativeLayout.LayoutParams) holder.handleView.getLayoutParams();
        // The handle is scaled by icon zoom from the grid width and icon height.
        lp.width = Math.round(iconGridWidth * iconScale);
        lp.height = Math.round(gridIconHeight * iconScale);
        holder.handleView.setLayoutParams(lp);

        lp = (RelativeLayout.LayoutParams) holder.countView.getLayoutParams();
        // The count badge is a square of countMinWidth scaled by label zoom, so 40 px at 0.9 gives
        // 36 px.
        lp.width = Math.round(countMinWidth * textScale);
        lp.height = Math.round(countMinWidth * textScale);
        holder.countView.setLayoutParams(lp);

        // These sizes were converted to sp in the constructor, the unit setTextSize uses by
        // default.
        holder.labelView.setTextSize(labelTextSize * textScale);
        holder.countView.setTextSize(countTextSize * textScale);
        holder.countView.setMinWidth((int) (countMinWidth * textScale));

        // Names containing a space get exactly two lines unless single-line labels are on; all
        // other labels get one line.
        if (!PrefsManager.singleLineLabels && tag != null &&
                tag.getTagName() != null && tag.getTagName().contains(" ")) {
            holder.labelView.setMinLines(2);
            holder.labelView.setMaxLines(2);
        } else {
            holder.labelView.setMinLines(1);
            holder.labelView.setMaxLines(1);
        }

        holder.labelView.setText(tag.getTagName());
        // Shows the current position and the stored sort index, for example 2->5.
        holder.positionView.setText(String.valueOf(tag.actualPos + "->" + String.valueOf(tag.getSortIdx())));
        holder.countView.setText(String.valueOf(tag.getCount()));
        // Clears the shadow first because a recycled holder may still carry the previous one.
        holder.labelView.setShadowLayer(0,0,0, Color.TRANSPARENT);
        if (PrefsManager.labelShadow) {
            // The shadow radius and offset are 1 dp in pixels divided by 2.5, at least 1; at 3 px
            // per dp this gives 1.2.
            float shadowSize = Math.max(1, AppDbUtils.dpToPx(context, 1) / 2.5f);
            if (this.textColor != null) {
                holder.labelView.setTextColor(this.textColor);
                // A light text color gets a white shadow and a dark one a black shadow.
                holder.labelView.setShadowLayer(shadowSize, shadowSize, shadowSize, AppDbUtils.isLightColor(this.textColor) ? Color.WHITE : Color.BLACK);
            } else {
                // Without an explicit color, text is white with a black shadow on a light dominant
                // background, and black with a white shadow otherwise.
                holder.labelView.setTextColor(AppDbUtils.isLightColor(PrefsManager.dominantBackground) ? Color.WHITE : Color.BLACK);
                holder.labelView.setShadowLayer(shadowSize, shadowSize, shadowSize, AppDbUtils.isLightColor(PrefsManager.dominantBackground) ? Color.BLACK : Color.WHITE);
            }
        } else if (this.textColor != null) {
            holder.labelView.setTextColor(this.textColor);
        }
        if (reorderMode) {
            holder.handleView.setVisibility(View.VISIBLE);
        } else {
            holder.handleView.setVisibility(View.GONE);
        }

        if (selectionMode) {
            holder.checkBox.setVisibility(View.VISIBLE);
            // In selection mode the check box shows the tag's stored state; otherwise it is forced
            // off so a recycled view shows no old check.
            holder.checkBox.setChecked(tag.isChecked);
        } else {
            holder.checkBox.setVisibility(View.GONE);
            holder.checkBox.setChecked(false);
        }

        // Tags without an icon path show the default tag drawable; otherwise the image is loaded
        // from the file at that path.
        if (AppUtils.isNullOrEmpty(tag.getTagIconPath())) {
            holder.iconView.setImageResource(R.drawable.tag_vect);
        } else {
            holder.iconView.setImageDrawable(Drawable.createFromPath(tag.getTagIconPath()));
        }
        // A tag color tints only the default drawable, and zero means no tint; otherwise the
        // filter is cleared because a recycled view may still carry an earlier tint.
        if (tag.getTagColor() != 0 && AppUtils.isNullOrEmpty(tag.getTagIconPath())) {
            holder.iconView.setColorFilter(tag.getTagColor(), PorterDuff.Mode.SRC_ATOP);
        } else {
            holder.iconView.setColorFilter(null);
        }

        holder.iconScale = iconScale;
        holder.textScale = textScale;
        // A new listener is set on every bind, replacing the one from the holder's previous tag;
        // it reads thisHolder.tag when a touch arrives.
        holder.rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int action = MotionEventCompat.getActionMasked(event);
                if (tagActionListener != null && tagActionListener instanceof TagTouchInterceptor) {
                    if (((TagTouchInterceptor) tagActionListener).onTouchIntercept(thisHolder.tag, event)) {
                        Log.v(LogTags.TAG, String.format("RecyclerTagsGridAdapter.onItemTouched consumed: %d", action));
                        return true;
                    }
                }

                // A touch down on the handle starts dragging the item
                if (action == MotionEvent.ACTION_DOWN) {
                    // The handle's hit area is widened by 15 on each axis. False is returned
                    // either way, so the view's normal click and long-click handling still runs.
                    if (AppDbUtils.isTouchInsideWithOffset(event, holder.handleView, 15,15)) {
                        dragListener.onItemSelected(thisHolder);
                    }
                }
                return false;
            }
        });
    }

    @NonNull
    @Override
    public TagViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycle_tag_grid_item, parent, false);
        // The view is inflated without attaching because RecyclerView adds it to the parent
        // itself.
        return new TagViewHolder(view, tagActionListener, this);
    }

    /**
     * Refills the same list using the current showHidden and showAll; actualPos is not renumbered
     * here.
     */
    public void reload() {
        tags.clear();
        tags.addAll(DatabaseHelper.getAllTagsAndCount(context, false, showHidden, this.showAll));
        try {
            this.notifyDataSetChanged();
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in refresh", e);
        }
    }


    /**
     * Each tag's sort index becomes its current actualPos and is written to the database one tag
     * at a time, followed by a tag refresh notice.
     */
    public void saveSortOrder() {
        for (PersonalTags tag : this.tags) {
            tag.setSortIdx(tag.actualPos);
            DatabaseHelper.updateTag(context, tag);
        }
        AppSettings.notifyShouldRefreshTags(context);
    }

    public void enableSelection() {
        selectionMode = true;
    }

    @Override
    public void onItemDismiss(int position) {
        // Removes the tag only from memory; nothing is written to the database and the remaining
        // actualPos values are not renumbered.
        tags.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Moving 0 to 2 in [A,B,C] removes A to give [B,C], inserts it at 2 to give [B,C,A], then
        // renumbers to B0, C1, A2.
        PersonalTags tag = tags.remove(fromPosition);
        tags.add(toPosition, tag);
        this.resetPositions();
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // Long-press drag, and through ItemTouchCallback also swipe, is on only in reorder mode.
        return this.reorderMode;
    }

    @Override
    public int getItemCount() {
        return this.tags.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates TagViewHolder instances.
        bindTag((TagViewHolder) holder, position);
    }
}
