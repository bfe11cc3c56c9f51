package app.settings.header;

import com.dalrovo.android.jinaFS.R;

/**
 * Attributes read from a header element or from a settings category.
 */
public abstract class PrefAttributes {

    public static final int[] headerStyleable = R.styleable.PreferenceHeaderItem;
    public static final int id = R.styleable.PreferenceHeaderItem_android_id;

    public static final int headerTitle = R.styleable.PreferenceHeaderItem_android_title;
    public static final int headerSummary = R.styleable.PreferenceHeaderItem_android_summary;
    public static final int headerIcon = R.styleable.PreferenceHeaderItem_android_icon;
    public static final int headerFragment = R.styleable.PreferenceHeaderItem_android_fragment;

    public static final int categoryTitle = R.styleable.PreferenceHeaderItem_android_title;
    public static final int categorySummary = R.styleable.PreferenceHeaderItem_android_summary;
    public static final int categoryIcon = R.styleable.PreferenceHeaderItem_android_icon;
    public static final int categoryFragment = R.styleable.PreferenceHeaderItem_android_fragment;
    /** Content of a category, or the XML resource that a placeholder stands for. */
    public static final int categoryContent = R.styleable.PreferenceHeaderItem_content;
}
