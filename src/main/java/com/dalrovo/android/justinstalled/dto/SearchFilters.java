/*
 * Keeps the app-list search filters as mutable public static fields and converts them to and from
 * SearchFiltersInstance value objects. build and snapshot copy the static fields into a new
 * instance. applyInstance and restore copy an instance back into them. The reset and clear methods
 * return groups of fields to their defaults, and the has* predicates report which groups are set.
 * The instance type is Serializable and Parcelable, carries some fields with no static
 * counterpart, and defines its own equality and hashing. legacyFlagH is kept in PrefsManager and
 * is copied in both directions with the other fields.
 */
package com.dalrovo.android.justinstalled.dto;

import android.content.ContextWrapper;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.utils.AppUtils;
import com.dalrovo.android.justinstalled.utils.SearchUtils;

import java.io.Serializable;

import app.scraper.AppType;

/**
 * Declared abstract and made only of static members and nested types, so it groups the
 * process-wide filter state instead of being instantiated.
 */
public abstract class SearchFilters {

    /**
     * Every field from here down is shared by all callers. build reads them, and applyInstance and
     * the reset and clear methods write them.
     */
    public static boolean currentDisabledTagsOnly = false;
    public static boolean currentBackedUpOnly = false;
    public static boolean currentNotInFolderOnly;
    public static boolean currentPaidOnly;
    public static boolean currentNoCategoryOnly;
    public static boolean currentSidebarFavoritesOnly;
    public static boolean currentWorkProfileOnly;
    public static boolean currentUninstalledOnly;
    /**
     * An Integer so it can be null; resetAll sets it back to null.
     */
    public static Integer currentLimit;
    public static boolean currentMarketGoogle = false;
    public static boolean currentMarketAmazon = false;
    public static boolean currentMarketFdroid = false;
    public static boolean currentMarketUnknown = false;
    public static boolean currentMarketSamsung = false;
    public static boolean currentMarketSystem = false;
    public static boolean currentIgnorePreferenceFilters = false;
    public static String currentNameQuery;
    public static String currentTextQuery;
    public static String currentCategory;
    /**
     * UNKNOWN means no source filter; hasPrimaryFilter treats any other value, null included, as
     * an active filter.
     */
    public static AppType currentSourceKind = AppType.UNKNOWN;
    public static String currentPackageFilter;
    public static String currentTagFilter;
    public static AppType currentAppType = AppType.UNKNOWN;
    public static boolean currentHiddenAppsOnly = false;
    public static boolean currentFavoritesOnly = false;
    public static boolean currentNotLaunchableOnly = false;
    /**
     * resetAll leaves the install state, the view index, the sort order and the include
     * preferences below untouched, so they survive a full reset.
     */
    public static InstallState currentInstallState = InstallState.INSTALLED;
    public static int currentViewIndex;
    /**
     * applyStaticDefaults copies these five include preferences, plus currentLaunchableOnlyPref,
     * into an instance.
     */
    public static boolean currentIncludeUninstalled = true;
    public static boolean currentIncludeBackedUp = true;
    public static boolean currentIncludeUpdated = true;
    public static boolean currentIncludeSystemApps = true;
    public static boolean currentIncludeHidden = false;
    public static boolean currentLaunchableOnlyPref = true;
    public static boolean currentLaunchableOnly = false;
    /**
     * With NAME as the order, build always sets sortFlag to false whatever its toggle says.
     */
    public static SortOrder currentSortOrder = SortOrder.NAME;
    public static boolean fromNotification = false;
    public static boolean temporaryFilterActive = false;
    public static boolean restored = false;

    /**
     * Returns whether the current state already equalled afi, checked before anything is
     * overwritten, so true means the copy changed nothing that matches compares. A null afi
     * returns false and changes nothing. Instance-only fields such as sortFlag, searchActive,
     * flagQ and filtersInvalidated have no static counterpart and are not copied. Because the
     * snapshot leaves them false, an afi with any of them set always yields false.
     */
    public static boolean applyInstance(SearchFiltersInstance afi) {
        if(afi==null) {
            return false;
        }
        // The snapshot must come before the assignments below; taken afterwards, it would hold
        // afi's own values and the comparison would always report a match.
        SearchFiltersInstance currentInstance = SearchFilters.currentSnapshot();
        boolean result = currentInstance.equalsWith(afi, true);
        SearchFilters.currentNameQuery = afi.nameQuery;
        SearchFilters.currentTextQuery = afi.textQuery;
        SearchFilters.currentCategory = afi.category;
        SearchFilters.currentAppType = afi.appType;
        SearchFilters.currentPackageFilter = afi.packageFilter;
        SearchFilters.currentTagFilter = afi.tagFilter;
        SearchFilters.currentLimit = afi.limit;
        SearchFilters.currentMarketGoogle = afi.marketGoogle;
        SearchFilters.currentMarketAmazon = afi.marketAmazon;
        SearchFilters.currentMarketSamsung = afi.marketSamsung;
        SearchFilters.currentMarketFdroid = afi.marketFdroid;
        SearchFilters.currentMarketUnknown = afi.marketUnknown;
        SearchFilters.currentMarketSystem = afi.marketSystem;
        SearchFilters.currentIncludeSystemApps = afi.includeSystemApps;
        SearchFilters.currentIncludeUpdated = afi.includeUpdated;
        SearchFilters.currentIncludeHidden = afi.includeHidden;
        SearchFilters.currentIncludeUninstalled = afi.includeUninstalled;
        SearchFilters.currentIncludeBackedUp = afi.includeBackedUp;
        SearchFilters.currentLaunchableOnlyPref = afi.launchableOnlyPref;
        SearchFilters.currentIgnorePreferenceFilters = afi.ignorePreferenceFilters;
        SearchFilters.currentNotLaunchableOnly = afi.notLaunchableOnly;
        SearchFilters.currentSourceKind = afi.sourceKind;
        SearchFilters.currentSortOrder = afi.sortOrder;
        SearchFilters.currentFavoritesOnly = afi.favoritesOnly;
        SearchFilters.currentHiddenAppsOnly = afi.hiddenAppsOnly;
        SearchFilters.currentPaidOnly = afi.paidOnly;
        SearchFilters.currentDisabledTagsOnly = afi.disabledTagsOnly;
        SearchFilters.currentBackedUpOnly = afi.backedUpOnly;
        SearchFilters.currentUninstalledOnly = afi.uninstalledOnly;
        SearchFilters.currentLaunchableOnly = afi.launchableOnly;
        SearchFilters.currentWorkProfileOnly = afi.workProfileOnly;
        SearchFilters.currentNoCategoryOnly = afi.noCategoryOnly;
        SearchFilters.currentNotInFolderOnly = afi.notInFolderOnly;
        SearchFilters.currentSidebarFavoritesOnly = afi.sidebarFavoritesOnly;
        SearchFilters.currentInstallState = afi.installState;
        SearchFilters.currentViewIndex = afi.viewIndex;
        SearchFilters.fromNotification = afi.fromNotification;
        SearchFilters.temporaryFilterActive = afi.temporaryFilter;
        // This field lives in PrefsManager, so applying an instance also changes that shared
        // value.
        PrefsManager.legacyFlagH = afi.legacyFlagH;
        return result;
    }

    /**
     * For "ab" it returns "a%b%", two characters out for each character in. An empty string
     * returns an empty string, and a null s throws NullPointerException at toCharArray.
     */
    public static String doubleChars(String s) {
        // Into a char array
        char[] sourceArray = s.toCharArray();
        // Buffer sized for twice the input
        StringBuffer sb = new StringBuffer(sourceArray.length*2);
        // Append a '%' wildcard after each character
        for (char c : sourceArray) {
            sb.append(c);
            sb.append('%');
        }
        return sb.toString();
    }

    /**
     * Reports the state resetAll would produce without keeping it: it saves the current state,
     * resets, captures the result, then puts the saved state back through restore. resetAll does
     * not touch the sort order, install state, view index, include preferences or the notification
     * and temporary flags, so the returned instance keeps their current values. The method is
     * synchronized on the class, so two calls to it cannot interleave their reset and restore
     * steps.
     */
    public static synchronized SearchFiltersInstance resetAndSnapshot() {
        SearchFiltersInstance currentfilters = SearchFilters.currentSnapshot();
        SearchFilters.resetAll();
        SearchFiltersInstance afi = SearchFilters.currentSnapshot();
        // currentfilters comes from currentSnapshot and is never null, so restore always goes
        // through applyInstance, and the boolean it returns is dropped.
        SearchFilters.restore(currentfilters);
        return afi;
    }

    public static SearchFiltersInstance currentSnapshot() {
        return snapshot(false);
    }

    /**
     * toggle only affects sortFlag; the market flags and the extra flags are always copied from
     * the current state.
     */
    public static SearchFiltersInstance snapshot(boolean toggle) {
        SearchFiltersInstance instance = build(false, false, toggle);
        return instance;
    }

    /**
     * Builds a new instance from the static fields. The two apply flags clear the market group or
     * the extra-flag group in the copy only, and the static fields are never changed.
     */
    public static SearchFiltersInstance build(boolean applyDefaultFlags, boolean applyDefaultExtraFlags, boolean toggle) {
        SearchFiltersInstance instance = new SearchFiltersInstance();

        instance.nameQuery = currentNameQuery;
        instance.textQuery = currentTextQuery;
        instance.category = currentCategory;
        instance.appType = currentAppType;
        instance.packageFilter = currentPackageFilter;
        instance.tagFilter = currentTagFilter;
        instance.limit = currentLimit;

        // sortFlag is true only when a non-NAME order is active and toggle is true. For example,
        // SIZE with toggle true gives true, while NAME with toggle true gives false.
        if(currentSortOrder!=SortOrder.NAME) {
            instance.sortFlag = toggle;
        } else {
            instance.sortFlag = false;
        }

        // When set, the six market flags are forced off in the copy, whatever the static values
        // are.
        if(applyDefaultFlags) {
            instance.marketGoogle = false;
            instance.marketAmazon = false;
            instance.marketSamsung = false;
            instance.marketFdroid = false;
            instance.marketUnknown = false;
            instance.marketSystem = false;
        } else {
            instance.marketGoogle = currentMarketGoogle;
            instance.marketAmazon = currentMarketAmazon;
            instance.marketSamsung = currentMarketSamsung;
            instance.marketFdroid = currentMarketFdroid;
            instance.marketUnknown = currentMarketUnknown;
            instance.marketSystem = currentMarketSystem;
        }

        instance.includeSystemApps = currentIncludeSystemApps;
        instance.includeUpdated = currentIncludeUpdated;
        instance.includeHidden = currentIncludeHidden;
        instance.includeUninstalled = currentIncludeUninstalled;
        instance.includeBackedUp = currentIncludeBackedUp;
        instance.launchableOnlyPref = currentLaunchableOnlyPref;

        instance.ignorePreferenceFilters = currentIgnorePreferenceFilters;
        instance.sourceKind = currentSourceKind;
        instance.sortOrder = currentSortOrder;
        // When set, nine only-flags are forced off in the copy. noCategoryOnly, notInFolderOnly
        // and sidebarFavoritesOnly below are copied either way.
        if(applyDefaultExtraFlags) {
            instance.favoritesOnly = false;
            instance.hiddenAppsOnly = false;
            instance.paidOnly = false;
            instance.disabledTagsOnly = false;
            instance.backedUpOnly = false;
            instance.workProfileOnly = false;
            instance.uninstalledOnly = false;
            instance.launchableOnly = false;
            instance.notLaunchableOnly = false;
        } else {
            instance.favoritesOnly = currentFavoritesOnly;
            instance.hiddenAppsOnly = currentHiddenAppsOnly;
            instance.paidOnly = currentPaidOnly;
            instance.disabledTagsOnly = currentDisabledTagsOnly;
            instance.backedUpOnly = currentBackedUpOnly;
            instance.uninstalledOnly = currentUninstalledOnly;
            instance.launchableOnly = currentLaunchableOnly;
            instance.workProfileOnly = currentWorkProfileOnly;
            instance.notLaunchableOnly = currentNotLaunchableOnly;
        }

        instance.noCategoryOnly = currentNoCategoryOnly;
        instance.notInFolderOnly = currentNotInFolderOnly;
        instance.sidebarFavoritesOnly = currentSidebarFavoritesOnly;

        instance.installState = currentInstallState;
        instance.viewIndex = currentViewIndex;
        instance.fromNotification = fromNotification;
        instance.temporaryFilter = temporaryFilterActive;

        // Read from PrefsManager, the same field applyInstance writes.
        instance.legacyFlagH = PrefsManager.legacyFlagH;

        // searchActive, flagQ, filtersInvalidated and the other instance-only fields that build
        // never assigns keep their constructor default of false.
        return instance;
    }

    /**
     * Returns the 18dp drawable when small is true, otherwise the 24dp one. All ten current
     * SortOrder constants have their own case, so default only covers a constant that has no case.
     * A null sortOrder throws NullPointerException, because switching on a null enum does.
     */
    public static int iconForSortOrder(SortOrder sortOrder, boolean small) {
        int resIcon;

        switch(sortOrder) {
            case LASTUSED:
                resIcon = small?R.drawable.ic_sortby_last_used_white_18dp:R.drawable.ic_sortby_last_used_white_24dp;
                break;
            case UPDATED:
                resIcon = small?R.drawable.ic_sortby_update_white_18dp:R.drawable.ic_sortby_update_white_24dp;
                break;
            case LESSUSED:
                resIcon = small?R.drawable.ic_sortby_less_used_white_18dp:R.drawable.ic_sortby_less_used_white_24dp;
                break;
            case MOSTUSED:
                resIcon = small?R.drawable.ic_sortby_more_used_white_18dp:R.drawable.ic_sortby_more_used_white_24dp;
                break;
            case MANUAL_SORT:
                resIcon = small?R.drawable.ic_sortby_manual_white_18dp:R.drawable.ic_sortby_manual_white_24dp;
                break;
            case INSTALLED:
                resIcon = small?R.drawable.ic_sortby_last_installed_white_18dp:R.drawable.ic_sortby_last_installed_white_24dp;
                break;
            case SIZE:
                resIcon = small?R.drawable.ic_sortby_size_white_18dp:R.drawable.ic_sortby_size_white_24dp;
                break;
            case LASTEVENT:
                resIcon = small?R.drawable.ic_sortby_last_event_white_18dp:R.drawable.ic_sortby_last_event_white_24dp;
                break;
            case FIRSTINSTALLED:
                resIcon = small?R.drawable.ic_sortby_first_installed_white_18dp:R.drawable.ic_sortby_first_installed_white_24dp;
                break;
            case NAME:
                resIcon = small?R.drawable.ic_sortby_alpha_white_18dp:R.drawable.ic_sortby_alpha_white_24dp;
                break;
            default:
                resIcon = small?R.drawable.ic_sortby_more_used_white_18dp:R.drawable.ic_sortby_more_used_white_24dp;
        }

        return resIcon;
    }

    /**
     * The limit, app type, sidebar-favorites flag and sort order are not counted, so a state that
     * differs only in those fields reports no filter.
     */
    public static boolean hasAnyFilter() {
        return hasPrimaryFilter() || hasPackageOrTag() || hasFlags() || hasExtraFlags() || hasNameOrText();
    }

    public static boolean hasPrimaryFilter() {
        // noCategoryOnly counts as a primary filter along with category and source kind, so
        // clearCategoryAndSource also clears it.
        return currentCategory != null || currentSourceKind != AppType.UNKNOWN || currentNoCategoryOnly;
    }

    public static boolean hasPackageOrTag() {
        return currentPackageFilter != null || currentTagFilter != null;
    }

    public static boolean hasFlags() {
        return currentMarketGoogle || currentMarketAmazon || currentMarketSamsung || currentMarketFdroid || currentMarketUnknown || currentMarketSystem;
    }

    /**
     * An empty string counts as no query. For example, currentNameQuery "" with currentTextQuery
     * null gives false.
     */
    public static boolean hasNameOrText() {
        return (currentNameQuery != null && !"".equals(currentNameQuery))
                || (currentTextQuery != null && !"".equals(currentTextQuery));
    }

    /**
     * Unlike the instance hasExtraFlags, this one also counts notInFolderOnly.
     */
    public static boolean hasExtraFlags() {
        return currentDisabledTagsOnly || currentPaidOnly || currentFavoritesOnly || currentHiddenAppsOnly || currentBackedUpOnly
                || currentUninstalledOnly || currentLaunchableOnly || currentWorkProfileOnly || currentNotLaunchableOnly || currentNotInFolderOnly;
    }

    /**
     * Leaves currentTagFilter as it is, so hasPackageOrTag can still be true after this call.
     */
    public static void clearPackage() {
        currentPackageFilter = null;
    }

    /**
     * Afterwards hasPrimaryFilter returns false, since all three of the fields it reads are back
     * at their defaults.
     */
    public static void clearCategoryAndSource() {
        currentCategory = null;
        currentSourceKind = AppType.UNKNOWN;
        currentNoCategoryOnly = false;
    }

    /**
     * The return value is taken before clearing, so it says whether there was a non-empty text
     * query to remove. currentNameQuery is left alone.
     */
    public static boolean clearText() {
        boolean cleared = !AppUtils.isNullOrEmpty(currentTextQuery);
        currentTextQuery = null;
        return cleared;
    }

    /**
     * Returns true if either query was non-empty before the call, then nulls both of them.
     */
    public static boolean clearNameAndText() {
        boolean cleared = !AppUtils.isNullOrEmpty(currentNameQuery)
                || !AppUtils.isNullOrEmpty(currentTextQuery);
        currentNameQuery = null;
        currentTextQuery = null;
        return cleared;
    }

    /**
     * This differs from hasAnyFilter: only favoritesOnly among the flags counts here, and text queries are
     * ignored.
     */
    public static boolean hasActiveFilter() {
        return hasPrimaryFilter() || hasPackageOrTag() || hasSourceKind() || currentFavoritesOnly;
    }

    /**
     * Unlike hasPrimaryFilter, this treats a null currentSourceKind the same as UNKNOWN, as no
     * source filter.
     */
    public static boolean hasSourceKind() {
        return currentSourceKind != null && currentSourceKind != AppType.UNKNOWN;
    }

    /**
     * Clears exactly the six flags hasFlags reads, so hasFlags is false afterwards.
     */
    public static void resetFlagGroup() {
        currentMarketGoogle = false;
        currentMarketAmazon = false;
        currentMarketSamsung = false;
        currentMarketFdroid = false;
        currentMarketUnknown = false;
        currentMarketSystem = false;
    }

    /**
     * Clears only currentWorkProfileOnly; the other only-flags keep their values.
     */
    public static void clearFlagC() {
        currentWorkProfileOnly = false;
    }

    /**
     * Resets only the temporaryFilterActive marker; the filter fields themselves are left as they
     * are.
     */
    public static void clearTemporaryFilters() {
        temporaryFilterActive = false;
    }

    /**
     * True while the app list loader is reading the cursor.
     */
    public static boolean isQueryRunning() {
        return PrefsManager.appListLoading;
    }

    /**
     * Clears all ten flags the static hasExtraFlags checks, plus currentNoCategoryOnly, which also
     * clears that part of hasPrimaryFilter. currentSidebarFavoritesOnly is not cleared here.
     */
    public static void resetExtraFlags() {
        currentFavoritesOnly = false;
        currentHiddenAppsOnly = false;
        currentPaidOnly = false;
        currentDisabledTagsOnly = false;
        currentBackedUpOnly = false;
        currentWorkProfileOnly = false;
        currentUninstalledOnly = false;
        currentLaunchableOnly = false;
        currentNoCategoryOnly = false;
        currentNotInFolderOnly = false;
        currentNotLaunchableOnly = false;
    }

    public static boolean usesUsageSort() {
        return isUsageSort(currentSortOrder);
    }

    /**
     * Four of the ten orders count: LASTUSED, MOSTUSED, LESSUSED and LASTEVENT. A null order
     * returns false.
     */
    public static boolean isUsageSort(SortOrder sortOrder) {
        return sortOrder == SortOrder.LASTUSED || sortOrder==SortOrder.MOSTUSED
            || sortOrder == SortOrder.LESSUSED || sortOrder==SortOrder.LASTEVENT;
    }

    /**
     * True only for SIZE, and only on API level 26 (Android O) or later. Every other order returns
     * false on any version. The context argument is not read.
     */
    public static boolean isSizeSortSupported(ContextWrapper context, SortOrder sortOrder) {
        return (sortOrder == SortOrder.SIZE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O);
    }

    /**
     * A null instance means a return to defaults through resetAll, and the snapshot that resetAll
     * returns is discarded.
     */
    public static void restore(SearchFiltersInstance afi) {
        if(afi == null) {
            resetAll();
        } else {
            applyInstance(afi);
        }
    }

    /**
     * Clears every filter group, the queries, the tag, the limit and the app type. The sort order,
     * install state, view index, include preferences, fromNotification, temporaryFilterActive and
     * legacyFlagH keep their values.
     */
    public static SearchFiltersInstance resetAll() {
        resetFlagGroup();
        resetExtraFlags();
        resetPartial();
        currentNameQuery = null;
        currentTextQuery = null;
        currentCategory = null;
        currentPackageFilter = null;
        currentTagFilter = null;
        currentLimit = null;
        currentSidebarFavoritesOnly = false;
        currentNotInFolderOnly = false;
        currentAppType = AppType.UNKNOWN;
        currentSourceKind = AppType.UNKNOWN;
        currentNoCategoryOnly = false;
        currentIgnorePreferenceFilters = false;

        // The returned snapshot shows the reset filters together with those preserved fields.
        SearchFiltersInstance afi = SearchFilters.currentSnapshot();
        return afi;
    }

    /**
     * Clears the market flags, the extra flags, category and source, and the package filter. The
     * name and text queries, tag filter, limit, app type and currentSidebarFavoritesOnly are kept.
     */
    public static void resetPartial() {
        resetFlagGroup();
        resetExtraFlags();
        clearCategoryAndSource();
        clearPackage();
    }

    /**
     * Parceled by ordinal, so the order of these constants is part of the parcel format.
     */
    public enum InstallState {
        INSTALLED, UNINSTALLED
    }


    /**
     * Also parceled by ordinal, so reordering or inserting constants changes what stored ordinals
     * decode to.
     */
    public enum SortOrder {
        UPDATED, LASTUSED, MOSTUSED, LESSUSED, NAME, INSTALLED, FIRSTINSTALLED, MANUAL_SORT, LASTEVENT, SIZE;
    }

    /**
     * A value copy of the filter state that can be compared, hashed, serialized and passed through
     * a Parcel. Its field defaults match the defaults of the static fields.
     */
    public static class SearchFiltersInstance implements Serializable, Parcelable {
        public String nameQuery = null;
        public String textQuery = null;
        public String category = null;
        public String packageFilter = null;
        public String tagFilter = null;
        public Integer limit = null;
        public AppType appType = AppType.UNKNOWN;
        /**
         * Has no static counterpart; build sets it from its toggle argument, and applyInstance
         * does not copy it back.
         */
        public boolean sortFlag;

        public boolean marketGoogle = false;
        public boolean marketAmazon = false;
        public boolean marketSamsung = false;
        public boolean marketFdroid = false;
        public boolean marketUnknown = false;
        public boolean marketSystem = false;

        public boolean includeSystemApps = true;
        public boolean includeUpdated = true;
        public boolean includeHidden = false;
        public boolean includeUninstalled = true;
        public boolean includeBackedUp = true;
        public boolean launchableOnlyPref = true;
        public boolean ignorePreferenceFilters = false;

        public AppType sourceKind = AppType.UNKNOWN;

        public SortOrder sortOrder = SortOrder.NAME;
        public boolean favoritesOnly = false;
        public boolean hiddenAppsOnly = false;
        public boolean noCategoryOnly = false;
        public boolean notInFolderOnly = false;
        public boolean paidOnly = false;
        public boolean disabledTagsOnly = false;
        public boolean backedUpOnly = false;
        public boolean workProfileOnly = false;
        public boolean uninstalledOnly = false;
        public boolean launchableOnly = false;
        public boolean notLaunchableOnly = false;
        public boolean legacyFlagH = false;
        public boolean sidebarFavoritesOnly = false;
        /**
         * searchActive, flagQ and filtersInvalidated are compared, hashed and parceled, but build
         * never sets them, so snapshots always hold false for them.
         */
        public boolean searchActive = false;
        public InstallState installState = InstallState.INSTALLED;
        public int viewIndex = 0;
        public boolean flagQ = false;
        public boolean filtersInvalidated = false;
        /**
         * The six fields from here down are not compared by matches, not hashed and not written to
         * the parcel. After a parcel round trip they are false.
         */
        public boolean fromNotification = false;
        public boolean temporaryFilter = false;
        public boolean favoritesFirst = false;
        public boolean forceRefresh = false;
        public boolean fromLongPress = false;
        public boolean showBottomToolbar = false;

        public SearchFiltersInstance() {
        }

        /**
         * True when SearchUtils.foldToAscii returns a string that differs from nameQuery; a null
         * nameQuery gives false.
         */
        public boolean hasAccents() {
            return this.nameQuery!=null && this.nameQuery.compareTo(SearchUtils.foldToAscii(this.nameQuery))!=0;
        }

        public boolean hasSpaces() {
            return this.nameQuery!=null && this.nameQuery.contains(" ");
        }

        public boolean equalsWith(Object o, boolean toggle) {
            return matches(o, false, false);
        }

        /**
         * ignoreSort skips ignorePreferenceFilters, sortOrder and sortFlag; ignoreView skips flagQ, viewIndex and
         * installState. Only equalsWith calls this here, and it passes false for both.
         */
        public boolean matches(Object o, boolean ignoreView, boolean ignoreSort) {
            // The same reference matches at once. A null, or an object of a different runtime
            // class such as a subclass, never matches.
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            SearchFiltersInstance that = (SearchFiltersInstance) o;

            if (marketGoogle != that.marketGoogle) {
                return false;
            }
            if (marketAmazon != that.marketAmazon) {
                return false;
            }
            if (marketSamsung != that.marketSamsung) {
                return false;
            }
            if (marketFdroid != that.marketFdroid) {
                return false;
            }
            if (marketUnknown != that.marketUnknown) {
                return false;
            }
            if (marketSystem != that.marketSystem) {
                return false;
            }
            if (includeSystemApps != that.includeSystemApps) {
                return false;
            }
            if (includeUpdated != that.includeUpdated) {
                return false;
            }
            if (includeHidden != that.includeHidden) {
                return false;
            }
            if (includeUninstalled != that.includeUninstalled) {
                return false;
            }
            if (includeBackedUp != that.includeBackedUp) {
                return false;
            }
            if (launchableOnlyPref != that.launchableOnlyPref) {
                return false;
            }
            if (!ignoreSort && ignorePreferenceFilters != that.ignorePreferenceFilters) {
                return false;
            }
            if (notLaunchableOnly != that.notLaunchableOnly) {
                return false;
            }
            if (searchActive != that.searchActive) {
                return false;
            }
            if (favoritesOnly != that.favoritesOnly) {
                return false;
            }
            if (hiddenAppsOnly != that.hiddenAppsOnly) {
                return false;
            }
            if (paidOnly != that.paidOnly) {
                return false;
            }
            if (disabledTagsOnly != that.disabledTagsOnly) {
                return false;
            }
            if (backedUpOnly != that.backedUpOnly) {
                return false;
            }
            if (workProfileOnly != that.workProfileOnly) {
                return false;
            }
            if (noCategoryOnly != that.noCategoryOnly) {
                return false;
            }
            if (notInFolderOnly != that.notInFolderOnly) {
                return false;
            }
            if (uninstalledOnly != that.uninstalledOnly) {
                return false;
            }
            if (launchableOnly != that.launchableOnly) {
                return false;
            }
            if (sidebarFavoritesOnly != that.sidebarFavoritesOnly) {
                return false;
            }
            if (!ignoreView && flagQ != that.flagQ) {
                return false;
            }
            // Reference fields use null-safe equality: two nulls match, but null against "" does
            // not.
            if (nameQuery != null ? !nameQuery.equals(that.nameQuery) : that.nameQuery != null) {
                return false;
            }
            if (textQuery != null ? !textQuery.equals(that.textQuery) : that.textQuery != null) {
                return false;
            }
            if (category != null ? !category.equals(that.category) : that.category != null) {
                return false;
            }
            if (packageFilter != null ? !packageFilter.equals(that.packageFilter) : that.packageFilter != null) {
                return false;
            }
            if (tagFilter != null ? !tagFilter.equals(that.tagFilter) : that.tagFilter != null) {
                return false;
            }
            if (limit != null ? !limit.equals(that.limit) : that.limit != null) {
                return false;
            }
            // Enum fields are compared by identity, which is exact for enum constants.
            if (appType != that.appType) {
                return false;
            }
            if (sourceKind != that.sourceKind) {
                return false;
            }
            if (!ignoreSort && sortOrder != that.sortOrder) {
                return false;
            }
            if (!ignoreSort && sortFlag != that.sortFlag) {
                return false;
            }
            if (!ignoreView && viewIndex != that.viewIndex) {
                return false;
            }
            if (filtersInvalidated != that.filtersInvalidated) {
                return false;
            }
            if (legacyFlagH != that.legacyFlagH) {
                return false;
            }
            if (!ignoreView && installState != that.installState) {
                return false;
            }
            return true;
        }

        /**
         * With toggle true, installState, flagQ, viewIndex and filtersInvalidated are left out of the hash;
         * hashCode uses false so the hash covers the same fields equals compares. The
         * 31-multiplier steps may overflow int, which only wraps and is harmless for a hash.
         */
        public int computeHash(boolean toggle) {
            // Starts from the hash of nameQuery, then folds each later field in as 31 * result +
            // value. Nulls and false add 0 and true adds 1, so the order of the fields changes the
            // result.
            int result = nameQuery != null ? nameQuery.hashCode() : 0;
            result = 31 * result + (textQuery != null ? textQuery.hashCode() : 0);
            result = 31 * result + (category != null ? category.hashCode() : 0);
            result = 31 * result + (packageFilter != null ? packageFilter.hashCode() : 0);
            result = 31 * result + (tagFilter != null ? tagFilter.hashCode() : 0);
            result = 31 * result + (limit != null ? limit.hashCode() : 0);
            result = 31 * result + (appType != null ? appType.hashCode() : 0);
            result = 31 * result + (marketGoogle ? 1 : 0);
            result = 31 * result + (marketAmazon ? 1 : 0);
            result = 31 * result + (marketSamsung ? 1 : 0);
            result = 31 * result + (marketFdroid ? 1 : 0);
            result = 31 * result + (marketUnknown ? 1 : 0);
            result = 31 * result + (marketSystem ? 1 : 0);
            result = 31 * result + (includeSystemApps ? 1 : 0);
            result = 31 * result + (includeUpdated ? 1 : 0);
            result = 31 * result + (includeHidden ? 1 : 0);
            result = 31 * result + (includeUninstalled ? 1 : 0);
            result = 31 * result + (includeBackedUp ? 1 : 0);
            result = 31 * result + (launchableOnlyPref ? 1 : 0);
            result = 31 * result + (ignorePreferenceFilters ? 1 : 0);
            result = 31 * result + (sourceKind != null ? sourceKind.hashCode() : 0);
            result = 31 * result + (sortOrder != null ? sortOrder.hashCode() : 0);
            result = 31 * result + (sortFlag ? 1 : 0);

            result = 31 * result + (favoritesOnly ? 1 : 0);
            result = 31 * result + (hiddenAppsOnly ? 1 : 0);
            result = 31 * result + (paidOnly ? 1 : 0);
            result = 31 * result + (disabledTagsOnly ? 1 : 0);
            result = 31 * result + (backedUpOnly ? 1 : 0);
            result = 31 * result + (uninstalledOnly ? 1 : 0);
            result = 31 * result + (launchableOnly ? 1 : 0);
            result = 31 * result + (workProfileOnly ? 1 : 0);
            result = 31 * result + (notLaunchableOnly ? 1 : 0);

            result = 31 * result + (noCategoryOnly ? 1 : 0);
            result = 31 * result + (notInFolderOnly ? 1 : 0);
            result = 31 * result + (legacyFlagH ? 1 : 0);
            result = 31 * result + (sidebarFavoritesOnly ? 1 : 0);
            result = 31 * result + (searchActive ? 1 : 0);
            if (!toggle) {
                result = 31 * result + (installState != null ? installState.hashCode() : 0);
                result = 31 * result + (flagQ ? 1 : 0);
                result = 31 * result + viewIndex;
                result = 31 * result + (filtersInvalidated ? 1 : 0);
            }
            return result;
        }

        @Override
        public boolean equals(Object o) {
            return equalsWith(o, false);
        }

        /**
         * Does not count notInFolderOnly, sidebarFavoritesOnly, limit or appType, because none of
         * the five helpers it calls reads them.
         */
        public boolean hasAnyActive() {
            return (hasCategoryOrSource() || hasExtraFlags() || hasFlagGroup() || hasTextQuery() || hasPackageOrTag());
        }

        public boolean hasCategoryOrSource() {
            // A null sourceKind differs from UNKNOWN, so it counts here as an active source.
            return (category != null || sourceKind != AppType.UNKNOWN || noCategoryOnly);
        }

        public boolean hasFlagGroup() {
            return marketGoogle || marketAmazon || marketSamsung || marketFdroid || marketUnknown || marketSystem;
        }

        @Override
        public int hashCode() {
            return computeHash(false);
        }

        /**
         * Empty strings count as no query, the same rule as the static hasNameOrText.
         */
        public boolean hasTextQuery() {
            return (nameQuery != null && !"".equals(nameQuery))
                    || (textQuery != null && !"".equals(textQuery));
        }

        public boolean hasExtraFlags() {
            return favoritesOnly || uninstalledOnly || backedUpOnly || workProfileOnly || hiddenAppsOnly || notLaunchableOnly || paidOnly || disabledTagsOnly || launchableOnly;
        }

        public boolean hasPackageOrTag() {
            return packageFilter != null || tagFilter != null;
        }

        /**
         * Decides whether a candidate string passes the instance's text or name query. A non-null
         * textQuery is matched through SearchUtils.extractMatch, and the result counts as a match
         * when AppUtils.isNotEmpty accepts what it returns. Otherwise nameQuery is searched as a
         * substring.
         */
        public boolean matchesText(String iappString) {
            boolean match = true;
            // A null or empty candidate, or an instance with no non-empty query, lets everything
            // through.
            if(!AppUtils.isNullOrEmpty(iappString) && hasTextQuery()) {
                // textQuery takes precedence: when it is non-null, nameQuery is never consulted.
                if(textQuery != null) {
                    String result = SearchUtils.extractMatch(iappString, textQuery);
                    match = AppUtils.isNotEmpty(result);
                } else if(nameQuery != null) {
                    // The candidate is upper-cased but nameQuery is used as stored. So "MAP" is
                    // found in "Maps", while "map" is not.
                    match = iappString.toUpperCase().indexOf(nameQuery) >=0;
                } else {
                    match = false;
                }
            }

            return match;
        }

        /**
         * Nulls both queries; tagFilter is left as it is.
         */
        public void clearNameAndTag() {
            this.nameQuery = null;
            this.textQuery = null;
        }

        /**
         * Nulls only textQuery; tagFilter and nameQuery are untouched.
         */
        public void clearTag() {
            this.textQuery = null;
        }

        /**
         * nameQuery must be non-null, because doubleChars calls toCharArray on it. "ab" yields
         * "a%b%".
         */
        public String escapedName() {
            return doubleChars(this.nameQuery);
        }

        /**
         * Overwrites the instance's six preference fields with the current static values and
         * leaves every other field as it was.
         */
        public void applyStaticDefaults() {
            this.includeUpdated = currentIncludeUpdated;
            this.includeUninstalled = currentIncludeUninstalled;
            this.includeBackedUp = currentIncludeBackedUp;
            this.includeSystemApps = currentIncludeSystemApps;
            this.includeHidden = currentIncludeHidden;
            this.launchableOnlyPref = currentLaunchableOnlyPref;
        }

        @Override
        public int describeContents() {
            // No file descriptors are written, so the contents mask is 0.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The order of these writes is the wire format: the Parcel constructor reads in
            // exactly this sequence. Any field that is added, removed or moved must change in both
            // places together.
            dest.writeString(this.nameQuery);
            dest.writeString(this.textQuery);
            dest.writeString(this.category);
            dest.writeString(this.packageFilter);
            dest.writeString(this.tagFilter);
            // Enums are written as their ordinal, with -1 standing for null.
            dest.writeInt(this.appType == null ? -1 : this.appType.ordinal());
            dest.writeByte(this.marketGoogle ? (byte) 1 : (byte) 0);
            dest.writeByte(this.marketAmazon ? (byte) 1 : (byte) 0);
            dest.writeByte(this.marketSamsung ? (byte) 1 : (byte) 0);
            dest.writeByte(this.marketUnknown ? (byte) 1 : (byte) 0);
            dest.writeByte(this.marketSystem ? (byte) 1 : (byte) 0);
            dest.writeByte(this.includeSystemApps ? (byte) 1 : (byte) 0);
            dest.writeByte(this.includeUpdated ? (byte) 1 : (byte) 0);
            dest.writeByte(this.includeHidden ? (byte) 1 : (byte) 0);
            dest.writeByte(this.includeUninstalled ? (byte) 1 : (byte) 0);
            dest.writeByte(this.launchableOnlyPref ? (byte) 1 : (byte) 0);
            dest.writeByte(this.ignorePreferenceFilters ? (byte) 1 : (byte) 0);
            dest.writeInt(this.sourceKind == null ? -1 : this.sourceKind.ordinal());
            dest.writeInt(this.sortOrder == null ? -1 : this.sortOrder.ordinal());

            dest.writeByte(this.favoritesOnly ? (byte) 1 : (byte) 0);
            dest.writeByte(this.hiddenAppsOnly ? (byte) 1 : (byte) 0);
            dest.writeByte(this.uninstalledOnly ? (byte) 1 : (byte) 0);
            dest.writeByte(this.launchableOnly ? (byte) 1 : (byte) 0);
            dest.writeByte(this.workProfileOnly ? (byte) 1 : (byte) 0);
            dest.writeByte(this.notLaunchableOnly ? (byte) 1 : (byte) 0);

            dest.writeByte(this.noCategoryOnly ? (byte) 1 : (byte) 0);
            dest.writeByte(this.legacyFlagH ? (byte) 1 : (byte) 0);
            dest.writeByte(this.sidebarFavoritesOnly ? (byte) 1 : (byte) 0);
            dest.writeInt(this.installState == null ? -1 : this.installState.ordinal());
            dest.writeInt(this.viewIndex);
            dest.writeByte(this.flagQ ? (byte) 1 : (byte) 0);
            dest.writeByte(this.filtersInvalidated ? (byte) 1 : (byte) 0);
            dest.writeByte(this.includeBackedUp ? (byte) 1 : (byte) 0);
            dest.writeByte(this.backedUpOnly ? (byte) 1 : (byte) 0);
            // A null limit is written as -1, so a stored limit of -1 also reads back as null.
            dest.writeInt(this.limit != null ? this.limit : -1);
            dest.writeByte(this.notInFolderOnly ? (byte) 1 : (byte) 0);
            dest.writeByte(this.sortFlag ? (byte) 1 : (byte) 0);
            dest.writeByte(this.paidOnly ? (byte) 1 : (byte) 0);
            dest.writeByte(this.searchActive ? (byte) 1 : (byte) 0);
            dest.writeByte(this.disabledTagsOnly ? (byte) 1 : (byte) 0);
            dest.writeByte(this.marketFdroid ? (byte) 1 : (byte) 0);
        }

        /**
         * Reads the fields in the same order writeToParcel wrote them.
         */
        protected SearchFiltersInstance(Parcel in) {
            this.nameQuery = in.readString();
            this.textQuery = in.readString();
            this.category = in.readString();
            this.packageFilter = in.readString();
            this.tagFilter = in.readString();
            int tmpAppType = in.readInt();
            // -1 decodes to null. An ordinal outside the range of values() throws
            // ArrayIndexOutOfBoundsException.
            this.appType = tmpAppType == -1 ? null : AppType.values()[tmpAppType];
            this.marketGoogle = in.readByte() != 0;
            this.marketAmazon = in.readByte() != 0;
            this.marketSamsung = in.readByte() != 0;
            this.marketUnknown = in.readByte() != 0;
            this.marketSystem = in.readByte() != 0;
            this.includeSystemApps = in.readByte() != 0;
            this.includeUpdated = in.readByte() != 0;
            this.includeHidden = in.readByte() != 0;
            this.includeUninstalled = in.readByte() != 0;
            this.launchableOnlyPref = in.readByte() != 0;
            this.ignorePreferenceFilters = in.readByte() != 0;
            int tmpSourceKind = in.readInt();
            this.sourceKind = tmpSourceKind == -1 ? null : AppType.values()[tmpSourceKind];
            int tmpSortOrder = in.readInt();
            this.sortOrder = tmpSortOrder == -1 ? null : SortOrder.values()[tmpSortOrder];

            this.favoritesOnly = in.readByte() != 0;
            this.hiddenAppsOnly = in.readByte() != 0;
            this.uninstalledOnly = in.readByte() != 0;
            this.launchableOnly = in.readByte() != 0;
            this.workProfileOnly = in.readByte() != 0;
            this.notLaunchableOnly = in.readByte() != 0;

            this.noCategoryOnly = in.readByte() != 0;
            this.legacyFlagH = in.readByte() != 0;
            this.sidebarFavoritesOnly = in.readByte() != 0;
            int tmpInstallState = in.readInt();
            this.installState = tmpInstallState == -1 ? null : InstallState.values()[tmpInstallState];
            this.viewIndex = in.readInt();
            this.flagQ = in.readByte() != 0;
            this.filtersInvalidated = in.readByte() != 0;
            this.includeBackedUp = in.readByte() != 0;
            this.backedUpOnly = in.readByte() != 0;
            int tmpLimit = in.readInt();
            // -1 becomes null; any other value is boxed into an Integer.
            this.limit = tmpLimit != -1 ? tmpLimit : null;
            this.notInFolderOnly = in.readByte() != 0;
            this.sortFlag = in.readByte() != 0;
            this.paidOnly = in.readByte() != 0;
            this.searchActive = in.readByte() != 0;
            this.disabledTagsOnly = in.readByte() != 0;
            this.marketFdroid = in.readByte() != 0;
        }

        /**
         * Required by Parcelable. createFromParcel delegates to the Parcel constructor, and
         * newArray returns an array of the given size filled with nulls.
         */
        public static final Creator<SearchFiltersInstance> CREATOR = new Creator<SearchFiltersInstance>() {
            @Override
            public SearchFiltersInstance createFromParcel(Parcel source) {
                return new SearchFiltersInstance(source);
            }

            @Override
            public SearchFiltersInstance[] newArray(int size) {
                return new SearchFiltersInstance[size];
            }
        };
    }
}
