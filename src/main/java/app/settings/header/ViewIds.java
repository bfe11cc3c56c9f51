package app.settings.header;

import com.dalrovo.android.jinaFS.R;

public abstract class ViewIds {

    /**
     * View ids of the header layouts.
     */
    public static final int TOOLBAR = R.id.headerToolbar;
    public static final int TOOLBAR_TITLE = R.id.headerToolbarTitle;
    public static final int PROGRESS_LABEL = R.id.headerProgressLabel;
    public static final int PROGRESS_SEEKBAR = R.id.headerProgressSeekbar;
    public static final int LEFT_PANE = R.id.headerLeftPane;
    public static final int RIGHT_PANE = R.id.headerRightPane;
    public static final int LIST_VIEW = R.id.headerList;
}
