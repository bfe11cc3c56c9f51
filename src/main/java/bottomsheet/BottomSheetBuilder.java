package bottomsheet;

import android.view.View;

import com.dalrovo.android.justinstalled.utils.AppDbUtils;

/**
 * Sets up a BottomSheetController for a view. The peek height is given in dp.
 */
public class BottomSheetBuilder {

    private final View sheet;
    private BottomSheetController.State state = BottomSheetController.State.COLLAPSED;
    private int peekHeightDp = 0;
    private View swipeView;
    private boolean collapsible = false;
    private float elevation = 0f;
    private BottomSheetController.Callbacks callback;

    public BottomSheetBuilder(View sheet) {
        this.sheet = sheet;
    }

    public BottomSheetBuilder setState(BottomSheetController.State state) {
        this.state = state;
        return this;
    }

    public BottomSheetBuilder setPeekHeight(int peekHeightDp) {
        this.peekHeightDp = peekHeightDp;
        return this;
    }

    public BottomSheetBuilder setSwipeView(View swipeView) {
        this.swipeView = swipeView;
        return this;
    }

    public BottomSheetBuilder setCollapsible(boolean collapsible) {
        this.collapsible = collapsible;
        return this;
    }

    public BottomSheetBuilder setElevation(float elevation) {
        this.elevation = elevation;
        return this;
    }

    public BottomSheetBuilder setCallback(BottomSheetController.Callbacks callback) {
        this.callback = callback;
        return this;
    }

    public BottomSheetController build() {
        return new BottomSheetController(sheet, state, AppDbUtils.dpToPx(sheet.getContext(), peekHeightDp),
                swipeView, collapsible, elevation, callback);
    }
}
