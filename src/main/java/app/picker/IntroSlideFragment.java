package app.picker;

/**
 * A slide of the intro: the intro tells it when it is selected and left.
 */
public abstract class IntroSlideFragment extends BaseFragment {

    protected abstract int getLayoutId();

    public abstract void onSlideSelected();

    public abstract void onSlideDeselected();
}
