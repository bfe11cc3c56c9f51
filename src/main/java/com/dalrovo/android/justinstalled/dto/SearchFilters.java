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

public abstract class SearchFilters {

    public static boolean currentFlagG = false;
    public static boolean currentHiddenOnly = false;
    public static boolean currentFlagE;
    public static boolean currentFlagF;
    public static boolean currentFlagD;
    public static boolean currentPinnedFlag;
    public static boolean currentFlagC;
    public static boolean currentFlagA;
    public static Integer currentLimit;
    public static boolean currentFlagH = false;
    public static boolean currentFlagI = false;
    public static boolean currentFlagK = false;
    public static boolean currentFlagL = false;
    public static boolean currentFlagJ = false;
    public static boolean currentFlagM = false;
    public static boolean currentFlagT = false;
    public static String currentNameQuery;
    public static String currentTextQuery;
    public static String currentCategory;
    public static AppType currentSourceKind = AppType.UNKNOWN;
    public static String currentPackageFilter;
    public static String currentTagFilter;
    public static AppType currentAppType = AppType.UNKNOWN;
    public static boolean currentFlagY = false;
    public static boolean currentFlagX = false;
    public static boolean currentFlagU = false;
    public static InstallState currentInstallState = InstallState.INSTALLED;
    public static int currentViewIndex;
    public static boolean currentShowNames = true;
    public static boolean currentShowBadges = true;
    public static boolean currentShowLabels = true;
    public static boolean currentShowIcons = true;
    public static boolean currentShowSizes = false;
    public static boolean currentShowVersions = true;
    public static boolean currentWithWidgets = false;
    public static SortOrder currentSortOrder = SortOrder.NAME;
    public static boolean fromNotification = false;
    public static boolean temporaryFilterActive = false;
    public static boolean restored = false;

    /**
     * Returns whether the incoming instance already equals the current state, compared before any
     * field is overwritten, so the snapshot must be taken first. A null instance changes nothing
     * and returns false.
     */
    public static boolean applyInstance(SearchFiltersInstance afi) {
        if(afi==null) {
            return false;
        }
        SearchFiltersInstance currentInstance = SearchFilters.currentSnapshot();
        boolean result = currentInstance.equalsWith(afi, true);
        SearchFilters.currentNameQuery = afi.nameQuery;
        SearchFilters.currentTextQuery = afi.textQuery;
        SearchFilters.currentCategory = afi.category;
        SearchFilters.currentAppType = afi.appType;
        SearchFilters.currentPackageFilter = afi.packageFilter;
        SearchFilters.currentTagFilter = afi.tagFilter;
        SearchFilters.currentLimit = afi.limit;
        SearchFilters.currentFlagH = afi.flagH;
        SearchFilters.currentFlagI = afi.flagI;
        SearchFilters.currentFlagJ = afi.flagJ;
        SearchFilters.currentFlagK = afi.flagK;
        SearchFilters.currentFlagL = afi.flagL;
        SearchFilters.currentFlagM = afi.flagM;
        SearchFilters.currentShowIcons = afi.showIcons;
        SearchFilters.currentShowLabels = afi.showLabels;
        SearchFilters.currentShowSizes = afi.showSizes;
        SearchFilters.currentShowNames = afi.showNames;
        SearchFilters.currentShowBadges = afi.showBadges;
        SearchFilters.currentShowVersions = afi.showVersions;
        SearchFilters.currentFlagT = afi.flagT;
        SearchFilters.currentFlagU = afi.flagU;
        SearchFilters.currentSourceKind = afi.sourceKind;
        SearchFilters.currentSortOrder = afi.sortOrder;
        SearchFilters.currentFlagX = afi.flagX;
        SearchFilters.currentFlagY = afi.flagY;
        SearchFilters.currentFlagF = afi.flagF;
        SearchFilters.currentFlagG = afi.flagG;
        SearchFilters.currentHiddenOnly = afi.hiddenOnly;
        SearchFilters.currentFlagA = afi.flagA;
        SearchFilters.currentWithWidgets = afi.withWidgets;
        SearchFilters.currentFlagC = afi.flagC;
        SearchFilters.currentFlagD = afi.flagD;
        SearchFilters.currentFlagE = afi.flagE;
        SearchFilters.currentPinnedFlag = afi.pinnedFlag;
        SearchFilters.currentInstallState = afi.installState;
        SearchFilters.currentViewIndex = afi.viewIndex;
        SearchFilters.fromNotification = afi.fromNotification;
        SearchFilters.temporaryFilterActive = afi.temporaryFilter;
        // This field is also written to PrefsManager, so applying an instance changes state
        // outside this class.
        PrefsManager.legacyFlagH = afi.legacyFlagH;
        return result;
    }

    /**
     * Produces a pattern that lets any characters appear after each input character, e.g. "ab"
     * becomes "a%b%". A null string throws, and an empty string gives "".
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
     * Captures the all-reset state without disturbing the live filters: save the current state,
     * reset, snapshot, then put the saved state back. It is synchronized, but other static methods
     * here are not, so unsynchronized writers can still interleave.
     */
    public static synchronized SearchFiltersInstance resetAndSnapshot() {
        SearchFiltersInstance currentfilters = SearchFilters.currentSnapshot();
        SearchFilters.resetAll();
        SearchFiltersInstance afi = SearchFilters.currentSnapshot();
        SearchFilters.restore(currentfilters);
        return afi;
    }

    public static SearchFiltersInstance currentSnapshot() {
        return snapshot(false);
    }

    public static SearchFiltersInstance snapshot(boolean toggle) {
        SearchFiltersInstance instance = build(false, false, toggle);
        return instance;
    }

    /**
     * Copies the static current* fields into a new instance. applyDefaultFlags forces the H..M
     * group to false and applyDefaultExtraFlags forces the extra group to false, without changing
     * the static fields themselves.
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

        // sortFlag only carries the toggle when the sort is not NAME; under NAME it is always
        // false, so two NAME snapshots never differ on it.
        if(currentSortOrder!=SortOrder.NAME) {
            instance.sortFlag = toggle;
        } else {
            instance.sortFlag = false;
        }

        if(applyDefaultFlags) {
            instance.flagH = false;
            instance.flagI = false;
            instance.flagJ = false;
            instance.flagK = false;
            instance.flagL = false;
            instance.flagM = false;
        } else {
            instance.flagH = currentFlagH;
            instance.flagI = currentFlagI;
            instance.flagJ = currentFlagJ;
            instance.flagK = currentFlagK;
            instance.flagL = currentFlagL;
            instance.flagM = currentFlagM;
        }

        instance.showIcons = currentShowIcons;
        instance.showLabels = currentShowLabels;
        instance.showSizes = currentShowSizes;
        instance.showNames = currentShowNames;
        instance.showBadges = currentShowBadges;
        instance.showVersions = currentShowVersions;

        instance.flagT = currentFlagT;
        instance.sourceKind = currentSourceKind;
        instance.sortOrder = currentSortOrder;
        if(applyDefaultExtraFlags) {
            instance.flagX = false;
            instance.flagY = false;
            instance.flagF = false;
            instance.flagG = false;
            instance.hiddenOnly = false;
            instance.flagC = false;
            instance.flagA = false;
            instance.withWidgets = false;
            instance.flagU = false;
        } else {
            instance.flagX = currentFlagX;
            instance.flagY = currentFlagY;
            instance.flagF = currentFlagF;
            instance.flagG = currentFlagG;
            instance.hiddenOnly = currentHiddenOnly;
            instance.flagA = currentFlagA;
            instance.withWidgets = currentWithWidgets;
            instance.flagC = currentFlagC;
            instance.flagU = currentFlagU;
        }

        instance.flagD = currentFlagD;
        instance.flagE = currentFlagE;
        instance.pinnedFlag = currentPinnedFlag;

        instance.installState = currentInstallState;
        instance.viewIndex = currentViewIndex;
        instance.fromNotification = fromNotification;
        instance.temporaryFilter = temporaryFilterActive;

        instance.legacyFlagH = PrefsManager.legacyFlagH;

        return instance;
    }

    /**
     * Unlisted orders fall back to the most-used icon; small selects the 18dp variant, otherwise
     * the 24dp one.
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

    public static boolean hasAnyFilter() {
        return hasPrimaryFilter() || hasPackageOrTag() || hasFlags() || hasExtraFlags() || hasNameOrText();
    }

    public static boolean hasPrimaryFilter() {
        // flagD counts as a primary filter along with category and source kind, so
        // clearCategoryAndSource also clears it.
        return currentCategory != null || currentSourceKind != AppType.UNKNOWN || currentFlagD;
    }

    public static boolean hasPackageOrTag() {
        return currentPackageFilter != null || currentTagFilter != null;
    }

    public static boolean hasFlags() {
        return currentFlagH || currentFlagI || currentFlagJ || currentFlagK || currentFlagL || currentFlagM;
    }

    public static boolean hasNameOrText() {
        return (currentNameQuery != null && !"".equals(currentNameQuery))
                || (currentTextQuery != null && !"".equals(currentTextQuery));
    }

    /**
     * Unlike the instance hasExtraFlags, this one also counts flagE.
     */
    public static boolean hasExtraFlags() {
        return currentFlagG || currentFlagF || currentFlagX || currentFlagY || currentHiddenOnly
                || currentFlagA || currentWithWidgets || currentFlagC || currentFlagU || currentFlagE;
    }

    public static void clearPackage() {
        currentPackageFilter = null;
    }

    public static void clearCategoryAndSource() {
        currentCategory = null;
        currentSourceKind = AppType.UNKNOWN;
        currentFlagD = false;
    }

    /**
     * Returns true only if there was non-empty text to clear; the field is nulled either way.
     */
    public static boolean clearText() {
        boolean cleared = !AppUtils.isNullOrEmpty(currentTextQuery);
        currentTextQuery = null;
        return cleared;
    }

    public static boolean clearNameAndText() {
        boolean cleared = !AppUtils.isNullOrEmpty(currentNameQuery)
                || !AppUtils.isNullOrEmpty(currentTextQuery);
        currentNameQuery = null;
        currentTextQuery = null;
        return cleared;
    }

    /**
     * This differs from hasAnyFilter: only flagX among the flags counts here, and text queries are
     * ignored.
     */
    public static boolean hasActiveFilter() {
        return hasPrimaryFilter() || hasPackageOrTag() || hasSourceKind() || currentFlagX;
    }

    public static boolean hasSourceKind() {
        return currentSourceKind != null && currentSourceKind != AppType.UNKNOWN;
    }

    public static void resetFlagGroup() {
        currentFlagH = false;
        currentFlagI = false;
        currentFlagJ = false;
        currentFlagK = false;
        currentFlagL = false;
        currentFlagM = false;
    }

    public static void clearFlagC() {
        currentFlagC = false;
    }

    public static void clearTemporaryFilters() {
        temporaryFilterActive = false;
    }

    /**
     * True while the app list loader is reading the cursor.
     */
    public static boolean isQueryRunning() {
        return PrefsManager.appListLoading;
    }

    public static void resetExtraFlags() {
        currentFlagX = false;
        currentFlagY = false;
        currentFlagF = false;
        currentFlagG = false;
        currentHiddenOnly = false;
        currentFlagC = false;
        currentFlagA = false;
        currentWithWidgets = false;
        currentFlagD = false;
        currentFlagE = false;
        currentFlagU = false;
    }

    public static boolean usesUsageSort() {
        return isUsageSort(currentSortOrder);
    }

    public static boolean isUsageSort(SortOrder sortOrder) {
        return sortOrder == SortOrder.LASTUSED || sortOrder==SortOrder.MOSTUSED
            || sortOrder == SortOrder.LESSUSED || sortOrder==SortOrder.LASTEVENT;
    }

    /**
     * Only SIZE is accepted, and only on API 26 (O) or later; the context is not used.
     */
    public static boolean isSizeSortSupported(ContextWrapper context, SortOrder sortOrder) {
        return (sortOrder == SortOrder.SIZE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O);
    }

    public static void restore(SearchFiltersInstance afi) {
        if(afi == null) {
            resetAll();
        } else {
            applyInstance(afi);
        }
    }

    /**
     * Clears the filter state but leaves sort order, view index, install state and the show*
     * display options untouched. Returns a snapshot of the state after the reset.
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
        currentPinnedFlag = false;
        currentFlagE = false;
        currentAppType = AppType.UNKNOWN;
        currentSourceKind = AppType.UNKNOWN;
        currentFlagD = false;
        currentFlagT = false;

        SearchFiltersInstance afi = SearchFilters.currentSnapshot();
        return afi;
    }

    public static void resetPartial() {
        resetFlagGroup();
        resetExtraFlags();
        clearCategoryAndSource();
        clearPackage();
    }

    public enum InstallState {
        INSTALLED, UNINSTALLED
    }


    public enum SortOrder {
        UPDATED, LASTUSED, MOSTUSED, LESSUSED, NAME, INSTALLED, FIRSTINSTALLED, MANUAL_SORT, LASTEVENT, SIZE;
    }

    public static class SearchFiltersInstance implements Serializable, Parcelable {
        public String nameQuery = null;
        public String textQuery = null;
        public String category = null;
        public String packageFilter = null;
        public String tagFilter = null;
        public Integer limit = null;
        public AppType appType = AppType.UNKNOWN;
        public boolean sortFlag;

        public boolean flagH = false;
        public boolean flagI = false;
        public boolean flagJ = false;
        public boolean flagK = false;
        public boolean flagL = false;
        public boolean flagM = false;

        public boolean showIcons = true;
        public boolean showLabels = true;
        public boolean showSizes = false;
        public boolean showNames = true;
        public boolean showBadges = true;
        public boolean showVersions = true;
        public boolean flagT = false;

        public AppType sourceKind = AppType.UNKNOWN;

        public SortOrder sortOrder = SortOrder.NAME;
        public boolean flagX = false;
        public boolean flagY = false;
        public boolean flagD = false;
        public boolean flagE = false;
        public boolean flagF = false;
        public boolean flagG = false;
        public boolean hiddenOnly = false;
        public boolean flagC = false;
        public boolean flagA = false;
        public boolean withWidgets = false;
        public boolean flagU = false;
        public boolean legacyFlagH = false;
        public boolean pinnedFlag = false;
        public boolean flagN = false;
        public InstallState installState = InstallState.INSTALLED;
        public int viewIndex = 0;
        public boolean flagQ = false;
        public boolean flagR = false;
        public boolean fromNotification = false;
        public boolean temporaryFilter = false;
        public boolean favoritesFirst = false;
        public boolean forceRefresh = false;
        public boolean fromLongPress = false;
        public boolean showBottomToolbar = false;

        public SearchFiltersInstance() {
        }

        /**
         * True when folding the name to ASCII changes it, which means it contains characters the
         * fold rewrites.
         */
        public boolean hasAccents() {
            return this.nameQuery!=null && this.nameQuery.compareTo(SearchUtils.foldToAscii(this.nameQuery))!=0;
        }

        public boolean hasSpaces() {
            return this.nameQuery!=null && this.nameQuery.contains(" ");
        }

        /**
         * The toggle argument is ignored; this is always a full comparison with view and sort
         * fields included.
         */
        public boolean equalsWith(Object o, boolean toggle) {
            return matches(o, false, false);
        }

        /**
         * ignoreSort skips flagT, sortOrder and sortFlag; ignoreView skips flagQ, viewIndex and
         * installState. Only equalsWith calls this here, and it passes false for both.
         */
        public boolean matches(Object o, boolean ignoreView, boolean ignoreSort) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            SearchFiltersInstance that = (SearchFiltersInstance) o;

            if (flagH != that.flagH) {
                return false;
            }
            if (flagI != that.flagI) {
                return false;
            }
            if (flagJ != that.flagJ) {
                return false;
            }
            if (flagK != that.flagK) {
                return false;
            }
            if (flagL != that.flagL) {
                return false;
            }
            if (flagM != that.flagM) {
                return false;
            }
            if (showIcons != that.showIcons) {
                return false;
            }
            if (showLabels != that.showLabels) {
                return false;
            }
            if (showSizes != that.showSizes) {
                return false;
            }
            if (showNames != that.showNames) {
                return false;
            }
            if (showBadges != that.showBadges) {
                return false;
            }
            if (showVersions != that.showVersions) {
                return false;
            }
            if (!ignoreSort && flagT != that.flagT) {
                return false;
            }
            if (flagU != that.flagU) {
                return false;
            }
            if (flagN != that.flagN) {
                return false;
            }
            if (flagX != that.flagX) {
                return false;
            }
            if (flagY != that.flagY) {
                return false;
            }
            if (flagF != that.flagF) {
                return false;
            }
            if (flagG != that.flagG) {
                return false;
            }
            if (hiddenOnly != that.hiddenOnly) {
                return false;
            }
            if (flagC != that.flagC) {
                return false;
            }
            if (flagD != that.flagD) {
                return false;
            }
            if (flagE != that.flagE) {
                return false;
            }
            if (flagA != that.flagA) {
                return false;
            }
            if (withWidgets != that.withWidgets) {
                return false;
            }
            if (pinnedFlag != that.pinnedFlag) {
                return false;
            }
            if (!ignoreView && flagQ != that.flagQ) {
                return false;
            }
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
            if (flagR != that.flagR) {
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
         * With toggle true, installState, flagQ, viewIndex and flagR are left out of the hash;
         * hashCode uses false so the hash covers the same fields equals compares. The
         * 31-multiplier steps may overflow int, which only wraps and is harmless for a hash.
         */
        public int computeHash(boolean toggle) {
            int result = nameQuery != null ? nameQuery.hashCode() : 0;
            result = 31 * result + (textQuery != null ? textQuery.hashCode() : 0);
            result = 31 * result + (category != null ? category.hashCode() : 0);
            result = 31 * result + (packageFilter != null ? packageFilter.hashCode() : 0);
            result = 31 * result + (tagFilter != null ? tagFilter.hashCode() : 0);
            result = 31 * result + (limit != null ? limit.hashCode() : 0);
            result = 31 * result + (appType != null ? appType.hashCode() : 0);
            result = 31 * result + (flagH ? 1 : 0);
            result = 31 * result + (flagI ? 1 : 0);
            result = 31 * result + (flagJ ? 1 : 0);
            result = 31 * result + (flagK ? 1 : 0);
            result = 31 * result + (flagL ? 1 : 0);
            result = 31 * result + (flagM ? 1 : 0);
            result = 31 * result + (showIcons ? 1 : 0);
            result = 31 * result + (showLabels ? 1 : 0);
            result = 31 * result + (showSizes ? 1 : 0);
            result = 31 * result + (showNames ? 1 : 0);
            result = 31 * result + (showBadges ? 1 : 0);
            result = 31 * result + (showVersions ? 1 : 0);
            result = 31 * result + (flagT ? 1 : 0);
            result = 31 * result + (sourceKind != null ? sourceKind.hashCode() : 0);
            result = 31 * result + (sortOrder != null ? sortOrder.hashCode() : 0);
            result = 31 * result + (sortFlag ? 1 : 0);

            result = 31 * result + (flagX ? 1 : 0);
            result = 31 * result + (flagY ? 1 : 0);
            result = 31 * result + (flagF ? 1 : 0);
            result = 31 * result + (flagG ? 1 : 0);
            result = 31 * result + (hiddenOnly ? 1 : 0);
            result = 31 * result + (flagA ? 1 : 0);
            result = 31 * result + (withWidgets ? 1 : 0);
            result = 31 * result + (flagC ? 1 : 0);
            result = 31 * result + (flagU ? 1 : 0);

            result = 31 * result + (flagD ? 1 : 0);
            result = 31 * result + (flagE ? 1 : 0);
            result = 31 * result + (legacyFlagH ? 1 : 0);
            result = 31 * result + (pinnedFlag ? 1 : 0);
            result = 31 * result + (flagN ? 1 : 0);
            if (!toggle) {
                result = 31 * result + (installState != null ? installState.hashCode() : 0);
                result = 31 * result + (flagQ ? 1 : 0);
                result = 31 * result + viewIndex;
                result = 31 * result + (flagR ? 1 : 0);
            }
            return result;
        }

        @Override
        public boolean equals(Object o) {
            return equalsWith(o, false);
        }

        public boolean hasAnyActive() {
            return (hasCategoryOrSource() || hasExtraFlags() || hasFlagGroup() || hasTextQuery() || hasPackageOrTag());
        }

        public boolean hasCategoryOrSource() {
            return (category != null || sourceKind != AppType.UNKNOWN || flagD);
        }

        public boolean hasFlagGroup() {
            return flagH || flagI || flagJ || flagK || flagL || flagM;
        }

        @Override
        public int hashCode() {
            return computeHash(false);
        }

        public boolean hasTextQuery() {
            return (nameQuery != null && !"".equals(nameQuery))
                    || (textQuery != null && !"".equals(textQuery));
        }

        public boolean hasExtraFlags() {
            return flagX || flagA || hiddenOnly || flagC || flagY || flagU || flagF || flagG || withWidgets;
        }

        public boolean hasPackageOrTag() {
            return packageFilter != null || tagFilter != null;
        }

        /**
         * An empty subject or no query always matches. textQuery takes priority and is matched
         * through T9Encoder. nameQuery is compared against the upper-cased subject, so it only
         * matches if it is stored in upper case itself.
         */
        public boolean matchesText(String iappString) {
            boolean match = true;
            if(!AppUtils.isNullOrEmpty(iappString) && hasTextQuery()) {
                if(textQuery != null) {
                    String result = SearchUtils.extractMatch(iappString, textQuery);
                    match = AppUtils.isNotEmpty(result);
                } else if(nameQuery != null) {
                    match = iappString.toUpperCase().indexOf(nameQuery) >=0;
                } else {
                    // Only reached when both queries are non-null but empty, and hasTextQuery then
                    // returns false, so in practice this branch is never taken.
                    match = false;
                }
            }

            return match;
        }

        public void clearNameAndTag() {
            this.nameQuery = null;
            this.textQuery = null;
        }

        public void clearTag() {
            this.textQuery = null;
        }

        /**
         * Throws when nameQuery is null, through doubleChars.
         */
        public String escapedName() {
            return doubleChars(this.nameQuery);
        }

        /**
         * Copies only the display flags from the static state, leaving filters and sort as they
         * are.
         */
        public void applyStaticDefaults() {
            this.showLabels = currentShowLabels;
            this.showNames = currentShowNames;
            this.showBadges = currentShowBadges;
            this.showIcons = currentShowIcons;
            this.showSizes = currentShowSizes;
            this.showVersions = currentShowVersions;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.nameQuery);
            dest.writeString(this.textQuery);
            dest.writeString(this.category);
            dest.writeString(this.packageFilter);
            dest.writeString(this.tagFilter);
            // Enums go over as ordinals with -1 for null, so reordering AppType, SortOrder or
            // InstallState changes what a parcel decodes to.
            dest.writeInt(this.appType == null ? -1 : this.appType.ordinal());
            dest.writeByte(this.flagH ? (byte) 1 : (byte) 0);
            dest.writeByte(this.flagI ? (byte) 1 : (byte) 0);
            dest.writeByte(this.flagJ ? (byte) 1 : (byte) 0);
            dest.writeByte(this.flagL ? (byte) 1 : (byte) 0);
            dest.writeByte(this.flagM ? (byte) 1 : (byte) 0);
            dest.writeByte(this.showIcons ? (byte) 1 : (byte) 0);
            dest.writeByte(this.showLabels ? (byte) 1 : (byte) 0);
            dest.writeByte(this.showSizes ? (byte) 1 : (byte) 0);
            dest.writeByte(this.showNames ? (byte) 1 : (byte) 0);
            dest.writeByte(this.showVersions ? (byte) 1 : (byte) 0);
            dest.writeByte(this.flagT ? (byte) 1 : (byte) 0);
            dest.writeInt(this.sourceKind == null ? -1 : this.sourceKind.ordinal());
            dest.writeInt(this.sortOrder == null ? -1 : this.sortOrder.ordinal());

            dest.writeByte(this.flagX ? (byte) 1 : (byte) 0);
            dest.writeByte(this.flagY ? (byte) 1 : (byte) 0);
            dest.writeByte(this.flagA ? (byte) 1 : (byte) 0);
            dest.writeByte(this.withWidgets ? (byte) 1 : (byte) 0);
            dest.writeByte(this.flagC ? (byte) 1 : (byte) 0);
            dest.writeByte(this.flagU ? (byte) 1 : (byte) 0);

            dest.writeByte(this.flagD ? (byte) 1 : (byte) 0);
            dest.writeByte(this.legacyFlagH ? (byte) 1 : (byte) 0);
            dest.writeByte(this.pinnedFlag ? (byte) 1 : (byte) 0);
            dest.writeInt(this.installState == null ? -1 : this.installState.ordinal());
            dest.writeInt(this.viewIndex);
            dest.writeByte(this.flagQ ? (byte) 1 : (byte) 0);
            dest.writeByte(this.flagR ? (byte) 1 : (byte) 0);
            dest.writeByte(this.showBadges ? (byte) 1 : (byte) 0);
            dest.writeByte(this.hiddenOnly ? (byte) 1 : (byte) 0);
            // A null limit is written as -1 and read back as null, so an explicit limit of -1 does
            // not survive the round trip.
            dest.writeInt(this.limit != null ? this.limit : -1);
            dest.writeByte(this.flagE ? (byte) 1 : (byte) 0);
            dest.writeByte(this.sortFlag ? (byte) 1 : (byte) 0);
            dest.writeByte(this.flagF ? (byte) 1 : (byte) 0);
            dest.writeByte(this.flagN ? (byte) 1 : (byte) 0);
            dest.writeByte(this.flagG ? (byte) 1 : (byte) 0);
            dest.writeByte(this.flagK ? (byte) 1 : (byte) 0);
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them; any added, removed or
         * reordered field must change both methods together or every later field is read
         * misaligned.
         */
        protected SearchFiltersInstance(Parcel in) {
            this.nameQuery = in.readString();
            this.textQuery = in.readString();
            this.category = in.readString();
            this.packageFilter = in.readString();
            this.tagFilter = in.readString();
            int tmpAppType = in.readInt();
            // A -1 ordinal restores null rather than the field default, so a parcelled instance
            // can carry null appType, sourceKind, sortOrder or installState even though the field
            // initialisers never do.
            this.appType = tmpAppType == -1 ? null : AppType.values()[tmpAppType];
            this.flagH = in.readByte() != 0;
            this.flagI = in.readByte() != 0;
            this.flagJ = in.readByte() != 0;
            this.flagL = in.readByte() != 0;
            this.flagM = in.readByte() != 0;
            this.showIcons = in.readByte() != 0;
            this.showLabels = in.readByte() != 0;
            this.showSizes = in.readByte() != 0;
            this.showNames = in.readByte() != 0;
            this.showVersions = in.readByte() != 0;
            this.flagT = in.readByte() != 0;
            int tmpSourceKind = in.readInt();
            this.sourceKind = tmpSourceKind == -1 ? null : AppType.values()[tmpSourceKind];
            int tmpSortOrder = in.readInt();
            this.sortOrder = tmpSortOrder == -1 ? null : SortOrder.values()[tmpSortOrder];

            this.flagX = in.readByte() != 0;
            this.flagY = in.readByte() != 0;
            this.flagA = in.readByte() != 0;
            this.withWidgets = in.readByte() != 0;
            this.flagC = in.readByte() != 0;
            this.flagU = in.readByte() != 0;

            this.flagD = in.readByte() != 0;
            this.legacyFlagH = in.readByte() != 0;
            this.pinnedFlag = in.readByte() != 0;
            int tmpInstallState = in.readInt();
            this.installState = tmpInstallState == -1 ? null : InstallState.values()[tmpInstallState];
            this.viewIndex = in.readInt();
            this.flagQ = in.readByte() != 0;
            this.flagR = in.readByte() != 0;
            this.showBadges = in.readByte() != 0;
            this.hiddenOnly = in.readByte() != 0;
            int tmpLimit = in.readInt();
            this.limit = tmpLimit != -1 ? tmpLimit : null;
            this.flagE = in.readByte() != 0;
            this.sortFlag = in.readByte() != 0;
            this.flagF = in.readByte() != 0;
            this.flagN = in.readByte() != 0;
            this.flagG = in.readByte() != 0;
            this.flagK = in.readByte() != 0;
        }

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
