package callbacks;

/**
 * Answer of the uninstall confirmation: keep data, force, and whether to report the result.
 */
public interface ConfirmCallback {

    boolean onConfirm(boolean keepData, boolean force, boolean verbose);
}
