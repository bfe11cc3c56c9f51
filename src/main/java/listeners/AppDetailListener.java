package listeners;

/**
 * A screen that handles Back itself. Returns true when the press was consumed.
 */
public interface AppDetailListener {

    boolean handleBackPressed();
}
