/*
 * Lets an object report which SearchFilters sort order its data uses.
 */
package app.adapters;

import com.dalrovo.android.justinstalled.dto.SearchFilters;

public interface SortOrderProvider {
    SearchFilters.SortOrder getSortField();
}
