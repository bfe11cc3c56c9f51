package host;

import com.dalrovo.android.justinstalled.FolderDelegate;

/**
 * An activity that shows a folder through a FolderDelegate: it hears the delegate's add-menu
 * callbacks and the start and end of the delegate's actions and dialogs.
 */
public interface FolderHost extends FolderDelegate.FolderActionListener, FolderDelegate.ActionDoneListener {
}
