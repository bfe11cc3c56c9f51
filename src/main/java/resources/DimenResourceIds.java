/*
 * Holds a single resource ID, dimenResourceId, as a compile-time constant.
 */
package resources;

public abstract class DimenResourceIds {
    public static final int dimenResourceId = 2131165337;
}
