package app.timeline;

import com.dalrovo.android.jinaFS.R;

public abstract class ViewIds {
    /**
     * Views of the row layout that TimelineAdapter.getView binds.
     */
    public static final int DATE = R.id.timeline_date;
    public static final int TITLE = R.id.timeline_title;
    public static final int SUBTITLE = R.id.timeline_subtitle;
    public static final int IMAGE = R.id.timeline_image;
    public static final int PREVIOUS_LINE = R.id.timeline_previous_line;
    public static final int CURRENT_LINE = R.id.timeline_current_line;
    public static final int DOT = R.id.timeline_dot;
}
