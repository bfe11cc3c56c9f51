package listeners;

import com.dalrovo.android.justinstalled.dto.SearchFilters;

/**
 * Gives the filters of the list that the tag actions apply to.
 */
public interface ItemActionListener {

    SearchFilters.SearchFiltersInstance getSearchFilters();
}
