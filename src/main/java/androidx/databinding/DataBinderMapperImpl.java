package androidx.databinding;

import android.util.SparseIntArray;
import android.view.View;

import com.dalrovo.android.jinaFS.R;

import app.databinding.AppDetailsGoogleDetailsBinding;

/**
 * The app's binder mapper, which DataBindingUtil creates by this name. The only data-bound layout
 * is the Play Store panel of the app detail, app_details_google_details.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
    private static final int LAYOUT_APPDETAILSGOOGLEDETAILS = 1;

    private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(1);

    static {
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.app_details_google_details, LAYOUT_APPDETAILSGOOGLEDETAILS);
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
        if (localizedLayoutId > 0) {
            final Object tag = view.getTag();
            if (tag == null) {
                throw new RuntimeException("view must have a tag");
            }
            // The root tag written by the layout must match, or the binding slots would not line
            // up with the views.
            if (localizedLayoutId == LAYOUT_APPDETAILSGOOGLEDETAILS) {
                if ("layout/app_details_google_details_0".equals(tag)) {
                    return new AppDetailsGoogleDetailsBinding(component, view);
                }
                throw new IllegalArgumentException("The tag for app_details_google_details is invalid. Received: " + tag);
            }
        }
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        // No bound layout has a merge root.
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        if ("layout/app_details_google_details_0".equals(tag)) {
            return R.layout.app_details_google_details;
        }
        return 0;
    }

    @Override
    public String convertBrIdToString(int localId) {
        // 0 is BR._all, 1 is BR.viewModel, the variable of app_details_google_details.
        switch (localId) {
            case 0:
                return "_all";
            case 1:
                return "viewModel";
        }
        return null;
    }
}
