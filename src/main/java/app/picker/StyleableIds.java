package app.picker;

import com.dalrovo.android.jinaFS.R;

/**
 * Attribute sets of the app's own views and preferences. Callers read the values by position, so
 * each set keeps the order of its declare-styleable.
 */
public abstract class StyleableIds {

    /** color, secondary color, step, show value, default value */
    public static final int[] commonAttrs = R.styleable.PreferenceCommon;
    /** track color, thumb color, labels, max, unit, min, interval, summary, dialog, thumb size */
    public static final int[] seekBarAttrs = R.styleable.PreferenceSeekBar;
    /** entries, entry values */
    public static final int[] spinnerAttrs = R.styleable.PreferenceSpinner;
    /** custom scroller flag, scroller view id */
    public static final int[] indexableListViewAttrs = R.styleable.IndexableView;
    public static final int[] INDEXABLE_GRID_VIEW = R.styleable.IndexableView;
    /** keep open, locked, auto minimise, layout, key tag */
    public static final int[] FLOATING_KEYBOARD = R.styleable.FloatingKeyboard;
    /** intervals, last label, label color, first label, seek color, scale labels, single label, label size, values */
    public static final int[] seekbarListAttrs = R.styleable.SeekbarList;
}
