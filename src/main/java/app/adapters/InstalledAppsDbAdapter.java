/*
 * Shows installed-app records from a database cursor as list rows, either in a detailed layout
 * with version, size, date, price and tags, or as an icon-and-label cell. newView builds a row and
 * caches its child views in an AppViewHolder, and bindView fills that holder from the cursor's
 * current row using the global PrefsManager and SearchFilters settings. Row sizes are scaled from
 * base dimensions captured when the first row is inflated. Checked state lives in a map keyed by
 * app id and drives selection checkboxes, highlighting and drag selection. An AlphabetIndexer over
 * the normalized name column supplies fast-scroll sections, but only when rows are sorted by name.
 */
package app.adapters;

import android.content.ClipData;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckedTextView;
import androidx.appcompat.widget.AppCompatImageView;

import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.JustInstalledApplication;
import com.dalrovo.android.justinstalled.db.DatabaseHelper;
import com.dalrovo.android.justinstalled.db.InstalledAppInfo;
import com.dalrovo.android.justinstalled.db.PersonalTags;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.dto.SearchFilters;
import com.dalrovo.android.justinstalled.utils.AppDbUtils;
import com.dalrovo.android.justinstalled.utils.AppSettings;
import com.dalrovo.android.justinstalled.utils.ColorUtils;
import com.dalrovo.android.justinstalled.utils.SearchUtils;
import com.dalrovo.android.justinstalled.utils.StringUtils2;
import com.dalrovo.android.justinstalled.utils.ThemeUtils;

import com.squareup.picasso.Picasso;

import app.folders.NotificationHelper;
import app.scraper.AppType;
import app.widget.AlphabetIndexer;
import drawable.DrawableUtils;

import static logging.LogTags.TAG;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Cursor-backed adapter that also serves as the click and long-click listener for its rows and as
 * the section indexer for fast scrolling; row clicks are forwarded to the item listeners of the
 * AdapterView set through setListView.
 */
public class InstalledAppsDbAdapter extends CursorAdapter implements View.OnClickListener, View.OnLongClickListener, SectionIndexer, IndexerProvider, SortOrderProvider {

    /**
     * AdapterView that receives forwarded clicks and whose type picks the detail layout; it stays
     * null until setListView is called.
     */
    protected AdapterView adapterView;
    /**
     * When true, rows show a checkbox instead of an accent background for checked items.
     */
    protected boolean selectionMode = false;
    /**
     * Maps an Integer app id to a Boolean checked flag; entries that are toggled off stay in the
     * map with false, so readers must test the value and not just the key.
     */
    protected HashMap checkedItems = new HashMap();

    /**
     * Built over the cursor's normalized-name column and rebuilt by rebuildSectionIndexer; it
     * stays null while the adapter has no cursor.
     */
    private AlphabetIndexer sectionIndexer;
    private ThemeUtils.ThemeAttributes themeAttributes;

    /**
     * Forces icon cells even when the global view mode is DETAIL; newView and bindView test it the
     * same way.
     */
    private boolean iconMode = false;
    /**
     * Scale percent used when the new zoom preference is off; bind methods compare holder tags
     * against it to decide whether sizes must be reapplied.
     */
    private int defaultIconScale = 100;
    /**
     * Base pixel sizes read from the first inflated row's layout params; -1 means they have not
     * been captured yet.
     */
    private int iconWidth = -1;
    private int tagWidth = -1;
    private int spareWidth = -1;
    /**
     * Base text sizes in sp, converted from the inflated views' pixel sizes so they can be
     * multiplied by a scale ratio and passed back to setTextSize.
     */
    private float nameTextSize = -1;
    private float versionTextSize = -1;
    private float packageTextSize = -1;
    private float dateTextSize = -1;
    private float priceTextSize = -1;
    private float categoryTextSize = -1;
    private float sizeTextSize = -1;
    private float sizeMbTextSize = -1;
    private int genderIconWidth = -1;
    private int marketIconWidth = -1;
    private int checkWidth = -1;
    private int backupIconWidth = -1;

    /**
     * Optional label color that, when set, overrides the theme color on icon cells and tints their
     * checkmarks.
     */
    public Integer textColor = null;
    /**
     * Reset to null each time the section indexer is rebuilt.
     */
    public String searchText = null;
    /**
     * When true, a detail row with no tags to show keeps its tag area INVISIBLE rather than GONE,
     * so the row height stays the same.
     */
    public boolean tagsHidden = false;
    /**
     * Sort order that decides whether section lookups work and which date each row displays.
     */
    private SearchFilters.SortOrder sortMode;

    /**
     * Last scales applied to any row, readable through the getters below.
     */
    protected int appliedIconScale = 100;
    protected int appliedTextScale = 100;
    /**
     * Options carrying a 16 KB scratch buffer for bitmap decodes that pass these options.
     */
    protected BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
    private boolean longPressEnabled;
    /**
     * Store badges indexed by the store origin code plus one, so a code of -1 picks slot 0 and a
     * code of 1 picks slot 2.
     */
    protected Drawable[] genericIcons;
    /**
     * Both arrays hold exactly two drawables indexed by AppType ordinal, one for APP and one for
     * GAME.
     */
    protected Drawable[] appTypeIcons;
    protected Drawable[] genderFrames;
    protected Drawable favoriteIcon;

    /**
     * Uses list cells unless the global view mode selects detail rows, and leaves long press off.
     */
    public InstalledAppsDbAdapter(Context context, Cursor cursor, boolean autoRequery, ThemeUtils.ThemeAttributes themeAttributes) {
        this(context, cursor, autoRequery, false, themeAttributes);
    }

    /**
     * Same as the full constructor with long press disabled on the row gesture detector.
     */
    public InstalledAppsDbAdapter(Context context, Cursor installedAppsCursor, boolean autoRequery, boolean iconMode, ThemeUtils.ThemeAttributes themeAttributes) {
        this(context, installedAppsCursor, autoRequery, iconMode, false, themeAttributes);
    }

    /**
     * Loads every badge and frame drawable once so that binding never has to resolve resources;
     * the section indexer is built at the end because it needs the cursor passed to the
     * superclass.
     */
    public InstalledAppsDbAdapter(Context context, Cursor installedAppsCursor, boolean autoRequery, boolean iconMode, boolean longPressEnabled, ThemeUtils.ThemeAttributes themeAttributes) {
        super(context, installedAppsCursor, autoRequery);
        this.themeAttributes = themeAttributes;
        this.iconMode = iconMode;
        this.longPressEnabled = longPressEnabled;
        // Six store badges: slot 0 is the alert vector and slots 1 to 5 are raster logos, matched
        // to origin codes -1 to 4 in bindDetailRow.
        this.genericIcons = new Drawable[6];
        this.genericIcons[0] = DrawableUtils.getVectorDrawable(context, R.drawable.alert_vect);

        this.genericIcons[1] = context.getResources().getDrawable(R.drawable.android_logo);
        this.genericIcons[2] = context.getResources().getDrawable(R.drawable.ic_market);
        this.genericIcons[3] = context.getResources().getDrawable(R.drawable.amazon_icon);
        this.genericIcons[4] = context.getResources().getDrawable(R.drawable.samsung_icon);
        this.genericIcons[5] = context.getResources().getDrawable(R.drawable.fdroid_logo);

        this.appTypeIcons = new Drawable[2];
        this.appTypeIcons[AppType.APP.ordinal()] = context.getResources().getDrawable(R.drawable.ic_adb_white_24dp);
        this.appTypeIcons[AppType.GAME.ordinal()] = context.getResources().getDrawable(R.drawable.ic_games_white_24dp);

        this.genderFrames = new Drawable[2];
        this.genderFrames[AppType.APP.ordinal()] = DrawableUtils.getVectorDrawable(context, R.drawable.ic_frame_gender_app_vect);
        this.genderFrames[AppType.GAME.ordinal()] = DrawableUtils.getVectorDrawable(context, R.drawable.ic_frame_gender_game_vect);

        this.favoriteIcon = DrawableUtils.getVectorDrawable(context, R.drawable.small_favorite_vect);

        // 16 * 1024 = 16384 bytes of temporary storage reused by decodes that use decodeOptions.
        decodeOptions.inTempStorage = new byte[16*1024];

        // Copies the current global sort order at construction; later changes must be pushed with
        // setSortMode.
        this.sortMode = SearchFilters.currentSortOrder;

        // Does nothing when the cursor is null, leaving the indexer null so section lookups return
        // 0 and getSections returns null.
        rebuildSectionIndexer();
    }

    /**
     * Child views of one row, looked up once in createDetailView or createIconView and stored as
     * the tag of the row, its logo and its more-button layout; fields stay null where the inflated
     * layout lacks that view, which the icon layout does for most detail fields.
     */
    public static class AppViewHolder {
        ViewGroup rowContainer;
        TextView appNameView;
        TextView packageNameView;
        TextView categoryView;
        TextView installDateView;
        TextView versionView;
        TextView priceView;
        TextView sizeView;
        TextView sizeMbView;
        ImageView logoView;
        ImageView uninstalledView;
        AppCompatImageView marketIconView;
        AppCompatImageView genderIconView;

        /**
         * Row data refreshed on every bind so click handlers can report the app id and list
         * position without reading the cursor again.
         */
        String packageName;
        Integer appId;
        Integer listPosition;
        ViewGroup moreButtonLayout;
        ViewGroup safeZoneLayout;
        AppCompatCheckedTextView checkedView;
        LinearLayout tagsLayout;
        AppCompatImageView backupIconView;
        /**
         * Scales last applied to this holder's views; bind methods compare them with the current
         * preferences to skip reapplying sizes.
         */
        Integer iconScaleTag;
        Integer textScaleTag;
    }

    /**
     * Passing null keeps whatever text color the view already has and only resets the shadow, or,
     * over a background image, picks a color from the dominant background.
     */
    private void clearTextStyle(TextView textView) {
        applyTextStyle(textView, null);
    }

    /**
     * Over a background image a shadow of at least 1 px keeps text readable: if one dp converts to
     * 3 px, offset and radius are 3 / 2.5 = 1.2, while 2 px gives 0.8, raised to 1. A light given
     * color gets a white shadow and a dark one a black shadow. With no color, a light dominant
     * background gets white text with a black shadow and a dark one gets black text with a white
     * shadow. Without a background image any shadow is cleared.
     */
    private void applyTextStyle(TextView textView, Integer textColor) {
        if (textView == null) return;
        if (PrefsManager.useBkgImage) {
            float shadowOffset = Math.max(1, AppDbUtils.dpToPx(textView.getContext(), 1) / 2.5f);
            float shadowRadius = Math.max(1, AppDbUtils.dpToPx(textView.getContext(), 1) / 2.5f);

            if (textColor != null) {
                textView.setTextColor(textColor);
                if (AppDbUtils.isLightColor(textColor)) {
                    textView.setShadowLayer(shadowRadius, shadowOffset, shadowOffset, Color.WHITE);
                } else {
                    textView.setShadowLayer(shadowRadius, shadowOffset, shadowOffset, Color.BLACK);
                }
            } else {
                textView.setTextColor(AppDbUtils.isLightColor(PrefsManager.dominantBackground) ? Color.WHITE : Color.BLACK);
                if (!AppDbUtils.isLightColor(PrefsManager.dominantBackground)) {
                    textView.setShadowLayer(shadowRadius, shadowOffset, shadowOffset, Color.WHITE);
                } else {
                    textView.setShadowLayer(shadowRadius, shadowOffset, shadowOffset, Color.BLACK);
                }
            }
        } else {
            if (textColor != null) {
                textView.setTextColor(textColor);
            }
            textView.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
        }
    }

    /**
     * A missing id becomes checked; an existing entry is flipped, so three toggles of a new id
     * leave it true, false, true.
     */
    public void toggleChecked(int appId) {
        if (checkedItems.containsKey(appId)) {
            checkedItems.put(appId, ! ((boolean) checkedItems.get(appId)));
        } else {
            checkedItems.put(appId, true);
        }
    }

    /**
     * Updates the visible checkbox right away instead of waiting for a rebind; the row's tag must
     * be an AppViewHolder with a checkbox, which both row builders set.
     */
    public void toggleCheckedAndRefresh(int appId, View rowView) {
        toggleChecked(appId);
        if (rowView != null) {
            AppViewHolder holder = (AppViewHolder) rowView.getTag();
            holder.checkedView.setChecked((boolean) checkedItems.get(appId));
        }
    }

    /**
     * Narrows the list's long item id to the int key used by checkedItems, so ids above the int
     * range wrap.
     */
    public void toggleItemChecked(long itemId, View rowView) {
        toggleCheckedAndRefresh((int) itemId, rowView);
    }

    @Override
    public SearchFilters.SortOrder getSortField() {
        return this.sortMode;
    }

    @Override
    public AlphabetIndexer getIndexer() {
        return sectionIndexer;
    }

    /**
     * Uses the same test as newView, so a row built as a detail or icon view is bound by the
     * matching method as long as the mode does not change between building and binding.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        if (PrefsManager.viewAs == PrefsManager.ViewMode.DETAIL && ! iconMode) {
            bindDetailRow(view, context, cursor);
        } else {
            bindIconRow(view, context, cursor);
        }
    }

    /**
     * Scales the logo, uninstalled overlay, backup badge and label of an icon cell from the base
     * sizes captured in createIconView; holder.backupIconView and holder.logoView must exist
     * because their layout params are read directly.
     */
    protected void applyIconSizes(AppViewHolder holder) {
        // With the new zoom the icon scale comes from its own preference; otherwise the
        // adapter-wide default applies.
        int iconScale = PrefsManager.drawerUseNewZoom ? PrefsManager.drawerNewZoomIcons : defaultIconScale;
        int textScale = PrefsManager.drawerNewZoomLabels;
        float newIconRatio = iconScale / 100f;
        float newTextRatio = textScale / 100f;
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.logoView.getLayoutParams();
        RelativeLayout.LayoutParams iconLayoutParams = (RelativeLayout.LayoutParams) holder.backupIconView.getLayoutParams();

        // At 100 percent the captured base sizes are restored exactly, avoiding rounding drift
        // from repeated scaling.
        if (iconScale == 100) {
            layoutParams.width = iconWidth;
            layoutParams.height = iconWidth;
            iconLayoutParams.width = backupIconWidth;
            iconLayoutParams.height = backupIconWidth;

            holder.logoView.setLayoutParams(layoutParams);
            holder.uninstalledView.setLayoutParams(layoutParams);
            holder.backupIconView.setLayoutParams(iconLayoutParams);
            holder.appNameView.setTextSize(nameTextSize);
        } else {
            // For example, a 96 px base icon at scale 125 becomes round(96 * 1.25) = 120 px.
            layoutParams.width = Math.round(iconWidth * newIconRatio);
            layoutParams.height = Math.round(iconWidth * newIconRatio);
            iconLayoutParams.width = Math.round(backupIconWidth * newIconRatio);
            iconLayoutParams.height = Math.round(backupIconWidth * newIconRatio);

            holder.logoView.setLayoutParams(layoutParams);
            holder.uninstalledView.setLayoutParams(layoutParams);
            holder.backupIconView.setLayoutParams(iconLayoutParams);
        }

        // The label size set above is replaced here: the new zoom scales it by the label
        // preference, while the old zoom scales it by the icon ratio and then by setNameTextSize's
        // clamped label factor.
        if (PrefsManager.drawerUseNewZoom) {
            holder.appNameView.setTextSize((nameTextSize * newTextRatio));
        } else {
            setNameTextSize(holder, (nameTextSize * newIconRatio));
        }
        // Recorded on both the adapter and the holder so bindIconRow can tell whether this cell
        // already matches the current scale.
        this.appliedIconScale = iconScale;
        holder.iconScaleTag = iconScale;
        this.appliedTextScale = textScale;
        holder.textScaleTag = textScale;
    }

    /**
     * Scales every sized view of a detail row from the captured base sizes; each view is checked
     * for null because the list and card layouts need not contain all of them.
     */
    protected void applyDetailSizes(AppViewHolder holder) {
        // Icon and text scales both fall back to defaultIconScale when the new zoom preference is
        // off.
        int iconScale = PrefsManager.drawerUseNewZoom ? PrefsManager.drawerNewZoomDetails : defaultIconScale;
        int textScale = PrefsManager.drawerUseNewZoom ? PrefsManager.drawerNewZoomLabelsDetails : defaultIconScale;
        float newIconRatio = iconScale / 100f;
        float newTextRatio = textScale / 100f;

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.logoView.getLayoutParams();
        ViewGroup.LayoutParams genderIconLayoutParams = holder.genderIconView != null ? holder.genderIconView.getLayoutParams() : null;
        ViewGroup.LayoutParams marketIconLayoutParams = holder.marketIconView != null ? holder.marketIconView.getLayoutParams() : null;
        ViewGroup.LayoutParams checkedLayoutParams = holder.checkedView != null ? holder.checkedView.getLayoutParams() : null;
        ViewGroup.LayoutParams safeZoneLayoutParams = holder.safeZoneLayout != null ? holder.safeZoneLayout.getLayoutParams() : null;
        ViewGroup.LayoutParams moreButtonLayoutParams = holder.moreButtonLayout != null ? holder.moreButtonLayout.getLayoutParams() : null;
        ViewGroup.LayoutParams backupIconLayoutParams = holder.backupIconView != null ? holder.backupIconView.getLayoutParams() : null;

        // At 100 percent the right safe zone is made square at the icon width and the more button
        // is as tall as the icon.
        if (iconScale == 100) {
            if (safeZoneLayoutParams != null) safeZoneLayoutParams.width = safeZoneLayoutParams.height = iconWidth;
            if (layoutParams != null) moreButtonLayoutParams.height = layoutParams.width = layoutParams.height = iconWidth;
            if (holder.genderIconView != null) genderIconLayoutParams.width = genderIconLayoutParams.height = genderIconWidth;
            if (holder.marketIconView != null) marketIconLayoutParams.width = marketIconLayoutParams.height = marketIconWidth;
            if (holder.checkedView != null) checkedLayoutParams.width = checkedLayoutParams.height = checkWidth;
            if (holder.backupIconView != null) backupIconLayoutParams.width = backupIconLayoutParams.height = backupIconWidth;

            if (holder.logoView != null) holder.logoView.setLayoutParams(layoutParams);
            if (holder.uninstalledView != null) holder.uninstalledView.setLayoutParams(layoutParams);
            if (holder.genderIconView != null) holder.genderIconView.setLayoutParams(genderIconLayoutParams);
            if (holder.marketIconView != null) holder.marketIconView.setLayoutParams(marketIconLayoutParams);
            if (holder.checkedView != null) holder.checkedView.setLayoutParams(checkedLayoutParams);
            if (holder.safeZoneLayout != null && safeZoneLayoutParams != null) holder.safeZoneLayout.setLayoutParams(safeZoneLayoutParams);
            if (holder.moreButtonLayout != null) holder.moreButtonLayout.setLayoutParams(moreButtonLayoutParams);
            if (holder.backupIconView != null) holder.backupIconView.setLayoutParams(backupIconLayoutParams);
        } else {
            // When scaled, only the heights of the more button and safe zone follow the icon; the
            // safe zone copies the more button's height so they stay aligned.
            if (layoutParams != null) layoutParams.width = layoutParams.height = Math.round(iconWidth * newIconRatio);
            if (holder.genderIconView != null) genderIconLayoutParams.width = genderIconLayoutParams.height = Math.round(genderIconWidth * newIconRatio);
            if (holder.marketIconView != null) marketIconLayoutParams.width = marketIconLayoutParams.height = Math.round(marketIconWidth * newIconRatio);
            if (holder.checkedView != null) checkedLayoutParams.width = checkedLayoutParams.height = Math.round(checkWidth * newIconRatio);
            if (holder.backupIconView != null) backupIconLayoutParams.width = backupIconLayoutParams.height = Math.round(backupIconWidth * newIconRatio);
            if (moreButtonLayoutParams != null) moreButtonLayoutParams.height = Math.round(iconWidth * newIconRatio);
            if (safeZoneLayoutParams != null) safeZoneLayoutParams.height = moreButtonLayoutParams.height;


            if (holder.logoView != null) holder.logoView.setLayoutParams(layoutParams);
            if (holder.uninstalledView != null) holder.uninstalledView.setLayoutParams(layoutParams);
            if (holder.safeZoneLayout != null && safeZoneLayoutParams != null) holder.safeZoneLayout.setLayoutParams(safeZoneLayoutParams);
            if (holder.moreButtonLayout != null) holder.moreButtonLayout.setLayoutParams(moreButtonLayoutParams);
            if (holder.genderIconView != null) holder.genderIconView.setLayoutParams(genderIconLayoutParams);
            if (holder.marketIconView != null) holder.marketIconView.setLayoutParams(marketIconLayoutParams);
            if (holder.checkedView != null) holder.checkedView.setLayoutParams(checkedLayoutParams);
            if (holder.backupIconView != null) holder.backupIconView.setLayoutParams(backupIconLayoutParams);
        }

        // Each text size is its base sp size times the text ratio, for example a 16 sp name at
        // text scale 80 becomes 12.8 sp.
        if (holder.appNameView != null) holder.appNameView.setTextSize((nameTextSize * newTextRatio));


        if (holder.packageNameView != null) holder.packageNameView.setTextSize((packageTextSize * newTextRatio));
        if (holder.versionView != null) holder.versionView.setTextSize((versionTextSize * newTextRatio));
        if (holder.installDateView != null) holder.installDateView.setTextSize((dateTextSize * newTextRatio));
        if (holder.priceView != null) holder.priceView.setTextSize((priceTextSize * newTextRatio));
        if (holder.categoryView != null) holder.categoryView.setTextSize((categoryTextSize * newTextRatio));
        if (holder.sizeView != null) holder.sizeView.setTextSize((sizeTextSize * newTextRatio));
        if (holder.sizeMbView != null) holder.sizeMbView.setTextSize((sizeMbTextSize * newTextRatio));

        this.appliedIconScale = iconScale;
        holder.iconScaleTag = iconScale;
        this.appliedTextScale = textScale;
        holder.textScaleTag = textScale;
    }

    /**
     * Applies the old-zoom label preference as a factor clamped to 0.4 through 4.0: a preference
     * of 30 gives 0.3, raised to 0.4, so a 14 sp value becomes 5.6 sp, while 500 gives 5.0,
     * lowered to 4.0.
     */
    void setNameTextSize(AppViewHolder holder, float value) {
        float textScale = (float) PrefsManager.drawerZoomLabels / 100f;
        if (textScale < 0.4f) textScale = 0.4f;
        else if (textScale > 4.0f) textScale = 4.0f;

        holder.appNameView.setTextSize(value * textScale);
    }

    @Override
    public int getPositionForSection(int section) {

        // Sections only mean something when rows are sorted by name; every other case, including
        // an empty list, maps to the first row.
        if (sortMode != SearchFilters.SortOrder.NAME || sectionIndexer == null || getCount() <= 0) {
            return 0;
        }

        // if sorted by NAME
        int position = sectionIndexer.getPositionForSection(section);
        // A negative position from the indexer is turned into 0 so the list never scrolls to an
        // invalid row.
        return position >= 0 ? position : 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        // Mirrors getPositionForSection: for non-name sorts every row reports section 0.
        if (sortMode != SearchFilters.SortOrder.NAME || sectionIndexer == null || getCount() <= 0) {
            return 0;
        }

        // if sorted by NAME
        return sectionIndexer.getSectionForPosition(position);
    }

    @Override
    public Object[] getSections() {
        // The letter bar can be forced on for other sort orders through letterbarOnExp; then the
        // letters are listed, but getPositionForSection maps each of them to row 0.
        if (PrefsManager.letterbarOnExp || sortMode == SearchFilters.SortOrder.NAME) {
            if (sectionIndexer != null) {
                return sectionIndexer.getSections();
            }
        }

        // A null array tells the list there are no sections to show.
        return null;
    }

    /**
     * Binds one detail row: row data is read from the cursor's current position into an
     * InstalledAppInfo, then every child view is configured from that record and the global
     * preferences, since the row view may be a recycled one that still shows another app.
     */
    public void bindDetailRow(View view, final Context context, Cursor cursor) {
        final InstalledAppInfo appItem = new InstalledAppInfo(cursor);
        final AppViewHolder tag = (AppViewHolder) view.getTag();

        // Stored on the holder so onClick and onLongClick can report this row's position and id.
        tag.appId = appItem.getId();
        tag.listPosition = cursor.getPosition();

        // A fresh detector is created on each bind so it always refers to this row view; taps and
        // gestures on the row go through RowGestureListener.
        final GestureDetector gestureDetector = new GestureDetector(context, new RowGestureListener(view));
        //Set an OnTouchListener to the view which gets called on each touch event
        gestureDetector.setIsLongpressEnabled(longPressEnabled);

        // Tag-area heights below scale with the detail label zoom, for example 150 percent turns
        // the 18 dp base into 27 dp.
        final int iconScale = (PrefsManager.drawerUseNewZoom ? PrefsManager.drawerNewZoomLabelsDetails : defaultIconScale);
        float newProportion = (float) iconScale / 100f;
        // Sizes are recomputed only when the holder's recorded scales differ from the current
        // preferences, avoiding layout work on every bind.
        if ((tag.iconScaleTag != defaultIconScale) || (tag.textScaleTag != (PrefsManager.drawerUseNewZoom ? PrefsManager.drawerNewZoomLabelsDetails : PrefsManager.drawerZoomLabels))) {
            applyDetailSizes(tag);
        }

        // Keeps the row from taking focus, so touch handling stays with the gesture detector and
        // item listeners.
        view.setFocusable(false);

        // Returning the detector's result lets it consume the taps, flings and scrolls it handles.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });


        // GESTIONE CHECKED ====================================================================================================================
        if (! selectionMode && checkedItems.containsKey(tag.appId) && (Boolean) checkedItems.get(tag.appId)) {
            // Outside selection mode a checked row is marked by the accent color at alpha 100 of
            // 255, roughly 39 percent opacity.
            tag.rowContainer.setBackgroundColor(themeAttributes.colorAccent2);
            tag.rowContainer.getBackground().setAlpha(100);
        } else {
            tag.rowContainer.setBackgroundColor(Color.TRANSPARENT);
        }
        // In selection mode the checkbox is shown and brought above sibling views; its state comes
        // from checkedItems.
        if (selectionMode) {
            tag.checkedView.setVisibility(View.VISIBLE);
            tag.checkedView.bringToFront();
            if (this.checkedItems.containsKey(tag.appId) && (Boolean) this.checkedItems.get(tag.appId)) {
                tag.checkedView.setChecked(true);
            } else {
                tag.checkedView.setChecked(false);
            }
        } else {
            tag.checkedView.setVisibility(View.GONE);
        }


        // Any drawing-cache bitmaps on the two badge views are recycled before the row is reused;
        // a failure here is only logged so binding continues.
        try {
            if (tag.marketIconView != null && tag.marketIconView.getDrawingCache() != null && !tag.marketIconView.getDrawingCache().isRecycled()) {
                tag.marketIconView.getDrawingCache().recycle();
            }
            if (tag.genderIconView != null && tag.genderIconView.getDrawingCache() != null && !tag.genderIconView.getDrawingCache().isRecycled()) {
                tag.genderIconView.getDrawingCache().recycle();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error recycling bitmpas", e);
        }

        // The more button reports through onClick, which reads the holder stored as its tag in
        // createDetailView.
        tag.moreButtonLayout.setOnClickListener(this);
        if (tag.backupIconView != null) {
            if (appItem.hasBackup()) {
                tag.backupIconView.setVisibility(View.VISIBLE);
            } else {
                tag.backupIconView.setVisibility(View.GONE);
            }
        } else {
            if (tag.backupIconView != null) tag.backupIconView.setVisibility(View.GONE);
        }

        // A null package name marks a placeholder row, which is handled by the final else branch
        // as a no-results message.
        tag.packageName = appItem.getPackageName();

        if (tag.packageName != null) {
            // Hidden apps use the lighter primary text color so they stand apart from visible
            // ones.
            if (appItem.isHidden() && tag.appNameView != null) {
                tag.appNameView.setTextColor(themeAttributes.textColorPrimaryLight);
            } else {
                if (tag.appNameView != null)
                    tag.appNameView.setTextColor(themeAttributes.textColorPrimary);
            }

                // The type badge shows the game or app icon inside its matching frame when
                // showAppGender is on; otherwise it is hidden.
                if (appItem.isGame()) {
                    if (PrefsManager.showAppGender && tag.genderIconView != null && appTypeIcons[AppType.GAME.ordinal()] != null) {
                        tag.genderIconView.setVisibility(View.VISIBLE);
                        tag.genderIconView.setImageDrawable(appTypeIcons[AppType.GAME.ordinal()]);
                        tag.genderIconView.setBackground(genderFrames[AppType.GAME.ordinal()]);
                    } else {
                        if (tag.genderIconView != null) tag.genderIconView.setVisibility(View.GONE);
                    }
                } else {
                    if (PrefsManager.showAppGender && tag.genderIconView != null && appTypeIcons[AppType.APP.ordinal()] != null) {
                        tag.genderIconView.setVisibility(View.VISIBLE);
                        tag.genderIconView.setImageDrawable(appTypeIcons[AppType.APP.ordinal()]);
                        tag.genderIconView.setBackground(genderFrames[AppType.APP.ordinal()]);
                    } else {
                        if (tag.genderIconView != null) tag.genderIconView.setVisibility(View.GONE);
                    }
                }

            // The category chip is darkened more on a dark theme (factor 0.5) than on a light one
            // (factor 0.1) and uses the keypad text color.
            if (tag.categoryView != null) {
                if (themeAttributes.darkTheme) {
                    tag.categoryView.setBackgroundColor(AppDbUtils.darkenColor(themeAttributes.colorAccent2, 0.5d));
                } else {
                    tag.categoryView.setBackgroundColor(AppDbUtils.darkenColor(themeAttributes.colorAccent2, 0.1d));
                }
                tag.categoryView.setTextColor(themeAttributes.textColorKeypad);
                if ((!PrefsManager.showCategories) || (appItem.getFinalCategory() == null || "".equals(appItem.getFinalCategory())) ) {
                    tag.categoryView.setVisibility(View.GONE);
                } else {
                    tag.categoryView.setVisibility(View.VISIBLE);
                }
                tag.categoryView.setVisibility(View.GONE);
            }

            // Tags are read from the database for this app id on every bind; any failure while
            // building the tag area is caught and logged at the end of the block.
            if ((PrefsManager.showTags || PrefsManager.showCategories) && tag.tagsLayout != null) {
                try {
                    List<PersonalTags> tags = DatabaseHelper.getPersonalTags(context, tag.appId);
                    // With tags to show, the layout is cleared of icons from a previously bound
                    // app and sized to 18 dp times the label scale.
                    if (tags.size() > 0 && PrefsManager.showTags) {
                        tag.tagsLayout.setVisibility(View.VISIBLE);
                        tag.tagsLayout.removeAllViews();
                        tag.tagsLayout.getLayoutParams().height = AppDbUtils.dpToPx(context, Math.round(newProportion * 18));
                    } else if (tagsHidden) {
                        tag.categoryView.setVisibility(View.INVISIBLE);
                        tag.tagsLayout.setVisibility(View.INVISIBLE);
                        tag.tagsLayout.getLayoutParams().height = AppDbUtils.dpToPx(context, Math.round(newProportion * 18));
                    } else {
                        tag.tagsLayout.setVisibility(View.GONE);
                    }

                    // Tag names are joined with " ;  " so that the separator can be found and
                    // styled afterwards, for example "Work ;  Games".
                    StringBuffer sb = new StringBuffer();
                    for (PersonalTags pt : tags) {
                        int drawableSize = Math.round(newProportion * 18);
                        if (PrefsManager.showCategories) {
                            if (tag.categoryView != null) {
                                tag.categoryView.setVisibility(View.VISIBLE);
                            }
                            sb.append(sb.length() > 0 ? " ;  " : "").append(pt.getTagName());
                            drawableSize = Math.round(newProportion * 18);
                        }
                        if (PrefsManager.showTags) {
                            ImageView imageView = new ImageView(context);
                            // Each tag icon is a square of 18 dp times the label scale, converted
                            // to pixels.
                            imageView.setLayoutParams(new ViewGroup.LayoutParams(AppDbUtils.dpToPx(context, drawableSize), AppDbUtils.dpToPx(context, drawableSize)));
                            // Tags without their own icon file use the default tag vector;
                            // otherwise the file is decoded directly.
                            if (StringUtils2.isNullOrEmpty(pt.getTagIconPath())) {
                                imageView.setImageResource(R.drawable.tag_vect);
                            } else {
                                Bitmap myBitmap = BitmapFactory.decodeFile(pt.getTagIconPath());
                                imageView.setImageBitmap(myBitmap);
                            }

                            // Only the default vector is tinted, by multiplying with the tag
                            // color; a color of 0 or a custom icon clears any filter left on the
                            // view.
                            if ((pt.getTagColor() != 0) && StringUtils2.isNullOrEmpty(pt.getTagIconPath())) {
                                int color = pt.getTagColor();
                                imageView.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                            } else {
                                imageView.setColorFilter(null);
                            }
                            tag.tagsLayout.addView(imageView);
                        }
                    }

                    // Separator background color: the accent darkened by 0.5 and set to 80 percent
                    // alpha.
                    int highlightColor = AppDbUtils.darkenColor(themeAttributes.colorAccent2, 0.5d);
                    highlightColor = AppDbUtils.withAlpha(highlightColor, 0.8d);

                    Spannable spannable = new SpannableString(sb);
                    // Each ';' and the character after it get a span, and i is advanced past that
                    // character. In "Work ;  Games" the ';' at index 5 gets the range 5 to 7,
                    // covering it and one space. Without a background image the separator text is
                    // drawn transparent.
                    for (int i = 0; i < sb.length(); i++) {
                        if (sb.charAt(i) == ';') {
                            if (PrefsManager.useBkgImage) {
                                spannable.setSpan(new ForegroundColorSpan(themeAttributes.textColorPrimary), i,i+2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            } else {
                                spannable.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), i, i + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                            if (themeAttributes.darkTheme) {
                                spannable.setSpan(new BackgroundColorSpan(AppDbUtils.adjustColorBrightness(highlightColor, 0.2d)), i, i + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            } else {
                                spannable.setSpan(new BackgroundColorSpan(themeAttributes.defaultBackground), i, i + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                            i++; // skip next
                        }
                    }
                    if (tag.categoryView != null) {
                        tag.categoryView.setText(spannable);
                    }
                    if (PrefsManager.useBkgImage && tag.categoryView != null) {
                        tag.categoryView.setTextColor(themeAttributes.textColorPrimary);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error in bindView_details", e);
                }
            } else {
                if (tag.tagsLayout != null) tag.tagsLayout.setVisibility(View.GONE);
            }


            // A price above zero is shown with the currency symbol; zero or less leaves the view
            // INVISIBLE so columns keep their width, and switching the price preference off
            // removes the view entirely.
            if (tag.priceView != null && PrefsManager.drwShowAppprice) {
                if (PrefsManager.drwShowAppprice && appItem.getPrice() > 0 && PrefsManager.drwShowAppprice) {
                    tag.priceView.setVisibility(View.VISIBLE);
                    tag.priceView.setText(appItem.getPrice() + " " + AppSettings.currencySymbol);
                } else {
                    tag.priceView.setVisibility(View.INVISIBLE);
                }
            } else if (! PrefsManager.drwShowAppprice && tag.priceView != null) {
                tag.priceView.setVisibility(View.GONE);
            }

            // Version and package texts are always set so that a later preference change only
            // toggles visibility.
            if (tag.versionView != null) {
                tag.versionView.setText(appItem.getAppVersion());
                if (PrefsManager.drwShowAppversion) {
                    tag.versionView.setVisibility(View.VISIBLE);
                } else {
                    tag.versionView.setVisibility(View.GONE);
                }
            }
            if (tag.packageNameView != null) {
                tag.packageNameView.setText(appItem.getPackageName());
                if (PrefsManager.drwShowPname) {
                    tag.packageNameView.setVisibility(View.VISIBLE);
                } else {
                    tag.packageNameView.setVisibility(View.GONE);
                }
            }
            if (PrefsManager.drwShowAppsize) {
                // "%8s" right-aligns the formatted size in at least eight characters, so "12 MB"
                // gains three leading spaces.
                if (tag.sizeView != null) tag.sizeView.setText(String.format("%8s", context.getString(R.string.sizeMb, appItem.getTotalSizeMb())));
                // A total size of zero on API 26 and later shows the not-available text; on older
                // versions the size views are hidden instead.
                if (appItem.getTotalSizeMb() == 0f && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (tag.sizeView != null) tag.sizeView.setText(R.string.size_not_available);
                    if (tag.sizeMbView != null) tag.sizeMbView.setVisibility(View.INVISIBLE);
                } else if (appItem.getTotalSizeMb() == 0f) {
                    if (tag.sizeView != null) tag.sizeView.setVisibility(View.INVISIBLE);
                    if (tag.sizeMbView != null) tag.sizeMbView.setVisibility(View.INVISIBLE);
                } else {
                    if (tag.sizeView != null) tag.sizeView.setVisibility(View.VISIBLE);
                    if (tag.sizeMbView != null) tag.sizeMbView.setVisibility(View.VISIBLE);
                }
            } else {
                if (tag.sizeView != null) tag.sizeView.setVisibility(View.GONE);
                if (tag.sizeMbView != null) tag.sizeMbView.setVisibility(View.GONE);
            }
            // Uninstalled apps get the lighter color for their date; an update date of 0 hides the
            // date but keeps its space.
            if (tag.installDateView != null && PrefsManager.drwShowAppdate) {
                if (appItem.getUpdateDate() > appItem.getInstallDate() && !appItem.isUninstalled() && SearchFilters.currentIncludeUpdated) {
                    tag.installDateView.setTextColor(themeAttributes.textColorPrimary);
                } else if (!appItem.isUninstalled()) {
                    tag.installDateView.setTextColor(themeAttributes.textColorPrimary);
                } else if (appItem.isUninstalled()) {
                    tag.installDateView.setTextColor(themeAttributes.textColorPrimaryLight);
                }
                if (appItem.getUpdateDate() == 0) {
                    tag.installDateView.setVisibility(View.INVISIBLE);
                } else {
                    tag.installDateView.setVisibility(View.VISIBLE);
                }
                // "%-8s" left-pads the date to eight characters, the opposite alignment to the
                // size column.
                tag.installDateView.setText(String.format("%-8s", appItem.getDisplayDate(context.getResources(), sortMode, PrefsManager.useDynamicDates, true)));
            } else {
                if (tag.installDateView != null) tag.installDateView.setVisibility(View.GONE);
            }

            // Over a background image each text view gets an explicit color plus a contrast
            // shadow, and the more-menu icon is tinted; otherwise shadows are cleared and colors
            // set earlier stay.
            if (PrefsManager.useBkgImage) {
                applyTextStyle(tag.priceView, themeAttributes.textColorPrimary);
                applyTextStyle(tag.versionView, themeAttributes.textColorPrimaryLight);
                applyTextStyle(tag.packageNameView, themeAttributes.textColorPrimaryLight);
                applyTextStyle(tag.sizeView, themeAttributes.textColorPrimaryLight);
                applyTextStyle(tag.installDateView, themeAttributes.textColorPrimaryLight);
                applyTextStyle(tag.appNameView, themeAttributes.textColorPrimary);
                applyTextStyle(tag.sizeMbView, themeAttributes.textColorPrimary);
                if (tag.rowContainer != null && tag.rowContainer.findViewById(R.id.imgMenuMore) != null) {
                    ((AppCompatImageView) tag.rowContainer.findViewById(R.id.imgMenuMore)).setColorFilter(themeAttributes.textColorPrimaryLight);
                }
            } else {
                clearTextStyle(tag.priceView);
                clearTextStyle(tag.versionView);
                clearTextStyle(tag.packageNameView);
                clearTextStyle(tag.sizeView);
                clearTextStyle(tag.installDateView);
                clearTextStyle(tag.appNameView);
                clearTextStyle(tag.sizeMbView);
            }

            // The name goes through search highlighting; the package name is highlighted only when
            // packages are searchable and the package is shown.
            setNameText(appItem, tag.appNameView);
            if (PrefsManager.includePackagesInSearch && PrefsManager.includePackagesInSearch && PrefsManager.drwShowPname) {
                setHighlightedText(appItem, tag.packageNameView, appItem.getPackageName());
            }

            if (tag.appNameView != null) {
                // Uninstalled apps are struck through; ANTI_ALIAS_FLAG is set in both cases
                // because setPaintFlags replaces all flags.
                if (appItem.isUninstalled()) {
                    tag.appNameView.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
                } else {
                    tag.appNameView.setPaintFlags(Paint.ANTI_ALIAS_FLAG);
                }

                // The favorite marker sits at the end of the name; clearing the drawables removes
                // a marker left from a recycled row.
                if (appItem.isFavorite() && ! PrefsManager.hideFavoriteIndicator) {
                    tag.appNameView.setCompoundDrawablesWithIntrinsicBounds(null, null, favoriteIcon, null);
                } else {
                    tag.appNameView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                }

                if (PrefsManager.drwShowAppname) {
                    tag.appNameView.setVisibility(View.VISIBLE);
                } else {
                    tag.appNameView.setVisibility(View.GONE);
                }
            }

            // The date set above is replaced here: installed apps get the display date without the
            // flag passed earlier, and uninstalled apps get their uninstall date and time, or the
            // padded display date if no uninstall time is stored.
            if (tag.installDateView != null) {
                if ((tag.installDateView != null) && (appItem.getAppName() != null) && !appItem.isUninstalled()) {
                    tag.installDateView.setText(appItem.getDisplayDate(context.getResources(), this.sortMode, PrefsManager.useDynamicDates, false));
                }
                if ((tag.installDateView != null) && (appItem.getAppName() != null) && appItem.isUninstalled()) {
                    if (appItem.getUninstallDate() != 0) {
                        Date uninstallDateTime = new Date(appItem.getUninstallDate());
                        tag.installDateView.setText(AppSettings.formatDateTime(uninstallDateTime));
                    } else {
                        tag.installDateView.setText(String.format("%-8s", appItem.getDisplayDate(context.getResources(), this.sortMode, PrefsManager.useDynamicDates, true)));
                    }
                }
                // Only on API 26 exactly, an app with no version and an install date of 0 shows a
                // notice and makes the date clickable; onClick recognizes the installDate id and
                // shows a notification and a toast.
                if ((Build.VERSION.SDK_INT == Build.VERSION_CODES.O) && StringUtils2.isNullOrEmpty(appItem.getAppVersion()) && (appItem.getInstallDate() == 0)) {
                    tag.installDateView.setVisibility(View.VISIBLE);
                    tag.installDateView.setText(R.string.not_available_click_for_info);
                    tag.installDateView.setOnClickListener(this);
                }
            }

            if (tag.logoView != null && PrefsManager.showAppIcon) {
                tag.logoView.setVisibility(View.VISIBLE);
                try {
                    if (appItem.isUninstalled() && tag.uninstalledView != null) {
                        tag.uninstalledView.setVisibility(View.VISIBLE);
                    } else {
                        if (tag.uninstalledView != null) tag.uninstalledView.setVisibility(View.GONE);
                    }

                    if (appItem.getAppName() != null) {
                        if (PrefsManager.prefetchIcons && (! StringUtils2.isNullOrEmpty(appItem.getAppIconPath())) && tag.logoView != null) {
                            tag.logoView.setImageBitmap(JustInstalledApplication.getCachedAppIcon(appItem, true));
                            Picasso.with(context).load("file:///" + appItem.getAppIconPath())
                                    .priority(Picasso.Priority.HIGH)
                                    .fit()
                                    .error(R.drawable.ic_question_placeholder_alpha2)
                                    .noPlaceholder()
                                    .into(tag.logoView);

                        } else if (!StringUtils2.isNullOrEmpty(appItem.getAppIconPath()) && tag.logoView != null) {
                            Picasso.with(context).load("file:///" + appItem.getAppIconPath())
                                    .priority(Picasso.Priority.HIGH)
                                    .fit()
                                    .error(R.drawable.ic_question_placeholder_alpha2)
                                    .placeholder(R.drawable.ic_empty_placeholder)
                                    .into(tag.logoView);
                        } else if (StringUtils2.isNullOrEmpty(appItem.getAppIconPath())) {
                            // Extraction runs on the binding thread and writes the new icon path
                            // back to the database; uninstalled apps are skipped, so their load
                            // falls back to the activity icon passed as the error drawable.
                            try {
                                Log.d(TAG, String.format("InstalledAppsDbAdapter.bindView_details: ICON RECONSTRUCTED %s", appItem.getAppName()));
                                if (! appItem.isUninstalled()) {
                                    appItem.extractAndSaveIcon(context);
                                    DatabaseHelper.updateInstalledAppInfoLightSync(context, appItem);
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "Error in bindView_details", e);
                            }
                            if (tag.logoView != null) {
                                Picasso.with(context).load("file:///" + appItem.getAppIconPath())
                                        .priority(Picasso.Priority.HIGH)
                                        .fit()
                                        .error(AppDbUtils.getActivityIcon(context, appItem.getPackageName(), appItem.getActivityName()))
                                        .noPlaceholder()
                                        .into(tag.logoView);
                            }
                        }
                    } else {
                        if (tag.logoView != null) tag.logoView.setImageResource(R.drawable.ic_question);
                    }
                } catch (Exception e) {
                    if (tag.logoView != null) tag.logoView.setImageResource(R.drawable.ic_question);
                    Log.e(TAG, "Error in adpater " + e.getMessage());
                }
            } else if (! PrefsManager.showAppIcon) {
                if (tag.logoView != null) tag.logoView.setVisibility(View.GONE);
                if (tag.moreButtonLayout != null) {
                    tag.moreButtonLayout.setVisibility(View.GONE);
                    if (view.findViewById(R.id.imgMenuMore) != null)
                        view.findViewById(R.id.imgMenuMore).setVisibility(View.GONE);
                }
            }

            // The store badge is picked by origin code plus one; an index outside the six slots
            // throws, which is caught and logged, leaving the previous badge.
            if (PrefsManager.drwShowAppprice) {
                try {
                    if (genericIcons[appItem.getStoreOriginCode()+1] != null) {
                        if (tag.marketIconView != null) {
                        tag.marketIconView.setImageDrawable(genericIcons[appItem.getStoreOriginCode()+1]);
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error in bindView_details", e);
                }
            } else {
                if (tag.marketIconView != null) tag.marketIconView.setVisibility(View.GONE);
            }
        } else {
            if (tag.appNameView != null) {
                if (PrefsManager.showNoResults || SearchFilters.hasAnyFilter()) {
                    tag.appNameView.setVisibility(View.VISIBLE);
                    tag.appNameView.setText(R.string.no_results);
                } else {
                    tag.appNameView.setVisibility(View.INVISIBLE);
                }
            }
            if (tag.installDateView != null) tag.installDateView.setVisibility(View.INVISIBLE);
            if (tag.logoView != null) tag.logoView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Binds one icon cell: same order as bindDetailRow but only name, icon, checked state,
     * favorite marker and backup badge are updated, and appNameView, logoView and uninstalledView
     * are used without null checks.
     */
    public void bindIconRow(View view, final Context context, Cursor cursor) {
        final InstalledAppInfo appItem = new InstalledAppInfo(cursor);
        final AppViewHolder tag = (AppViewHolder) view.getTag();

        tag.appId = appItem.getId();
        tag.packageName = appItem.getPackageName();
        appItem.getActivityName();
        tag.listPosition = cursor.getPosition();

        final GestureDetector gestureDetector = new GestureDetector(context, new RowGestureListener(view));
        //Set an OnTouchListener to the view which gets called on each touch event
        gestureDetector.setIsLongpressEnabled(longPressEnabled);

        if (tag.appNameView != null) {
            // The label always occupies one line, or exactly two lines, so cells in a grid keep
            // the same height.
            tag.appNameView.setMaxLines(PrefsManager.singleLineLabels ? 1 : 2);
            tag.appNameView.setMinLines(PrefsManager.singleLineLabels ? 1 : 2);
        }

        // Sizes are reapplied only when the holder's recorded scales differ from the current ones.
        if ((tag.iconScaleTag != defaultIconScale) || (tag.textScaleTag != (PrefsManager.drawerUseNewZoom ? PrefsManager.drawerNewZoomLabels : PrefsManager.drawerZoomLabels)))  {
            applyIconSizes(tag);
        }

        view.setFocusable(false);

        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });

        // GESTIONE CHECKED ====================================================================================================================
        if (! selectionMode && checkedItems.containsKey(tag.appId) && (boolean) checkedItems.get(tag.appId)) {
            tag.rowContainer.setBackgroundColor(themeAttributes.colorAccent2);
            tag.rowContainer.getBackground().setAlpha(100);

        } else {
            tag.rowContainer.setBackgroundColor(Color.TRANSPARENT);
        }
        if (selectionMode && tag.checkedView != null) {
            tag.checkedView.setVisibility(View.VISIBLE);
            if (this.checkedItems.containsKey(tag.appId) && (boolean) this.checkedItems.get(tag.appId)) {
                tag.checkedView.setChecked(true);
            } else {
                tag.checkedView.setChecked(false);
            }
        } else {
            if (tag.checkedView != null) tag.checkedView.setVisibility(View.GONE);
        }

        if (tag.moreButtonLayout != null) tag.moreButtonLayout.setOnClickListener(this);

        if (tag.backupIconView != null) {
            if (appItem.hasBackup()) {
                tag.backupIconView.setVisibility(View.VISIBLE);
            } else {
                tag.backupIconView.setVisibility(View.GONE);
            }
        } else {
            if (tag.backupIconView != null) tag.backupIconView.setVisibility(View.GONE);
        }

        if (appItem.getPackageName() != null) {
            tag.appNameView.setVisibility(View.VISIBLE);
            tag.logoView.setVisibility(View.VISIBLE);

            if (appItem.isHidden()) {
                tag.appNameView.setTextColor(themeAttributes.textColorPrimaryLight);
            } else {
                tag.appNameView.setTextColor(themeAttributes.textColorPrimary);
            }
            // The adapter-wide textColor, when set, wins over the hidden or normal theme color.
            if (textColor != null) tag.appNameView.setTextColor(textColor);

            setNameText(appItem, tag.appNameView);
            // Over a background image the label uses the dominant text color from preferences.
            if (PrefsManager.useBkgImage) {
                applyTextStyle(tag.appNameView, PrefsManager.dominantText);
            } else {
                clearTextStyle(tag.appNameView);
            }

            if (appItem.isFavorite() && ! PrefsManager.hideFavoriteIndicator) {
                tag.appNameView.setCompoundDrawablesWithIntrinsicBounds(null, null, favoriteIcon, null);
            } else {
                tag.appNameView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }

            if (tag.logoView != null) {
                try {
                    if (appItem.isUninstalled()) {
                        tag.uninstalledView.setVisibility(View.VISIBLE);
                    } else {
                        tag.uninstalledView.setVisibility(View.GONE);
                    }

                    if (appItem.getAppName() != null) {
                        if (PrefsManager.prefetchIcons && (! StringUtils2.isNullOrEmpty(appItem.getAppIconPath()))) {
                            tag.logoView.setImageBitmap(JustInstalledApplication.getCachedAppIcon(appItem, true));

                            Picasso.with(context).load("file:///" + appItem.getAppIconPath())
                                    .priority(Picasso.Priority.HIGH)
                                    .fit()
                                    .noPlaceholder()
                                    .error(R.drawable.ic_question_placeholder_alpha2)
                                    .into(tag.logoView);

                        } else if (!StringUtils2.isNullOrEmpty(appItem.getAppIconPath())) {
                            Picasso.with(context).load("file:///" + appItem.getAppIconPath())
                                    .priority(Picasso.Priority.HIGH)
                                    .fit()
                                    .placeholder(R.drawable.ic_empty_placeholder)
                                    .error(R.drawable.ic_question_placeholder_alpha2)
                                    .into(tag.logoView);
                        } else if (StringUtils2.isNullOrEmpty(appItem.getAppIconPath())) {
                            // Unlike bindDetailRow, extraction is also tried for uninstalled apps;
                            // errors are logged only for installed ones.
                            try {
                                Log.d(TAG, String.format("InstalledAppsDbAdapter.bindView_icons: ICON RECONSTRUCTED %s", appItem.getAppName()));
                                appItem.extractAndSaveIcon(context);
                                DatabaseHelper.updateInstalledAppInfoLightSync(context, appItem);
                            } catch (Exception e) {
                                if (! appItem.isUninstalled()) {
                                    Log.e(TAG, "Error in bindView_icons", e);
                                }
                            }
                            // Loads the icon path written by the extraction, or falls back to the
                            // launcher activity's icon when the load fails.
                            Picasso.with(context).load("file:///" + appItem.getAppIconPath())
                                    .priority(Picasso.Priority.HIGH)
                                    .fit()
                                    .error(AppDbUtils.getActivityIcon(context, appItem.getPackageName(), appItem.getActivityName()))
                                    .noPlaceholder()
                                    .into(tag.logoView);
                        }
                    } else {
                        tag.logoView.setImageResource(R.drawable.ic_question);
                    }
                } catch (Exception e) {
                    tag.logoView.setImageResource(R.drawable.ic_question);
                    Log.e(TAG, "Error in adpater " + e.getMessage());
                }
            }
        } else {
            // Placeholder cell: shows the no-results text when that preference is on or a filter
            // is active, and always hides the icon.
            if (PrefsManager.showNoResults || SearchFilters.hasAnyFilter()) {
                tag.appNameView.setVisibility(View.VISIBLE);
                tag.appNameView.setText(R.string.no_results);
            } else {
                tag.appNameView.setVisibility(View.INVISIBLE);
            }
            tag.logoView.setVisibility(View.INVISIBLE);
        }
    }



    /**
     * Marks every row currently in the cursor as checked, using each row id narrowed to an int;
     * checks for ids not in the cursor are kept.
     */
    public void checkAll() {
        for (int i=0; i<getCount(); i++) {
            this.checkedItems.put(((int) getItemId(i)), true);
        }
    }

    /**
     * Returns the ids whose flag is true; ids that were toggled off are skipped, and the order
     * follows the HashMap, so it is unspecified.
     */
    public ArrayList getCheckedIds() {
        ArrayList result = new ArrayList();
        Set<Integer> keys = this.checkedItems.keySet();
        for (Integer k : keys) {
            if ((boolean) this.checkedItems.get(k)) {
                result.add(k);
            }
        }
        return result;
    }

    public int getAppliedIconScale() {
        return this.appliedIconScale;
    }

    public int getAppliedTextScale() {
        return this.appliedTextScale;
    }

    public AdapterView getListView() {
        return this.adapterView;
    }

    /**
     * Builds a detail row or an icon cell using the same test as bindView, so each view type is
     * bound by its matching method.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        if (PrefsManager.viewAs == PrefsManager.ViewMode.DETAIL && ! iconMode) {
            return createDetailView(context, cursor, parent);
        } else {
            return createIconView(context, cursor, parent);
        }
    }

    /**
     * The name goes through the same highlighting as other matched text.
     */
    protected void setNameText(InstalledAppInfo appItem, TextView appName) {
        setHighlightedText(appItem, appName, appItem.getAppName());
    }

    /**
     * The install-date view reaches here only through the API 26 notice set in bindDetailRow.
     * Every other view must carry an AppViewHolder tag, and setListView must have been called with
     * an AdapterView that has an item-click listener, because the click is forwarded to it with
     * the holder's position and id.
     */
    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.installDate) {
            NotificationHelper.showEmptyAppListBugNotification(v.getContext());
            final Toast toast = Toast.makeText(v.getContext(), R.string.please_check_notification, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
            toast.show();
        } else {
            AppViewHolder holder = (AppViewHolder) v.getTag();
            adapterView.getOnItemClickListener().onItemClick(adapterView, v, holder.listPosition, holder.appId);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        AppViewHolder holder = (AppViewHolder) v.getTag();
        if (adapterView.getOnItemLongClickListener() != null) {
            return adapterView.getOnItemLongClickListener().onItemLongClick(adapterView, v, holder.listPosition, holder.appId);
        } else {
            return false;
        }
    }

    /**
     * Sets allText on the view and highlights the part matching the active search. A text query is
     * matched in the main text, or failing that in the auxiliary name; a name query is matched
     * without case in the main text, then in the space-free normalized name, then in the auxiliary
     * name. A match in the auxiliary name appends it as "main (aux)" so the highlight is visible.
     * Null text falls back to "....".
     */
    protected void setHighlightedText(InstalledAppInfo appItem, TextView targetView, String allText) {
        if (targetView == null) return;
        if (appItem == null) return;
        String mainText = allText != null ? allText : "....";
        String collapsedText = appItem.getAppNameNormalizedNoSp() != null ? appItem.getAppNameNormalizedNoSp() : "....";
        String extraText = appItem.getAuxName() != null ? appItem.getAuxName() : "";

        if (SearchFilters.currentTextQuery != null && SearchFilters.currentTextQuery.length() > 0) {
            SpannableString spannable = new SpannableString(mainText);
            String hlString = SearchUtils.extractMatch(mainText, SearchFilters.currentTextQuery);
            String hlAuxString = StringUtils2.isNullOrEmpty(extraText)
                        ? ""
                        : SearchUtils.extractMatch(extraText, SearchFilters.currentTextQuery);
            try {
                // The highlight starts at the first occurrence of the extracted match, clamped to
                // 0 when indexOf returns -1.
                if ((hlString != null) && (hlString.length() > 0)) {
                    spannable.setSpan(new BackgroundColorSpan(Color.parseColor("#aad0d0d0")),
                            Math.max(0, mainText.indexOf(hlString)),
                            Math.max(0, mainText.indexOf(hlString)) + hlString.length(), 0);
                } else if ((hlAuxString != null) && (hlAuxString.length() > 0)) {
                    // Offsets skip the main text, the space and the parenthesis: for "Maps" with
                    // auxiliary name "Navigator" and match "Nav", the text is "Maps (Navigator)"
                    // and the span runs from 4 + 1 + 0 + 1 = 6 to 9, covering "Nav".
                    spannable = new SpannableString(mainText + " (" + extraText + ")");
                    spannable.setSpan(new BackgroundColorSpan(Color.parseColor("#aad0d0d0")),
                            Math.max(1, mainText.length() + 1 + extraText.indexOf(hlAuxString) + 1),
                            Math.max(1, mainText.length() + 1 + extraText.indexOf(hlAuxString) + 1) + hlAuxString.length(), 0);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error in bindView_details", e);
            }
            targetView.setText(spannable, TextView.BufferType.SPANNABLE);
        } else if (SearchFilters.currentNameQuery != null && SearchFilters.currentNameQuery.length() > 0) {
            SpannableString spannable = new SpannableString(mainText);
            try {
                // Main text and query are both upper-cased, so "goo" highlights the first three
                // letters of "Google Maps".
                if (mainText.toUpperCase().indexOf(SearchFilters.currentNameQuery.toUpperCase()) >= 0) {
                    spannable.setSpan(new BackgroundColorSpan(Color.parseColor("#aad0d0d0")),
                            mainText.toUpperCase().indexOf(SearchFilters.currentNameQuery.toUpperCase()),
                            mainText.toUpperCase().indexOf(SearchFilters.currentNameQuery.toUpperCase()) + SearchFilters.currentNameQuery.length(),
                            0);
                } else if (collapsedText.toUpperCase().indexOf(SearchFilters.currentNameQuery.toUpperCase()) >= 0) {
                    try {
                        spannable.setSpan(new BackgroundColorSpan(Color.parseColor("#aad0d0d0")),
                                StringUtils2.indexOfIgnoringSpaces(mainText.toUpperCase(), SearchFilters.currentNameQuery.toUpperCase(), false),
                                StringUtils2.indexOfIgnoringSpaces(mainText.toUpperCase(), SearchFilters.currentNameQuery.toUpperCase(), true) + 1,
                                0);
                    } catch (Exception e) {
                        Log.e(TAG, "Error in highlightText", e);
                        spannable.setSpan(new BackgroundColorSpan(Color.parseColor("#aad0d0d0")),
                                StringUtils2.indexOfIgnoringSpaces(collapsedText.toUpperCase(), SearchFilters.currentNameQuery.toUpperCase(), false),
                                StringUtils2.indexOfIgnoringSpaces(collapsedText.toUpperCase(), SearchFilters.currentNameQuery.toUpperCase(), true) + 1,
                                0);
                    }
                } else if ((extraText.toUpperCase().indexOf(SearchFilters.currentNameQuery.toUpperCase()) >= 0)) {
                    spannable = new SpannableString(mainText + " (" + extraText + ")");
                    spannable.setSpan(new BackgroundColorSpan(Color.parseColor("#aad0d0d0")),
                            mainText.length() + 1 + StringUtils2.indexOfIgnoringSpaces(extraText.toUpperCase(), SearchFilters.currentNameQuery.toUpperCase(), false) + 1,
                            mainText.length() + 1 + StringUtils2.indexOfIgnoringSpaces(extraText.toUpperCase(), SearchFilters.currentNameQuery.toUpperCase(), true) + 2,
                            0);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error in bindView_details", e);
            }
            targetView.setText(spannable, TextView.BufferType.SPANNABLE);
        } else {
            // Without an active query the plain text is set, which also clears spans left from a
            // previous bind.
            targetView.setText(mainText);
        }
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    /**
     * Inflates a detail row: the list layout when the attached AdapterView is a ListView,
     * otherwise the card layout, which is also used before setListView is called.
     */
    public View createDetailView(final Context context, final Cursor cursor, ViewGroup parent) {

        View itemView;

        if (getListView() instanceof ListView) {
            itemView = LayoutInflater.from(context).inflate(R.layout.row_applist, null);
        } else {
            itemView = LayoutInflater.from(context).inflate(R.layout.row_applist_card, null);
        }
        // Optimization:  We "cache" the information inside the view in the tag.  Fetching
        // the view from the list item is expensive so instead of doing that, we store multiple
        // entries in the view's tag.
        final AppViewHolder holder = new AppViewHolder();
        holder.rowContainer = itemView.findViewById(R.id.rowContainer);
        holder.appNameView = (TextView) itemView.findViewById(R.id.appName);
        holder.packageNameView = (TextView) itemView.findViewById(R.id.packageName);
        holder.priceView = (TextView) itemView.findViewById(R.id.appPrice);
        holder.versionView = (TextView) itemView.findViewById(R.id.appVersion);
        holder.sizeView = (TextView) itemView.findViewById(R.id.appSize);
        holder.sizeMbView = (TextView) itemView.findViewById(R.id.appSizeMb);
        holder.categoryView = (TextView) itemView.findViewById(R.id.appCategory);
        holder.installDateView = (TextView) itemView.findViewById(R.id.installDate);
        holder.logoView = (ImageView) itemView.findViewById(R.id.imgLogo);
        holder.uninstalledView = (ImageView) itemView.findViewById(R.id.imgUninstalled);
        holder.marketIconView = itemView.findViewById(R.id.imgMarketIcon);
        holder.genderIconView = itemView.findViewById(R.id.imgGender);
        holder.checkedView = itemView.findViewById(R.id.appChecked);

        // The logo and the more button both carry the holder so click handlers can find the row's
        // position and id from either view.
        holder.logoView.setTag(holder);

        holder.moreButtonLayout = (FrameLayout) itemView.findViewById(R.id.layoutImgMore);
        holder.safeZoneLayout = (FrameLayout) itemView.findViewById(R.id.layoutSafeZoneRight);
        holder.tagsLayout = (LinearLayout) itemView.findViewById(R.id.appTagsLayout);

        holder.backupIconView = itemView.findViewById(R.id.imgBackupPresent);

        holder.moreButtonLayout.setTag(holder);

        // Base sizes are captured once from the first row inflated; the -1 sentinel is shared with
        // createIconView, so base sizes come from whichever builder runs first. These views are
        // read without null checks, unlike the backup badge.
        if (iconWidth == -1) {
            iconWidth = holder.logoView.getLayoutParams().width;
            genderIconWidth = holder.genderIconView.getLayoutParams().width;
            marketIconWidth = holder.marketIconView.getLayoutParams().width;
            checkWidth = holder.checkedView.getLayoutParams().width;

            // Text sizes are stored in sp because setTextSize takes sp, so scaling keeps the
            // layout's proportions.
            nameTextSize = AppDbUtils.pxToSp(context, holder.appNameView.getTextSize());
            versionTextSize = AppDbUtils.pxToSp(context, holder.versionView.getTextSize());
            packageTextSize = AppDbUtils.pxToSp(context, holder.packageNameView.getTextSize());
            dateTextSize = AppDbUtils.pxToSp(context, holder.installDateView.getTextSize());
            priceTextSize = AppDbUtils.pxToSp(context, holder.priceView.getTextSize());
            categoryTextSize = AppDbUtils.pxToSp(context, holder.categoryView.getTextSize());
            sizeTextSize = AppDbUtils.pxToSp(context, holder.sizeView.getTextSize());
            sizeMbTextSize = AppDbUtils.pxToSp(context, holder.sizeMbView.getTextSize());
            if (holder.backupIconView != null) {
                backupIconWidth = holder.backupIconView.getLayoutParams().width;
            }
        }

        // Sizes are applied before the holder is attached, so a new row already matches the
        // current zoom.
        applyDetailSizes(holder);

        itemView.setTag(holder);

        return itemView;
    }

    /**
     * Creates a new list item view
     */
    public View createIconView(final Context context, final Cursor cursor, ViewGroup parent) {

        // Every icon cell uses the same layout regardless of the AdapterView type.
        final View itemView = LayoutInflater.from(context).inflate(R.layout.row_applist_icons, null);

        // Optimization:  We "cache" the information inside the view in the tag.  Fetching
        // the view from the list item is expensive so instead of doing that, we store multiple
        // entries in the view's tag.
        final AppViewHolder holder = new AppViewHolder();
        holder.rowContainer = itemView.findViewById(R.id.rowContainer);
        holder.appNameView = (TextView) itemView.findViewById(R.id.appName);
        // The adapter-wide text color is applied at creation and again on each bind.
        if (textColor != null) holder.appNameView.setTextColor(textColor);
        holder.logoView = (ImageView) itemView.findViewById(R.id.imgLogo);
        holder.logoView.setTag(holder);

        holder.uninstalledView = (ImageView) itemView.findViewById(R.id.imgUninstalled);
        holder.checkedView = itemView.findViewById(R.id.appChecked);
        // The checkmark is tinted with the same color as the label so it stays visible on custom
        // backgrounds.
        if (textColor != null) holder.checkedView.setCheckMarkTintList(ColorUtils.createTintList(textColor));

        holder.moreButtonLayout = (FrameLayout) itemView.findViewById(R.id.layoutImgMore);
        holder.backupIconView = itemView.findViewById(R.id.imgBackupPresent);
        holder.moreButtonLayout.setTag(holder);

        // Captures the icon, backup badge and name sizes only if no row of either type has been
        // inflated yet.
        if (iconWidth == -1) {
            iconWidth = holder.logoView.getLayoutParams().width;
            if (holder.backupIconView != null) backupIconWidth = holder.backupIconView.getLayoutParams().width;

            nameTextSize = AppDbUtils.pxToSp(context, holder.appNameView.getTextSize());
        }

        applyIconSizes(holder);

        itemView.setTag(holder);

        return itemView;
    }

    /**
     * Replaces the map rather than clearing it, so any reference returned earlier keeps its old
     * contents.
     */
    public void clearChecked() {
        this.checkedItems = new HashMap();
    }

    /**
     * Recreates the alphabet indexer over the current cursor and invalidates the list so sections
     * are recomputed. Nothing in this class calls it after the cursor is swapped, so callers must
     * do so themselves.
     */
    public void rebuildSectionIndexer() {
        Cursor cursor = this.getCursor();
        if(cursor == null) {
            return;
        }

        searchText = null;

        // 27 sections: "1" first, then A to Z; the indexer decides how names are assigned to them.
        final String alphabet = "1ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        final int sectionColumnIndex = cursor.getColumnIndex("appNameNormalized");
        // The old indexer is unregistered first so the cursor does not keep notifying it.
        if (sectionIndexer != null) {
            cursor.unregisterDataSetObserver(sectionIndexer);
        }

        sectionIndexer = new AlphabetIndexer(cursor, sectionColumnIndex, alphabet);

        sectionIndexer.changeCursor(cursor);
        notifyDataSetInvalidated();
    }

    /**
     * Takes effect on the next section lookup or bind; it does not rebuild the indexer or refresh
     * rows.
     */
    public void setSortMode(SearchFilters.SortOrder sortOrder) {
        this.sortMode = sortOrder;
    }

    public void setListView(AdapterView adapterView) {
        this.adapterView = adapterView;
    }

    /**
     * Icon mode builds and binds the icon cells even when the list shows details.
     */
    public void setIconMode(boolean iconMode) {
        this.iconMode = iconMode;
    }

    /**
     * Checks are cleared both when entering and when leaving selection mode.
     */
    public void setSelectionMode(boolean selectionMode) {
        clearChecked();
        this.selectionMode = selectionMode;
    }

    /**
     * Only used while the new zoom preference is off; rows rebound later compare their recorded
     * scale with this value and resize.
     */
    public void setIconScale(int newIconScale) {
        defaultIconScale = newIconScale;
    }

    /**
     * Gesture handling for one row view: single taps and double taps are forwarded to onClick,
     * while flings and scrolls can start a drag of the selected apps.
     */
    private final class RowGestureListener extends GestureDetector.SimpleOnGestureListener {
        View rowView;

        public RowGestureListener(View rowView) {
            this.rowView = rowView;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // Long presses are only logged here; whether they are detected at all depends on
            // longPressEnabled.
            Log.d(TAG, String.format("MyGestureDetector.onLongPress: "));
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            Log.d(TAG, String.format("MyGestureDetector.onSingleTapConfirmed: "));
            // A confirmed single tap is reported as a click on the row, which forwards it as an
            // item click using the holder's position and id.
            onClick(this.rowView);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            Log.d(TAG, "onFling: ");
            // Both a fling and a scroll start a drag when dragSelectEnabled is on, and the event
            // is consumed either way.
            if (PrefsManager.dragSelectEnabled) startDragSelection(rowView);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            Log.d(TAG, "onScroll: ");
            if (PrefsManager.dragSelectEnabled) startDragSelection(rowView);
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            Log.d(TAG, String.format("MyGestureDetector.onDoubleTap: "));
            // A double tap clicks the row's more button; its id is not installDate, so onClick
            // forwards it as an item click with the same holder.
            onClick(((AppViewHolder) this.rowView.getTag()).moreButtonLayout);
            return true;
        }
    }

    /**
     * Starts a drag carrying the ids of the dragged row plus every checked row; the HashSet
     * removes duplicates when the dragged row is also checked, and the list is passed as local
     * state rather than clip data.
     */
    protected void startDragSelection(View dragView) {
        // The clip data holds an empty label and empty text.
        ClipData data = ClipData.newPlainText("", "");
        HashSet selection = new HashSet();
        selection.add(((AppViewHolder) dragView.getTag()).appId);
        Iterator it = this.checkedItems.keySet().iterator();
        while (it.hasNext()) {
            Integer key = (Integer) it.next();
            if ((Boolean)this.checkedItems.get(key)) {
                selection.add(key);
            }
        }
        View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(dragView);
        dragView.startDrag(data, shadowBuilder, new ArrayList(selection), 0);
    }

}
