package interfaces;

import app.widget.IndexScroller;

/**
 * A list view that draws an index scroller. The scroller is null when none is shown.
 */
public interface ThemeAwareView {

    IndexScroller getScroller();
}
