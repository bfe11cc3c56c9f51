package navigation;

import android.view.View;

/**
 * The activity hosting the drawer fragments: told when the app analysis is over, and asked to put
 * the floating keyboard back in its default place.
 */
public interface FragmentHost {

    void notifyAnalysisDone();

    void resetFloatingKeyboard(View view);
}
