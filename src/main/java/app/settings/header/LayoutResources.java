/*
 * Holds layout resource ids, one of which the toolbar header activity inflates.
 */
package app.settings.header;

public abstract class LayoutResources {

    public static final int LAYOUT_HEADER_LIST = 2131493049;
    public static final int LAYOUT_TOOLBAR_HEADER = 2131492901;
    public static final int LAYOUT_HEADER_PAGE = 2131493177;
}
