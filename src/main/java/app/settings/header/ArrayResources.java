/*
 * Holds the array resource id whose strings label each seek-bar progress step.
 */
package app.settings.header;

public abstract class ArrayResources {

    public static final int PROGRESS_LABELS = 2130903052;

}
