/*
 * Holds the layout resource ID that the timeline adapter inflates for every row.
 */
package app.timeline;

public abstract class ItemLayoutRes {
    public static final int itemLayout = 2131492927;
}
