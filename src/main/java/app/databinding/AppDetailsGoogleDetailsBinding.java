/*
 * Binds an AppDetails model onto the app-details layout: it captures twenty mapped views, tracks
 * pending work in the mDirtyFlags bit set, and fills in text and text colour in executeBindings.
 * setViewModel, or setVariable with id 1, stores the model, sets bit 0x1 and requests a rebind,
 * while invalidateAll sets 0x2. executeBindings then snapshots and clears those bits under the
 * lock, derives one bit per model field, and writes the views. A null model gives empty text in
 * every bound TextView.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.dalrovo.android.jinaFS.R;

public class AppDetailsGoogleDetailsBinding extends PlayStoreBinding  {

    /**
     * Maps the views that have ids but no binding expression to their slots in the bindings array
     * (18 and 19), so that mapBindings can place them.
     */
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.layGoogleDetails, 18);
        sViewsWithIds.put(R.id.progressBarPlaystore, 19);
    }
    // views
    private final RelativeLayout mboundView0;
    /**
     * mboundView1 only receives the model's text colour and has no text binding.
     */
    private final TextView mboundView1;
    /**
     * The model value each of these views shows is set in executeBindings, not by its field name;
     * for example, sizeContextView shows getEmailDev().
     */
    private final TextView sizeContextView;
    private final TextView installsView;
    private final TextView ratingView;
    private final TextView datePublishedView;
    private final TextView softwareVersionView;
    private final TextView minEngineView;
    private final TextView fileSizeView;
    private final TextView installsContextView;
    private final TextView ratingContextView;
    private final TextView descriptionContextView;
    private final TextView developerContextView;
    private final TextView categoryContextView;
    private final TextView updatedContextView;
    private final TextView contentRatingView;
    private final TextView permissionsView;

    // setters
    @Override
    public void setViewModel(app.scraper.AppDetails ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            // Bit 0x1 marks a model change. executeBindings() treats it the same as the 0x2 full-refresh bit,
            // through the 0x3 mask.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable)  {
        // 1 is the viewModel variable, the same id that setViewModel notifies.
        boolean variableSet = true;
        if (1 == variableId) {
            setViewModel((app.scraper.AppDetails) variable);
        }
        else {
            variableSet = false;
        }
            // false tells the caller that this binding has no variable with that id.
            return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are bound, so no local field ever reports a change.
        switch (localFieldId) {
        }
        return false;
    }


    public AppDetailsGoogleDetailsBinding(DataBindingComponent bindingComponent, View root) {
        // Maps the inflated root into 20 binding slots, using sViewsWithIds for the id-only views,
        // and then delegates to the private constructor.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 20, null, sViewsWithIds));
    }
    private AppDetailsGoogleDetailsBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slots 18, 19 and 14 go to the base class as layGoogleDetails, progressBarPlaystore and
        // toggleSwitch. A local field count of 0 means no observable fields are tracked, which
        // matches the empty onFieldChange.
        super(bindingComponent, root, 0
            , (android.widget.LinearLayout) bindings[18]
            , (androidx.core.widget.ContentLoadingProgressBar) bindings[19]
            , (androidx.appcompat.widget.SwitchCompat) bindings[14]
            );
        // The remaining slots 0 to 17, other than 14, are held here, and each view's tag is set to
        // null once it is captured.
        this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (android.widget.TextView) bindings[1];
        this.mboundView1.setTag(null);
        this.sizeContextView = (android.widget.TextView) bindings[10];
        this.sizeContextView.setTag(null);
        this.installsView = (android.widget.TextView) bindings[11];
        this.installsView.setTag(null);
        this.ratingView = (android.widget.TextView) bindings[12];
        this.ratingView.setTag(null);
        this.datePublishedView = (android.widget.TextView) bindings[13];
        this.datePublishedView.setTag(null);
        this.softwareVersionView = (android.widget.TextView) bindings[15];
        this.softwareVersionView.setTag(null);
        this.minEngineView = (android.widget.TextView) bindings[16];
        this.minEngineView.setTag(null);
        this.fileSizeView = (android.widget.TextView) bindings[17];
        this.fileSizeView.setTag(null);
        this.installsContextView = (android.widget.TextView) bindings[2];
        this.installsContextView.setTag(null);
        this.ratingContextView = (android.widget.TextView) bindings[3];
        this.ratingContextView.setTag(null);
        this.descriptionContextView = (android.widget.TextView) bindings[4];
        this.descriptionContextView.setTag(null);
        this.developerContextView = (android.widget.TextView) bindings[5];
        this.developerContextView.setTag(null);
        this.categoryContextView = (android.widget.TextView) bindings[6];
        this.categoryContextView.setTag(null);
        this.updatedContextView = (android.widget.TextView) bindings[7];
        this.updatedContextView.setTag(null);
        this.contentRatingView = (android.widget.TextView) bindings[8];
        this.contentRatingView.setTag(null);
        this.permissionsView = (android.widget.TextView) bindings[9];
        this.permissionsView.setTag(null);
        this.toggleSwitch.setTag(null);
        // Ties this binding to root. invalidateAll then schedules the first full bind and replaces
        // the all-ones initial mDirtyFlags with 0x2.
        setRootTag(root);
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized(this) {
            // This assigns rather than ORs, so a pending 0x1 bit is dropped. 0x2 alone still
            // passes every 0x3 test in executeBindings().
            mDirtyFlags = 0x2L;
        }
        // The views are not touched here; the actual writes happen when executeBindings runs.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // True while any bit set by setViewModel or invalidateAll has not yet been consumed by executeBindings().
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        // Snapshots and clears the bits under the same lock that setViewModel and invalidateAll
        // use, so a bit set while this pass runs is kept for the next pass instead of being wiped.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String viewModelFormattedRating = null;
        // The model is read once into a local, so the whole pass works on one model even if
        // setViewModel is called meanwhile.
        app.scraper.AppDetails viewModel = mViewModel;
        int textColor = 0;
        boolean viewModelJavaLangObjectNull = false;
        java.lang.String viewModelSiteDev = null;
        java.lang.String viewModelChangeLog = null;
        java.lang.String viewModelEmailDev = null;
        java.lang.String viewModelSoftwareVersion = null;
        boolean viewModelSoftwareVersionEmpty = false;
        java.lang.String viewModelFullDescription = null;
        boolean viewModelFullDescriptionEmpty = false;
        java.lang.String viewModelFileSize = null;
        boolean viewModelFileSizeEmpty = false;
        boolean viewModelFormattedRatingEmpty = false;
        java.lang.String viewModelDatePublished = null;
        boolean viewModelDatePublishedEmpty = false;
        boolean viewModelChangeLogEmpty = false;
        java.lang.CharSequence viewModelSoftwareVersionJavaLangObjectNullViewModelSoftwareVersion = null;

        // Stage one: on any model change or full refresh, take textColor and choose which
        // per-field reads run.
        if ((dirtyFlags & 0x3L) != 0) {



                // With a null model textColor stays 0, which as an ARGB colour int is fully
                // transparent.
                if (viewModel != null) {
                    // read viewModel.textColor
                    textColor = viewModel.textColor;
                }


                // read viewModel == null
                viewModelJavaLangObjectNull = (viewModel) == (null);
            if((dirtyFlags & 0x3L) != 0) {
                if(viewModelJavaLangObjectNull) {
                        // For a null model this sets the next-higher bit of each read bit used
                        // below, so none of those reads run, and the fallbacks in the next 0x3
                        // block supply every value.
                        dirtyFlags |= 706882048L;
                }
                else {
                        // Sets bits 0x100, 0x400, 0x1000, 0x10000, 0x100000, 0x1000000, 0x4000000
                        // and 0x10000000, one for each property read below.
                        dirtyFlags |= 353441024L;
                }
            }
        }
        if ((dirtyFlags & 0x10000L) != 0) {

                // read viewModel != null ? viewModel.getSiteDev() : null
                viewModelSiteDev = ((viewModel) != (null)) ? (viewModel.getSiteDev()) : (null);
        }
        // The Empty flags record a null property so that the view later gets "" instead of null;
        // siteDev and emailDev have no such flag and are only replaced when the model itself is
        // null.
        if ((dirtyFlags & 0x4000000L) != 0) {

                // read viewModel != null ? viewModel.getFormattedRating() : null
                viewModelFormattedRating = ((viewModel) != (null)) ? (viewModel.getFormattedRating()) : (null);


                // read (viewModel != null ? viewModel.getFormattedRating() : null) == null
                viewModelFormattedRatingEmpty = (viewModelFormattedRating) == (null);
        }
        if ((dirtyFlags & 0x100000L) != 0) {

                // read viewModel != null ? viewModel.softwareVersion : null
                viewModelSoftwareVersion = (((viewModel) != (null)) ? (viewModel.softwareVersion) : (null));


                // read (viewModel != null ? viewModel.softwareVersion : null) == null
                viewModelSoftwareVersionEmpty = (viewModelSoftwareVersion) == (null);
        }
        if ((dirtyFlags & 0x1000L) != 0) {

                // read viewModel != null ? viewModel.fullDescription : null
                viewModelFullDescription = (((viewModel) != (null)) ? (viewModel.fullDescription) : (null));


                // read (viewModel != null ? viewModel.fullDescription : null) == null
                viewModelFullDescriptionEmpty = (viewModelFullDescription) == (null);
        }
        if ((dirtyFlags & 0x1000000L) != 0) {

                // read viewModel != null ? viewModel.fileSize : null
                viewModelFileSize = (((viewModel) != (null)) ? (viewModel.fileSize) : (null));


                // read (viewModel != null ? viewModel.fileSize : null) == null
                viewModelFileSizeEmpty = (viewModelFileSize) == (null);
        }
        if ((dirtyFlags & 0x400L) != 0) {

                // read viewModel != null ? viewModel.datePublished : null
                viewModelDatePublished = (((viewModel) != (null)) ? (viewModel.datePublished) : (null));


                // read (viewModel != null ? viewModel.datePublished : null) == null
                viewModelDatePublishedEmpty = (viewModelDatePublished) == (null);
        }
        if ((dirtyFlags & 0x10000000L) != 0) {

                // read viewModel != null ? viewModel.getEmailDev() : null
                viewModelEmailDev = ((viewModel) != (null)) ? (viewModel.getEmailDev()) : (null);
        }
        if ((dirtyFlags & 0x100L) != 0) {

                // read viewModel != null ? viewModel.changeLog : null
                viewModelChangeLog = (((viewModel) != (null)) ? (viewModel.changeLog) : (null));


                // read (viewModel != null ? viewModel.changeLog : null) == null
                viewModelChangeLogEmpty = (viewModelChangeLog) == (null);
        }

        // Stage two: a null model forces every Empty flag true and both getSiteDev and getEmailDev
        // values to "", whatever the reads above produced.
        if ((dirtyFlags & 0x3L) != 0) {

                // read viewModelJavaLangObjectNull
                viewModelChangeLogEmpty = (viewModelJavaLangObjectNull) ? (true) : (viewModelChangeLogEmpty);
                // read viewModelJavaLangObjectNull
                viewModelDatePublishedEmpty = (viewModelJavaLangObjectNull) ? (true) : (viewModelDatePublishedEmpty);
                // read viewModelJavaLangObjectNull
                viewModelFullDescriptionEmpty = (viewModelJavaLangObjectNull) ? (true) : (viewModelFullDescriptionEmpty);
                // read viewModelJavaLangObjectNull
                viewModelSiteDev = (viewModelJavaLangObjectNull) ? ("") : (viewModelSiteDev);
                // read viewModelJavaLangObjectNull
                viewModelSoftwareVersionEmpty = (viewModelJavaLangObjectNull) ? (true) : (viewModelSoftwareVersionEmpty);
                // read viewModelJavaLangObjectNull
                viewModelFileSizeEmpty = (viewModelJavaLangObjectNull) ? (true) : (viewModelFileSizeEmpty);
                // read viewModelJavaLangObjectNull
                viewModelFormattedRatingEmpty = (viewModelJavaLangObjectNull) ? (true) : (viewModelFormattedRatingEmpty);
                // read viewModelJavaLangObjectNull
                viewModelEmailDev = (viewModelJavaLangObjectNull) ? ("") : (viewModelEmailDev);
        // Each field now picks one of two bits. The lower bit (0x10, 0x4, 0x40000, 0x4000,
        // 0x400000, 0x40) triggers the read below, and for the four HTML fields the Html.fromHtml
        // conversion. The higher bit leaves the converted value null until stage three puts "" in
        // its place.
        if((dirtyFlags & 0x3L) != 0) {
            if(viewModelChangeLogEmpty) {
                    dirtyFlags |= 0x20L;
            }
            else {
                    dirtyFlags |= 0x10L;
            }
        }
        if((dirtyFlags & 0x3L) != 0) {
            if(viewModelDatePublishedEmpty) {
                    dirtyFlags |= 0x8L;
            }
            else {
                    dirtyFlags |= 0x4L;
            }
        }
        if((dirtyFlags & 0x3L) != 0) {
            if(viewModelFullDescriptionEmpty) {
                    dirtyFlags |= 0x80000L;
            }
            else {
                    dirtyFlags |= 0x40000L;
            }
        }
        if((dirtyFlags & 0x3L) != 0) {
            if(viewModelSoftwareVersionEmpty) {
                    dirtyFlags |= 0x8000L;
            }
            else {
                    dirtyFlags |= 0x4000L;
            }
        }
        if((dirtyFlags & 0x3L) != 0) {
            if(viewModelFileSizeEmpty) {
                    dirtyFlags |= 0x800000L;
            }
            else {
                    dirtyFlags |= 0x400000L;
            }
        }
        if((dirtyFlags & 0x3L) != 0) {
            if(viewModelFormattedRatingEmpty) {
                    dirtyFlags |= 0x80L;
            }
            else {
                    dirtyFlags |= 0x40L;
            }
        }
        }
        // On the non-empty branch formattedRating and fileSize are read again; neither of them
        // passes through Html.fromHtml.
        if ((dirtyFlags & 0x40L) != 0) {

                if (viewModel != null) {
                    // read viewModel.getFormattedRating()
                    viewModelFormattedRating = viewModel.getFormattedRating();
                }
        }
        // fromHtml turns markup such as "<b>1.2</b>" into styled text showing 1.2 in bold. It only
        // gets a non-null value, because 0x4000 is chosen only when softwareVersion was non-null.
        if ((dirtyFlags & 0x4000L) != 0) {

                // read viewModel != null ? viewModel.softwareVersion : null
                viewModelSoftwareVersion = ((viewModel) != (null)) ? (viewModel.softwareVersion) : (null);


                // read android.text.Html.fromHtml(viewModel != null ? viewModel.softwareVersion : null)
                viewModelSoftwareVersionJavaLangObjectNullViewModelSoftwareVersion = android.text.Html.fromHtml(viewModelSoftwareVersion);
        }
        java.lang.CharSequence viewModelFullDescriptionJavaLangObjectNullViewModelFullDescription = null;
        if ((dirtyFlags & 0x40000L) != 0) {



                // read viewModel != null ? viewModel.fullDescription : null
                viewModelFullDescription = ((viewModel) != (null)) ? (viewModel.fullDescription) : (null);


                // read android.text.Html.fromHtml(viewModel != null ? viewModel.fullDescription : null)
                viewModelFullDescriptionJavaLangObjectNullViewModelFullDescription = android.text.Html.fromHtml(viewModelFullDescription);
        }
        if ((dirtyFlags & 0x400000L) != 0) {

                if (viewModel != null) {
                    // read viewModel.fileSize
                    viewModelFileSize = viewModel.fileSize;
                }
        }
        java.lang.CharSequence viewModelDatePublishedJavaLangObjectNullViewModelDatePublished = null;
        if ((dirtyFlags & 0x4L) != 0) {



                // read viewModel != null ? viewModel.datePublished : null
                viewModelDatePublished = ((viewModel) != (null)) ? (viewModel.datePublished) : (null);


                // read android.text.Html.fromHtml(viewModel != null ? viewModel.datePublished : null)
                viewModelDatePublishedJavaLangObjectNullViewModelDatePublished = android.text.Html.fromHtml(viewModelDatePublished);
        }
        java.lang.CharSequence viewModelChangeLogJavaLangObjectNullViewModelChangeLog = null;
        // Example: a non-null model whose changeLog is null sets 0x100, reads null, marks the
        // field empty, and chooses 0x20 instead of 0x10. fromHtml is skipped, and
        // softwareVersionView ends up with "".
        if ((dirtyFlags & 0x10L) != 0) {



                // read viewModel != null ? viewModel.changeLog : null
                viewModelChangeLog = ((viewModel) != (null)) ? (viewModel.changeLog) : (null);


                // read android.text.Html.fromHtml(viewModel != null ? viewModel.changeLog : null)
                viewModelChangeLogJavaLangObjectNullViewModelChangeLog = android.text.Html.fromHtml(viewModelChangeLog);
        }

        // Stage three: every empty field becomes "", so each TextView receives an empty string
        // rather than a null.
        if ((dirtyFlags & 0x3L) != 0) {

                // read viewModelChangeLogEmpty ? "" : viewModelChangeLogJavaLangObjectNullViewModelChangeLog
                viewModelChangeLogJavaLangObjectNullViewModelChangeLog = (viewModelChangeLogEmpty) ? ("") : (viewModelChangeLogJavaLangObjectNullViewModelChangeLog);
                // read viewModelDatePublishedEmpty ? "" : viewModelDatePublishedJavaLangObjectNullViewModelDatePublished
                viewModelDatePublishedJavaLangObjectNullViewModelDatePublished = (viewModelDatePublishedEmpty) ? ("") : (viewModelDatePublishedJavaLangObjectNullViewModelDatePublished);
                // read viewModelFullDescriptionEmpty ? "" : viewModelFullDescriptionJavaLangObjectNullViewModelFullDescription
                viewModelFullDescriptionJavaLangObjectNullViewModelFullDescription = (viewModelFullDescriptionEmpty) ? ("") : (viewModelFullDescriptionJavaLangObjectNullViewModelFullDescription);
                // read viewModelSoftwareVersionEmpty ? "" : viewModelSoftwareVersionJavaLangObjectNullViewModelSoftwareVersion
                viewModelSoftwareVersionJavaLangObjectNullViewModelSoftwareVersion = (viewModelSoftwareVersionEmpty) ? ("") : (viewModelSoftwareVersionJavaLangObjectNullViewModelSoftwareVersion);
                // read viewModelFileSizeEmpty ? "" : viewModelFileSize
                viewModelFileSize = (viewModelFileSizeEmpty) ? ("") : (viewModelFileSize);
                // read viewModelFormattedRatingEmpty ? "" : viewModelFormattedRating
                viewModelFormattedRating = (viewModelFormattedRatingEmpty) ? ("") : (viewModelFormattedRating);
        }
        // Writes run on every model change or full refresh. Text colour goes to every TextView and
        // the switch, but not to the root layout or the two id-only views.
        if ((dirtyFlags & 0x3L) != 0) {

            this.mboundView1.setTextColor(textColor);
            this.sizeContextView.setTextColor(textColor);
            // sizeContextView shows getEmailDev() and ratingView shows getSiteDev(), with no HTML
            // conversion.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.sizeContextView, viewModelEmailDev);
            this.installsView.setTextColor(textColor);
            this.ratingView.setTextColor(textColor);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.ratingView, viewModelSiteDev);
            this.datePublishedView.setTextColor(textColor);
            this.softwareVersionView.setTextColor(textColor);
            // softwareVersionView shows the converted changeLog.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.softwareVersionView, viewModelChangeLogJavaLangObjectNullViewModelChangeLog);
            this.minEngineView.setTextColor(textColor);
            this.fileSizeView.setTextColor(textColor);
            // fileSizeView shows the converted fullDescription, and installsContextView on the
            // next line shows the converted datePublished.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.fileSizeView, viewModelFullDescriptionJavaLangObjectNullViewModelFullDescription);
            this.installsContextView.setTextColor(textColor);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.installsContextView, viewModelDatePublishedJavaLangObjectNullViewModelDatePublished);
            this.ratingContextView.setTextColor(textColor);
            this.descriptionContextView.setTextColor(textColor);
            // descriptionContextView shows the formatted rating, categoryContextView shows
            // fileSize, and contentRatingView shows the converted softwareVersion.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.descriptionContextView, viewModelFormattedRating);
            this.developerContextView.setTextColor(textColor);
            this.categoryContextView.setTextColor(textColor);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.categoryContextView, viewModelFileSize);
            this.updatedContextView.setTextColor(textColor);
            this.contentRatingView.setTextColor(textColor);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.contentRatingView, viewModelSoftwareVersionJavaLangObjectNullViewModelSoftwareVersion);
            this.permissionsView.setTextColor(textColor);
            this.toggleSwitch.setTextColor(textColor);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
