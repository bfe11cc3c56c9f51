/*
 * Binds rows of the sidebar app list to a database cursor, turning each cursor row into an
 * InstalledAppInfo and filling a recycled row layout with name, icon, date, size, version, price,
 * store, kind and personal tag views. newView inflates a row, records the base pixel and sp sizes
 * from the first row it inflates, then scales them. bindView rescales a row only when the zoom
 * values it was last sized for have changed, then applies the static SidebarSettings, PrefsManager
 * and SearchFilters flags on every bind. A HashMap of ids to Boolean backs the multi-select mode,
 * and an AppNameIndexer over the same cursor feeds the letter bar when the list is sorted by name.
 */
package app.adapters;

import android.content.Context;
import androidx.appcompat.content.res.AppCompatResources;
import android.database.Cursor;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckedTextView;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.Guideline;

import app.scraper.AppType;
import app.sidebar.prefs.SidebarSettings;
import indexer.AppNameIndexer;
import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.JustInstalledApplication;
import com.dalrovo.android.justinstalled.db.DatabaseHelper;
import com.dalrovo.android.justinstalled.db.InstalledAppInfo;
import com.dalrovo.android.justinstalled.db.PersonalTags;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.dto.SearchFilters;
import com.dalrovo.android.justinstalled.utils.AppSettings;
import com.dalrovo.android.justinstalled.utils.AppDbUtils;
import com.dalrovo.android.justinstalled.utils.SearchUtils;
import com.dalrovo.android.justinstalled.utils.StringUtils2;
import com.dalrovo.android.justinstalled.utils.ThemeUtils.ThemeAttributes;
import com.squareup.picasso.Picasso;
import logging.LogTags;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Cursor-backed adapter that also serves as the list's section indexer and reports its current
 * sort order, so the letter bar and the rows read the same cursor.
 */
public class AppListAdapter extends CursorAdapter implements SectionIndexer, IndexerProvider, SortOrderProvider {

    /**
     * While true, bindView shows the check box and hides the safe zone on every row.
     */
    protected boolean selectionMode = false;
    /**
     * Raw map from an Integer item id to a Boolean selected flag; a key mapped to false counts as
     * unselected.
     */
    protected HashMap selectedItems = new HashMap();
    /**
     * Taken from SearchFilters.currentSortOrder at construction and changed only through
     * setSortMode; it picks the date shown and whether section lookups are answered.
     */
    private SearchFilters.SortOrder sortMode;
    private AppNameIndexer indexer;
    /**
     * Zoom percentage for row dimensions; 100 means the recorded base sizes are used unchanged.
     */
    private int textPercent = 100;
    /**
     * Base sizes stay at -1 until newView records them from the first inflated row, so applySizes
     * must not run before that.
     */
    private int iconSize = -1;
    private int logoWidth = -1;
    private int genderWidth = -1;
    private int tagsWidth = -1;
    private int tagsHeight = -1;
    private float nameTextSize = -1;
    private float categoryTextSize = -1;
    private float installDateTextSize = -1;
    private float sizeTextSize = -1;
    private float sizeMbTextSize = -1;
    private float versionTextSize = -1;
    private float priceTextSize = -1;
    private float tagIconSize = -1;
    private int backupWidth = -1;
    /**
     * Indexed by store origin code plus one, so code -1 maps to slot 0.
     */
    protected Drawable[] storeIcons;
    /**
     * Sized 2 and indexed by AppType ordinal, so every AppType used as an index must have an
     * ordinal below 2.
     */
    protected Drawable[] kindIcons;
    protected Drawable[] kindFrames;
    protected Drawable favoriteIcon;
    protected Context context;
    private ThemeAttributes themeAttributes;
    private int safeZoneWidth = -1;
    private int safeZoneHeight = -1;
    /**
     * Last zoom values written by applySizes, exposed to callers through the getters.
     */
    protected int appliedTextPercent = 100;
    protected int appliedIconPercent = 100;
    protected BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();

    /**
     * Loads the store, kind, frame and favourite drawables once, so binding never inflates
     * resources again. It then builds the indexer, which needs a non-null cursor at construction.
     */
    public AppListAdapter(Context context, Cursor c, boolean autoRequery, ThemeAttributes theme) {
        super(context, c, autoRequery);
        themeAttributes = theme;

        this.context = context;
        storeIcons = new Drawable[5];
        storeIcons[0] = AppCompatResources.getDrawable(context, R.drawable.alert_vect);
        storeIcons[1] = context.getResources().getDrawable(R.drawable.android_logo);
        storeIcons[2] = context.getResources().getDrawable(R.drawable.ic_market);
        storeIcons[3] = context.getResources().getDrawable(R.drawable.amazon_icon);
        storeIcons[4] = context.getResources().getDrawable(R.drawable.samsung_icon);
        kindIcons = new Drawable[2];
        kindIcons[AppType.APP.ordinal()] = context.getResources().getDrawable(R.drawable.ic_adb_white_24dp);
        kindIcons[AppType.GAME.ordinal()] = context.getResources().getDrawable(R.drawable.ic_games_white_24dp);
        kindFrames = new Drawable[2];
        kindFrames[AppType.APP.ordinal()] = AppCompatResources.getDrawable(this.context, R.drawable.ic_frame_gender_app_vect);
        kindFrames[AppType.GAME.ordinal()] = AppCompatResources.getDrawable(this.context, R.drawable.ic_frame_gender_game_vect);
        favoriteIcon = AppCompatResources.getDrawable(this.context, R.drawable.small_favorite_vect);
        // 16 KiB scratch buffer for bitmap decoding with these options.
        bitmapOptions.inTempStorage = new byte[16 * 1024];
        sortMode = SearchFilters.currentSortOrder;
        reloadIndexer();
    }

    /**
     * Passes no colour, so outside background-image mode only the shadow is cleared and the
     * colours set earlier in bindView stay.
     */
    private void applyDefaultTextStyle(TextView tv) {
        applyTextStyle(tv, null);
    }

    /**
     * In background-image mode, adds a contrasting shadow so text stays readable over the image.
     * An explicit colour gets a white shadow when light and a black one when dark. With no colour,
     * the text colour is chosen from the dominant sidebar colour and the shadow is set to the
     * opposite. Shadow radius and offset are max(1, dpToPx(1)/2.5); a 1 dp of 3 px gives 1.2.
     * Outside that mode the shadow is removed.
     */
    private void applyTextStyle(TextView tv, Integer color) {
        if (tv == null) return;
        if (PrefsManager.sidebarUseBkgImage) {
            float textShadowRadius = Math.max(1f, AppDbUtils.dpToPx(context, 1) / 2.5f);
            float textShadowDy = Math.max(1f, AppDbUtils.dpToPx(context, 1) / 2.5f);
            if (color != null) {
                tv.setTextColor(color);
                tv.setShadowLayer(textShadowDy, textShadowRadius, textShadowRadius, AppDbUtils.isLightColor(color) ? Color.WHITE : Color.BLACK);
            } else {
                tv.setTextColor(AppDbUtils.isLightColor(PrefsManager.sidebarDominantText)?Color.WHITE:Color.BLACK);
                tv.setShadowLayer(textShadowDy, textShadowRadius, textShadowRadius, !AppDbUtils.isLightColor(PrefsManager.sidebarDominantText)?Color.WHITE:Color.BLACK);
            }
        } else {
            if (color != null) tv.setTextColor(color);
            tv.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
        }
    }

    @Override
    public SearchFilters.SortOrder getSortField() {
        return sortMode;
    }

    @Override
    public AppNameIndexer getIndexer() {
        return indexer;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        InstalledAppInfo app = new InstalledAppInfo(cursor);

        // The tag is always set by newView, so the holder's percents are never null here.
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        // Rescales only when the row was sized for another text or icon zoom, avoiding
        // layout-param churn on every scroll.
        if (viewHolder.textPercent != textPercent || viewHolder.iconPercent != PrefsManager.sidebarNewZoomIcons) {
            applySizes(viewHolder);
        }
        viewHolder.itemId = app.getId();
        viewHolder.position = cursor.getPosition();

        // Moves the guideline left to 85% when any right-side icon column is shown, and gives the
        // content 99% of the width when none is.
        if (SidebarSettings.showGender || SidebarSettings.showOrigin || SidebarSettings.showTags) {
            if (viewHolder.guideline != null) {
                viewHolder.guideline.setGuidelinePercent(0.85f);
            }
        } else {
            if (viewHolder.guideline != null) {
                viewHolder.guideline.setGuidelinePercent(0.99f);
            }
        }

        if (SidebarSettings.showIcon || viewHolder.logo == null) {
            if (viewHolder.logo != null) viewHolder.logo.setVisibility(View.VISIBLE);
        } else {
            if (viewHolder.logo != null) viewHolder.logo.setVisibility(View.GONE);
        }

        try {
            // Releases the drawing-cache bitmaps of the market and gender icons before they are
            // rebound; any failure is only logged so binding continues.
            if (viewHolder.marketIcon != null && viewHolder.marketIcon.getDrawingCache() != null && !viewHolder.marketIcon.getDrawingCache().isRecycled())
                viewHolder.marketIcon.getDrawingCache().recycle();
            if (viewHolder.genderIcon != null && viewHolder.genderIcon.getDrawingCache() != null && !viewHolder.genderIcon.getDrawingCache().isRecycled())
                viewHolder.genderIcon.getDrawingCache().recycle();
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error recycling bitmpas", e);
        }
        if (viewHolder.backupIcon != null ) {
            if (app.hasBackup()) {
                viewHolder.backupIcon.setVisibility(View.VISIBLE);
            } else {
                viewHolder.backupIcon.setVisibility(View.GONE);
            }
        }
        else if (viewHolder.backupIcon != null) viewHolder.backupIcon.setVisibility(View.GONE);
        // Stores the package name in the holder and uses it to split real app rows from the empty
        // no-results row handled in the final else.
        if ((viewHolder.packageName = app.getPackageName()) != null) {
            if (viewHolder.appName != null) {
                if (app.isHidden()) {
                    // Hidden apps get the lighter primary colour; uninstalled apps are recoloured
                    // again further down.
                    viewHolder.appName.setTextColor(themeAttributes.textColorPrimaryLight);
                } else {
                    viewHolder.appName.setTextColor(themeAttributes.textColorPrimary);
                }
                if (!SidebarSettings.showName) {
                    viewHolder.appName.setVisibility(View.GONE);
                } else {
                    viewHolder.appName.setVisibility(View.VISIBLE);
                }
            }

            if (SidebarSettings.showGender && viewHolder.genderIcon != null) {
                viewHolder.genderIcon.setVisibility(View.VISIBLE);
                if (app.isGame()) {
                    if (kindIcons[AppType.GAME.ordinal()] != null) {
                        viewHolder.genderIcon.setImageDrawable(kindIcons[AppType.GAME.ordinal()]);
                        viewHolder.genderIcon.setBackground(kindFrames[AppType.GAME.ordinal()]);
                    }
                } else {
                    if (kindIcons[AppType.APP.ordinal()] != null) {
                        viewHolder.genderIcon.setImageDrawable(kindIcons[AppType.APP.ordinal()]);
                        viewHolder.genderIcon.setBackground(kindFrames[AppType.APP.ordinal()]);
                    }
                }
            } else {
                if (viewHolder.genderIcon != null) viewHolder.genderIcon.setVisibility(View.GONE);
            }

            if (viewHolder.category != null) {
                if (SidebarSettings.showCategory && app.getFinalCategory() != null && !"".equals(app.getFinalCategory())) {
                    viewHolder.category.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.category.setVisibility(View.GONE);
                }
                if (viewHolder.category != null) {
                    // The category badge background is the accent darkened by 0.5 in dark themes
                    // and by 0.1 in light ones, with keypad text colour on top.
                    if (themeAttributes.darkTheme) {
                        viewHolder.category.setBackgroundColor(AppDbUtils.darkenColor(themeAttributes.colorAccent2, 0.5));
                    } else {
                        viewHolder.category.setBackgroundColor(AppDbUtils.darkenColor(themeAttributes.colorAccent2, 0.1));
                    }
                    viewHolder.category.setTextColor(themeAttributes.textColorKeypad);
                }

                viewHolder.category.setVisibility(View.GONE);
            }

            if (SidebarSettings.showTags && viewHolder.tagsLayout != null) {
                try {
                    // Reads the app's tags from the database on each bind, since recycled rows may
                    // carry another app's tags.
                    List<PersonalTags> tagsList = DatabaseHelper.getPersonalTags(viewHolder.tagsLayout.getContext(), (int) viewHolder.itemId);
                    // Clears tag icons left from a previous binding before the new ones are added.
                    viewHolder.tagsLayout.removeAllViews();
                    if (tagsList.size() > 0) {
                        viewHolder.tagsLayout.setVisibility(View.VISIBLE);
                        // Tag icon side scales with the text zoom; a tagIconSize of 54 px at
                        // textPercent 80 gives round(43.2) = 43 px.
                        int iconSize = Math.round(tagIconSize * getTextPercent() / 100);
                        StringBuffer sb = new StringBuffer();
                        for (PersonalTags pt : tagsList) {
                            // Tag names are joined into the category badge only when categories
                            // are shown; this can turn the badge visible again.
                            if (SidebarSettings.showCategory && viewHolder.category != null && !StringUtils2.isNullOrEmpty(pt.getTagName())) {
                                viewHolder.category.setVisibility(View.VISIBLE);
                                // The joiner is space, semicolon, two spaces, so "A" and "B"
                                // become "A ;  B", with the semicolon at index 2.
                                sb.append(sb.length() > 0 ? " ;  " : "");
                                sb.append(pt.getTagName());
                            }

                            ViewGroup.LayoutParams lParams = new ViewGroup.LayoutParams(iconSize, iconSize);
                            ImageView iv = new ImageView(viewHolder.tagsLayout.getContext());
                            iv.setLayoutParams(lParams);
                            // Tags with no icon path show the default tag drawable; the others
                            // decode their file on every bind.
                            if ( StringUtils2.isNullOrEmpty(pt.getTagIconPath())) {
                                iv.setImageResource(R.drawable.tag_vect);
                            } else {
                                iv.setImageBitmap(BitmapFactory.decodeFile(pt.getTagIconPath()));
                            }
                            // Only the default drawable is tinted, multiplied by the tag colour
                            // when that colour is non-zero.
                            if (pt.getTagColor() != 0 && StringUtils2.isNullOrEmpty(pt.getTagIconPath())) {
                                iv.setColorFilter(pt.getTagColor(), PorterDuff.Mode.MULTIPLY);
                            } else {
                                iv.setColorFilter(null);
                            }
                            viewHolder.tagsLayout.addView(iv);
                        }
                        // Accent darkened by half, then given 0.8 alpha, used behind separators in
                        // dark themes.
                        int accentBgColor = AppDbUtils.withAlpha(AppDbUtils.darkenColor(themeAttributes.colorAccent2, 0.5), 0.8f);
                        Spannable wordToSpan = new SpannableString(sb);
                        // make each ";" separator invisible and give it its own background
                        for (int k = 0; k < sb.length(); k++) {
                            if (sb.charAt(k) == ';') {
                                // A foreground colour of 0 is fully transparent, so the ";" and
                                // the space after it (k to k+2) vanish and show only their
                                // background. Any ";" inside a tag name is handled the same way.
                                wordToSpan.setSpan(new ForegroundColorSpan(0), k, k + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                if (themeAttributes.darkTheme) {
                                    wordToSpan.setSpan(new BackgroundColorSpan(AppDbUtils.adjustColorBrightness(accentBgColor, 0.2)), k, k + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                } else {
                                    wordToSpan.setSpan(new BackgroundColorSpan(themeAttributes.defaultBackground), k, k + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                }
                                // Skips the space already covered by the span, so the next check
                                // starts on the following space.
                                k++;
                            }
                        }
                        if (viewHolder.category != null) {
                            viewHolder.category.setText(wordToSpan);
                        }
                        viewHolder.tagsLayout.invalidate();
                    }
                } catch (Exception e) {
                    Log.e(LogTags.TAG, "Error in bindView_details", e);
                }
            } else {
                if (viewHolder.tagsLayout != null) viewHolder.tagsLayout.setVisibility(View.GONE);
            }

            // A zero update date hides the date column even when dates are enabled.
            if (SidebarSettings.showDate && viewHolder.installDate != null && app.getUpdateDate() != 0) {
                viewHolder.installDate.setVisibility(View.VISIBLE);
                // Uninstalled apps fall through to the lighter colour; every other case uses the
                // primary text colour.
                if (app.getUpdateDate() > app.getInstallDate() && !app.isUninstalled() && SearchFilters.currentIncludeUpdated) {
                    viewHolder.installDate.setTextColor(themeAttributes.textColorPrimary);
                } else if (!app.isUninstalled()) {
                    viewHolder.installDate.setTextColor(themeAttributes.textColorPrimary);
                } else if (app.isUninstalled()) {
                    viewHolder.installDate.setTextColor(themeAttributes.textColorPrimaryLight);
                }
                // Left-justifies the date in at least 8 characters so shorter dates keep the
                // columns aligned.
                viewHolder.installDate.setText(String.format("%-8s", app.getDisplayDate(context.getResources(), sortMode, PrefsManager.useDynamicDates, true)));
            } else {
                if (viewHolder.installDate != null) viewHolder.installDate.setVisibility(View.GONE);
            }

            if (viewHolder.appSize != null && viewHolder.appSizeMb != null) {
                if (SidebarSettings.showSize && app.getTotalSize() > 0) {
                    // In compact mode with no date column the size text is not padded; otherwise
                    // it is right-aligned in 9 characters.
                    if (!SidebarSettings.showDate && PrefsManager.compactMode) {
                        viewHolder.appSize.setText(String.format("%s", viewHolder.appSize.getContext().getString(R.string.sizeMb, app.getTotalSizeMb())));
                    } else {
                        viewHolder.appSize.setText(String.format("%9s", viewHolder.appSize.getContext().getString(R.string.sizeMb, app.getTotalSizeMb())));
                    }
                    viewHolder.appSize.setVisibility(View.VISIBLE);
                    viewHolder.appSizeMb.setVisibility(View.VISIBLE);
                    if (app.isUninstalled()) {
                        viewHolder.appSize.setTextColor(themeAttributes.textColorPrimaryLight);
                    } else {
                        viewHolder.appSize.setTextColor(themeAttributes.textColorPrimary);
                    }
                } else {
                    // With sizes enabled but none known, API 26 and later show a not-available
                    // string and older versions hide the field.
                    if (SidebarSettings.showSize) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            viewHolder.appSize.setText(R.string.size_not_available);
                        } else {
                            viewHolder.appSize.setVisibility(View.GONE);
                        }
                        viewHolder.appSizeMb.setVisibility(View.GONE);
                    } else {
                        viewHolder.appSize.setVisibility(View.GONE);
                        viewHolder.appSizeMb.setVisibility(View.GONE);
                    }
                }
            }
            if (viewHolder.appVersion != null) {
                if (SidebarSettings.showVersion) {
                    viewHolder.appVersion.setText(app.getAppVersion());
                    viewHolder.appVersion.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.appVersion.setVisibility(View.GONE);
                }
            }

            if (viewHolder.appPrice != null) {
                if (SidebarSettings.showPrice && app.getPrice() > 0) {
                    viewHolder.appPrice.setVisibility(View.VISIBLE);
                    // The price is concatenated with a space and the configured currency symbol,
                    // for example 1.99 and "€" give "1.99 €".
                    viewHolder.appPrice.setText(app.getPrice() + " " + AppSettings.currencySymbol);
                } else {
                    viewHolder.appPrice.setVisibility(View.GONE);
                }
            }

            if (SidebarSettings.showOrigin && viewHolder.marketIcon != null) {
                viewHolder.marketIcon.setVisibility(View.VISIBLE);
                // The offset matches the storeIcons layout: code -1 selects slot 0 and code 0
                // selects slot 1. A code outside -1 to 3 is out of range for the five-slot array.
                if (storeIcons[app.getStoreOriginCode() + 1] != null)
                    viewHolder.marketIcon.setImageDrawable(storeIcons[app.getStoreOriginCode() + 1]);
            } else {
                if (viewHolder.marketIcon != null) viewHolder.marketIcon.setVisibility(View.GONE);
            }

            // Runs after the per-field colours above and before the uninstalled recolour below, so
            // the background-image colours override the former but not the latter.
            if (PrefsManager.sidebarUseBkgImage) {
                applyTextStyle(viewHolder.appPrice, themeAttributes.textColorPrimary);
                applyTextStyle(viewHolder.appVersion, themeAttributes.textColorPrimaryLight);
                applyTextStyle(viewHolder.appSize, themeAttributes.textColorPrimaryLight);
                applyTextStyle(viewHolder.installDate, themeAttributes.textColorPrimaryLight);
                applyTextStyle(viewHolder.appName, themeAttributes.textColorPrimary);
                applyTextStyle(viewHolder.appSizeMb, themeAttributes.textColorPrimary);
            } else {
                applyDefaultTextStyle(viewHolder.appPrice);
                applyDefaultTextStyle(viewHolder.appVersion);
                applyDefaultTextStyle(viewHolder.appSize);
                applyDefaultTextStyle(viewHolder.installDate);
                applyDefaultTextStyle(viewHolder.appName);
                applyDefaultTextStyle(viewHolder.appSizeMb);
            }

            // Sets the name text itself, highlighted for the active query, before the paint flags
            // and favourite icon are applied.
            highlightName(app, viewHolder.appName);

            if (viewHolder.appName != null) {
                if (app.isUninstalled()) {
                    viewHolder.appName.setTextColor(themeAttributes.textColorPrimaryLight);
                    // Strike-through marks uninstalled apps. The else branch resets the flags to
                    // anti-alias only, which removes a strike left on a recycled row.
                    viewHolder.appName.setPaintFlags(viewHolder.appName.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
                } else {
                    viewHolder.appName.setPaintFlags(Paint.ANTI_ALIAS_FLAG);
                }
                if (app.isFavorite() && !PrefsManager.hideFavoriteIndicator) {
                    // The favourite marker sits at the end of the name unless the preference hides
                    // it.
                    viewHolder.appName.setCompoundDrawablesWithIntrinsicBounds(null, null, favoriteIcon, null);
                } else {
                    viewHolder.appName.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                }
            }
            if (selectionMode) {
                if (viewHolder.safeZone != null) viewHolder.safeZone.setVisibility(View.GONE);
                if (viewHolder.checkBox != null) {
                    viewHolder.checkBox.setVisibility(View.VISIBLE);
                    viewHolder.checkBox.bringToFront();
                    // Both checks are needed because the map keeps deselected ids with false.
                    if (selectedItems.containsKey(viewHolder.itemId) && ((Boolean) selectedItems.get(viewHolder.itemId))) {
                        viewHolder.checkBox.setChecked(true);
                    } else {
                        viewHolder.checkBox.setChecked(false);
                    }
                }
            } else {
                if (viewHolder.safeZone != null) viewHolder.safeZone.setVisibility(View.VISIBLE);
                if (viewHolder.checkBox != null) viewHolder.checkBox.setVisibility(View.GONE);
            }

            if (viewHolder.logo != null) {
                try {
                    if (app.getAppName() != null) {
                        // With prefetching, the cached bitmap is shown at once and Picasso
                        // replaces it without a placeholder, so the row does not flash empty.
                        // Otherwise an empty placeholder is shown until the file loads. Both paths
                        // show a question mark when loading fails.
                        if (PrefsManager.prefetchIcons) {
                            viewHolder.logo.setImageBitmap(JustInstalledApplication.getCachedAppIcon(app, true));
                            Picasso.with(context).load("file:///" + app.getAppIconPath())
                                    .priority(Picasso.Priority.HIGH)
                                    .fit()
                                    .noPlaceholder()
                                    .error((R.drawable.ic_question_placeholder_alpha2))
                                    .into(viewHolder.logo);
                        } else {
                            Picasso.with(context).load("file:///" + app.getAppIconPath())
                                    .priority(Picasso.Priority.HIGH)
                                    .fit()
                                    .placeholder(R.drawable.ic_empty_placeholder)
                                    .error((R.drawable.ic_question_placeholder_alpha2))
                                    .into(viewHolder.logo);
                        }
                    } else {
                        // No app name means no usable icon data, so a fixed question icon is used.
                        viewHolder.logo.setImageResource(R.drawable.ic_question);
                    }
                } catch (Exception e) {
                    viewHolder.logo.setImageResource(R.drawable.ic_question);
                    Log.e(LogTags.TAG, "Error in adapter " + e.getMessage());
                }
            }
        } else {
            if (viewHolder.appName != null) {
                // A row with no package name is the no-results row, shown only when that
                // preference is on or a filter is active.
                if (PrefsManager.showNoResults || SearchFilters.hasAnyFilter()) {
                    viewHolder.appName.setVisibility(View.VISIBLE);
                    viewHolder.appName.setText(R.string.no_results);
                } else {
                    viewHolder.appName.setVisibility(View.GONE);
                }
            }
            if (viewHolder.logo != null) viewHolder.logo.setVisibility(View.GONE);
        }
    }

    /**
     * Sets row dimensions from the base sizes scaled by textPercent, for example an iconSize of 40
     * at 150% gives 60 px. Text sizes are scaled by the icon zoom preference instead. Every holder
     * view must be present, because each is read without a null check.
     */
    protected void applySizes(ViewHolder viewHolder) {
        float percentValue = (float) textPercent / 100f;
        float iconPercentValue = (float) PrefsManager.sidebarNewZoomIcons / 100f;
        ViewGroup.LayoutParams lParams = viewHolder.rowContainer.getLayoutParams();
        ViewGroup.LayoutParams lParamsIcon = viewHolder.logo.getLayoutParams();
        ViewGroup.LayoutParams lParamsMarket = viewHolder.marketIcon.getLayoutParams();
        ViewGroup.LayoutParams lParamsSafeZone = viewHolder.safeZone.getLayoutParams();
        ViewGroup.LayoutParams lParamsTags = viewHolder.tagsLayout.getLayoutParams();
        ViewGroup.LayoutParams lParamsGender = viewHolder.genderIcon.getLayoutParams();
        ViewGroup.LayoutParams lParamsBackup = viewHolder.backupIcon.getLayoutParams();
        // At exactly 100% the recorded base sizes are restored without rounding.
        if (textPercent == 100) {
            lParamsIcon.width = lParamsIcon.height = iconSize;
            viewHolder.logo.setLayoutParams(lParamsIcon);
            lParamsMarket.width = lParamsMarket.height = logoWidth;
            viewHolder.marketIcon.setLayoutParams(lParamsMarket);
            lParamsBackup.width = lParamsBackup.height = backupWidth;
            viewHolder.backupIcon.setLayoutParams(lParamsBackup);
            lParamsGender.width = lParamsGender.height = genderWidth;
            viewHolder.genderIcon.setLayoutParams(lParamsGender);
            lParamsTags.height = tagsHeight;
            lParamsTags.width = tagsWidth;
            viewHolder.marketIcon.setLayoutParams(lParamsMarket);
            lParamsSafeZone.height = safeZoneHeight;
            lParamsSafeZone.width = safeZoneWidth;
            viewHolder.safeZone.setLayoutParams(lParamsSafeZone);
        } else {
            lParamsIcon.width = lParamsIcon.height = (Math.round(iconSize * percentValue));
            viewHolder.logo.setLayoutParams(lParamsIcon);
            lParamsMarket.width = lParamsMarket.height = Math.round(logoWidth * percentValue);
            viewHolder.marketIcon.setLayoutParams(lParamsMarket);
            lParamsBackup.width = lParamsBackup.height = Math.round(backupWidth * percentValue);
            viewHolder.backupIcon.setLayoutParams(lParamsBackup);
            lParamsGender.width = lParamsGender.height = Math.round(genderWidth * percentValue);
            viewHolder.genderIcon.setLayoutParams(lParamsGender);
            lParamsTags.height = Math.round(tagsHeight * percentValue);
            lParamsTags.width = Math.round(tagsWidth * percentValue);
            viewHolder.tagsLayout.setLayoutParams(lParamsTags);
            // Once sidebar settings are loaded, a zoomed row collapses the safe zone to zero size.
            if (SidebarSettings.loaded) {
                lParamsSafeZone.height = 0;
                lParamsSafeZone.width = 0;
            } else {
                lParamsSafeZone.height = Math.round(safeZoneHeight * percentValue);
                lParamsSafeZone.width = Math.round(safeZoneWidth * percentValue);
            }
            viewHolder.safeZone.setLayoutParams(lParamsSafeZone);
        }

        // Base text sizes are stored in sp, and setTextSize(float) takes sp, so scaling keeps
        // units consistent.
        viewHolder.appName.setTextSize(nameTextSize * iconPercentValue);
        viewHolder.appName.getPaint().setAntiAlias(true);
        viewHolder.installDate.setTextSize(installDateTextSize * iconPercentValue);
        viewHolder.appSize.setTextSize(sizeTextSize * iconPercentValue);
        viewHolder.appSizeMb.setTextSize(sizeMbTextSize * iconPercentValue);
        viewHolder.category.setTextSize(categoryTextSize * iconPercentValue);
        viewHolder.appVersion.setTextSize(versionTextSize * iconPercentValue);
        viewHolder.appPrice.setTextSize(priceTextSize * iconPercentValue);
        // Records the applied zoom on both the holder and the adapter; bindView compares the
        // holder values to skip later rescaling.
        viewHolder.textPercent = appliedTextPercent = textPercent;
        viewHolder.iconPercent = appliedIconPercent = PrefsManager.sidebarNewZoomIcons;
    }

    /**
     * Marks every row id in the current cursor as selected, adding to any earlier choices.
     */
    public void selectAll() {
        int count = getCount();
        for (int i = 0; i < count; i++) {
            selectedItems.put((int)getItemId(i), true);
        }
    }

    /**
     * Returns only the ids whose flag is true, in the map's iteration order.
     */
    public ArrayList getSelectedIds() {
        ArrayList ar = new ArrayList();
        for (Integer o: (Set<Integer>) selectedItems.keySet()) {
            if ((Boolean) selectedItems.get(o)) {
                ar.add(o);
            }
        }
        return ar;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        if (sortMode == SearchFilters.SortOrder.NAME && indexer != null) {
            return indexer.getPositionForSection(sectionIndex);
        }
        return 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        if (sortMode == SearchFilters.SortOrder.NAME && indexer != null) {
            return indexer.getSectionForPosition(position);
        } else {
            return 0;
        }
    }

    @Override
    public Object[] getSections() {
        if (PrefsManager.letterbarOnExp || sortMode == SearchFilters.SortOrder.NAME) {
            if (indexer != null) return indexer.getSections();
            else return  null;
        } else {
            return null;
        }
    }

    public int getAppliedTextPercent() {
        return appliedTextPercent;
    }

    public int getAppliedIconPercent() {
        return appliedIconPercent;
    }

    public int getTextPercent() {
        return textPercent;
    }

    /**
     * Highlights the part of the name that matched the current text query or, failing that, the
     * name query. When only the auxiliary name matched, it shows "(aux) name" and highlights
     * inside the brackets. A missing name displays as "....". A failure while setting a span is
     * logged and the text is still set without that highlight.
     */
    protected void highlightName(InstalledAppInfo app, TextView tv) {

        if (tv != null && app != null) {
            String text = app.getAppName() == null?"....":app.getAppName();
            String textNorm = app.getAppNameNormalizedNoSp() == null?"....":app.getAppNameNormalizedNoSp();
            String textAlt = (app.getAuxName() == null)?"":app.getAuxName();
            if (SearchFilters.currentTextQuery != null && SearchFilters.currentTextQuery.length() > 0) {
                Spannable wordToSpan = new SpannableString(text);
                String matchName = SearchUtils.extractMatch(text, SearchFilters.currentTextQuery);
                String matchAltName = !StringUtils2.isNullOrEmpty(textAlt) ? SearchUtils.extractMatch(textAlt, SearchFilters.currentTextQuery) : "";
                try {

                    if (matchName != null && matchName.length() > 0) {
                        // Highlights the first occurrence; max(0, …) keeps the start valid when
                        // the extracted match is not found verbatim.
                        wordToSpan.setSpan(new BackgroundColorSpan(Color.parseColor("#aad0d0d0")), Math.max(0, text.indexOf(matchName)), Math.max(0, text.indexOf(matchName)) + matchName.length(), 0);
                    } else if (matchAltName != null && matchAltName.length() > 0) {
                        wordToSpan = new SpannableString("(" + textAlt + ") " + text);
                        // The +1 skips the added "(": for aux "Foo" and match "oo", indexOf gives
                        // 1, so the span is 2 to 4 in "(Foo) Name".
                        wordToSpan.setSpan(new BackgroundColorSpan(Color.parseColor("#aad0d0d0")), Math.max(1, textAlt.indexOf(matchAltName) + 1), Math.max(1, textAlt.indexOf(matchAltName) + 1) + matchAltName.length(), 0);
                    }
                } catch (Exception e) {
                    Log.e(LogTags.TAG, "Error in bindView", e);
                }

                tv.setText(wordToSpan, TextView.BufferType.SPANNABLE);
            } else if (SearchFilters.currentNameQuery != null && SearchFilters.currentNameQuery.length() > 0) {
                Spannable wordToSpan = new SpannableString(text);
                try {
                    // Case-insensitive search, with spans placed at the index found in the
                    // upper-cased text.
                    if (text.toUpperCase().indexOf(SearchFilters.currentNameQuery.toUpperCase()) >= 0) {
                        wordToSpan.setSpan(new BackgroundColorSpan(Color.parseColor("#aad0d0d0")), text.toUpperCase().indexOf(SearchFilters.currentNameQuery.toUpperCase()),
                                text.toUpperCase().indexOf(SearchFilters.currentNameQuery.toUpperCase()) + SearchFilters.currentNameQuery.length(), 0);
                    } else if (textNorm.toUpperCase().indexOf(SearchFilters.currentNameQuery.toUpperCase()) >= 0) {
                        try {
                            wordToSpan.setSpan(new BackgroundColorSpan(Color.parseColor("#aad0d0d0")),
                                                StringUtils2.indexOfIgnoringSpaces(text.toUpperCase(), SearchFilters.currentNameQuery.toUpperCase(), false),
                                                StringUtils2.indexOfIgnoringSpaces(text.toUpperCase(), SearchFilters.currentNameQuery.toUpperCase(), true)+1, 0);
                        } catch (Exception ef) {
                            // If mapping into the display text throws, falls back to offsets found
                            // in the normalised text.
                            Log.e(LogTags.TAG, "Error in highlightText", ef);
                            wordToSpan.setSpan(new BackgroundColorSpan(Color.parseColor("#aad0d0d0")),
                                                StringUtils2.indexOfIgnoringSpaces(textNorm.toUpperCase(), SearchFilters.currentNameQuery.toUpperCase(), false),
                                                StringUtils2.indexOfIgnoringSpaces(textNorm.toUpperCase(), SearchFilters.currentNameQuery.toUpperCase(), true)+1, 0);
                        }
                    } else if (textAlt.toUpperCase().indexOf(SearchFilters.currentNameQuery.toUpperCase()) >= 0) {
                        wordToSpan = new SpannableString("(" + textAlt + ") " + text);
                        // Start +1 and end +2 shift past the leading "(" and turn the inclusive
                        // end into an exclusive one.
                        wordToSpan.setSpan(new BackgroundColorSpan(Color.parseColor("#aad0d0d0")),
                                            StringUtils2.indexOfIgnoringSpaces(textAlt.toUpperCase(), SearchFilters.currentNameQuery.toUpperCase(), false)+1,
                                            StringUtils2.indexOfIgnoringSpaces(textAlt.toUpperCase(), SearchFilters.currentNameQuery.toUpperCase(), true)+2, 0);
                    }
                } catch (Exception e) {
                    Log.e(LogTags.TAG, "Error in bindView", e);
                }

                tv.setText(wordToSpan, TextView.BufferType.SPANNABLE);
            } else {
                tv.setText(text);
            }
        }
    }


    public boolean isSelectionMode() {
        return selectionMode;
    }

    public void clearSelection() {
        // Replaces the map rather than clearing it, so earlier references to the old map keep
        // their entries.
        selectedItems = new HashMap();
    }

    /**
     * Rebuilds the letter indexer over the normalised name column of the current cursor. It
     * unregisters the old indexer first so that it stops observing the cursor, then invalidates
     * the list. The cursor must not be null.
     */
    public void reloadIndexer() {
        Cursor c = getCursor();
        if (indexer != null) {
            c.unregisterDataSetObserver(indexer);
        }
        // The string lists the section labels, in order, that the indexer maps positions to.
        indexer = new AppNameIndexer(c, c.getColumnIndex("appNameNormalized"), "1ABCDEFGHIJKLMNOPQRSTUVWXYZ");
        indexer.changeCursor(c);

        notifyDataSetInvalidated();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater li = LayoutInflater.from(context);

        View newView = li.inflate(R.layout.row_sidebar_app_variable, null);

        ViewHolder viewHolder = new ViewHolder();
        viewHolder.rowContainer = (View) newView.findViewById(R.id.rowContainer);
        viewHolder.appName = (TextView) newView.findViewById(R.id.appName);
        viewHolder.installDate = (TextView) newView.findViewById(R.id.installDate);
        viewHolder.appSize = (TextView) newView.findViewById(R.id.appSize);
        viewHolder.appSizeMb = (TextView) newView.findViewById(R.id.appSizeMb);
        viewHolder.appVersion = (TextView) newView.findViewById(R.id.appVersion);
        viewHolder.appPrice = (TextView) newView.findViewById(R.id.appPrice);
        // Provisional value only; bindView overwrites it with the bound app's package name.
        viewHolder.packageName = InstalledAppInfo.getPackageName(cursor);
        viewHolder.category = (TextView) newView.findViewById(R.id.appCategory);
        viewHolder.checkBox = (AppCompatCheckedTextView) newView.findViewById(R.id.appChecked);
		viewHolder.logo = (ImageView) newView.findViewById(R.id.imgLogo);
        viewHolder.tagsLayout = (ViewGroup) newView.findViewById(R.id.appTagsLayout);
        viewHolder.marketIcon = (AppCompatImageView) newView.findViewById(R.id.imgMarketIcon);
        viewHolder.genderIcon = (AppCompatImageView) newView.findViewById(R.id.imgGender);
        viewHolder.safeZone = (FrameLayout) newView.findViewById(R.id.safeZone);
        viewHolder.guideline = (Guideline) newView.findViewById(R.id.guideline);
        viewHolder.backupIcon = (AppCompatImageView) newView.findViewById(R.id.imgBackupPresent);
        // Only the first inflated row records base sizes, so later changes to compact mode do not
        // change tagIconSize. The icon is the system app icon size divided by 1.2, for example 48
        // px gives 40 px.
        if (iconSize == -1) {
            iconSize = (int) (this.context.getResources().getDimensionPixelSize(android.R.dimen.app_icon_size)/1.2f);
            // Text sizes are read in px and stored as sp to match setTextSize(float).
            nameTextSize = AppDbUtils.pxToSp(context, viewHolder.appName.getTextSize());
            categoryTextSize = AppDbUtils.pxToSp(context, viewHolder.category.getTextSize());
            installDateTextSize = AppDbUtils.pxToSp(context, viewHolder.installDate.getTextSize());
            versionTextSize = AppDbUtils.pxToSp(context, viewHolder.appVersion.getTextSize());
            priceTextSize = AppDbUtils.pxToSp(context, viewHolder.appPrice.getTextSize());
            logoWidth = viewHolder.marketIcon.getLayoutParams().width;
            genderWidth = viewHolder.genderIcon.getLayoutParams().width;
            tagsWidth = viewHolder.tagsLayout.getLayoutParams().width;
            tagsHeight = viewHolder.tagsLayout.getLayoutParams().height;
            sizeTextSize = AppDbUtils.pxToSp(context, viewHolder.appSize.getTextSize());
            sizeMbTextSize = AppDbUtils.pxToSp(context, viewHolder.appSizeMb.getTextSize());
            backupWidth = viewHolder.backupIcon.getLayoutParams().width;
            safeZoneHeight = viewHolder.safeZone.getLayoutParams().height;
            safeZoneWidth = viewHolder.safeZone.getLayoutParams().width;
            tagIconSize = AppDbUtils.dpToPx(context, PrefsManager.compactMode?14:18);
        }
        // Sizes every new row at once, which also fills in the holder's percents that bindView
        // compares.
        applySizes(viewHolder);
        newView.setTag(viewHolder);
        return newView;
    }

    public void setSortMode(SearchFilters.SortOrder sortMode) {
        this.sortMode = sortMode;
    }

    /**
     * Any earlier selection is dropped on each mode change, entering or leaving.
     */
    public void setSelectionMode(boolean selectionMode) {
        clearSelection();
        this.selectionMode = selectionMode;

    }

    /**
     * Returns whether the value changed, so the caller can decide if the list needs a refresh.
     */
    public boolean setTextPercent(int textPercent) {
        boolean refreshForced = textPercent != this.textPercent;
        this.textPercent = textPercent;
        return refreshForced;
    }

    /**
     * Flips an existing flag, or selects an id seen for the first time.
     */
    public void toggleItem(int id) {
        if (selectedItems.containsKey(id)) {
            selectedItems.put(id, !((Boolean) selectedItems.get(id)));
        } else {
            selectedItems.put(id, true);
        }
    }

    /**
     * Also updates the check box of the given row view, which must carry a ViewHolder with a check
     * box.
     */
    public void toggleItemAndRefresh(int id, View v) {
        toggleItem(id);
        if (v != null) {
            ((ViewHolder) v.getTag()).checkBox.setChecked(((Boolean) selectedItems.get(id)));
        }
    }

    /**
     * Narrows the list's long id to the int keys used in the selection map.
     */
    public void toggleItemById(long id, View v) {
        toggleItemAndRefresh((int)id, v);
    }


    /**
     * Takes effect on rows as they are next bound.
     */
    public void setThemeAttributes(ThemeAttributes themeAttributes) {
        this.themeAttributes = themeAttributes;
    }

    /**
     * Per-row cache of views plus the item id, position and zoom values the row was last bound and
     * sized with.
     */
    public static class ViewHolder {
        View rowContainer;
        TextView appName;
        TextView installDate;
        TextView appSize;
        TextView appSizeMb;
        TextView appVersion;
        TextView appPrice;
        ImageView logo;
        String packageName;
        TextView category;
        AppCompatCheckedTextView checkBox;
        AppCompatImageView marketIcon;
        AppCompatImageView genderIcon;
        ViewGroup tagsLayout;
        Integer position;
        Integer itemId;
        Integer textPercent;
        Integer iconPercent;
        ViewGroup safeZone;
        Guideline guideline;
        AppCompatImageView backupIcon;
    }
}
