/*
 * An empty abstract class with no members, usable only as a supertype.
 */
package app.picker;

public abstract class SpareAbstractBase {
}
