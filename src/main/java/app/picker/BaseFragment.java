package app.picker;

import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * Fragment that keeps the root of the view it inflated.
 */
public abstract class BaseFragment extends Fragment {

    protected View rootView;
}
