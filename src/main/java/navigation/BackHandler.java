package navigation;

import com.dalrovo.android.justinstalled.db.PersonalTags;

/**
 * Caller of TagChooserHelper: told which tag was chosen, with the extra object given to the
 * helper, or asked to refresh.
 */
public interface BackHandler {

    void onTagSelected(PersonalTags tag, Object extra);

    void refresh();
}
