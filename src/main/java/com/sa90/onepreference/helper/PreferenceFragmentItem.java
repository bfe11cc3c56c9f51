package com.sa90.onepreference.helper;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import fragments.DefaultPageFragment;
import fragments.HeaderPageFragment;

/**
 * Parcelable class containing information for PreferenceFragment instances creation.
 */
class PreferenceFragmentItem implements Parcelable {
    private String fragmentClassName;
    private int position;
    private String title;
    private String summary;
    private Bundle arguments;

    /**
     * Constructor of the Parcelable
     * @param fragmentClassName class of the fragment to create, the default page fragment if null
     * @param title title of the section, also used as fragment tag
     * @param position position of the section
     * @param summary summary of the section
     * @param arguments arguments to pass to the newly created fragment
     */
    PreferenceFragmentItem(String fragmentClassName, String title, int position, String summary, Bundle arguments) {
        // A null class name falls back to DefaultPageFragment, so instantiateFragment always has a
        // class to create.
        if (fragmentClassName==null) {
            this.fragmentClassName = DefaultPageFragment.class.getName();
        } else {
            this.fragmentClassName = fragmentClassName;
        }
        this.title = title;
        this.position = position;
        this.summary = summary;
        this.arguments = arguments;
    }

    /**
     * Instantiate new fragment
     * @param context activity used to instantiate the fragment
     * @return a new fragment instance
     */
    Fragment instantiateFragment(Activity context, boolean automatic) {

        // Position, summary and the automatic flag are applied only to HeaderPageFragment
        // subclasses. Other fragments get only the arguments bundle.
        Fragment f = Fragment.instantiate(context, fragmentClassName, arguments);
        if (f instanceof HeaderPageFragment) {
            ((HeaderPageFragment) f).setPosition(position);
            ((HeaderPageFragment) f).setSummary(summary);
            ((HeaderPageFragment) f).setAutomatic(automatic);
        }
        return f;
    }

    String getTitle() {
        return title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor below. Change both
        // together.
        dest.writeString(this.fragmentClassName);
        dest.writeInt(this.position);
        dest.writeString(this.title);
        dest.writeString(this.summary);
        dest.writeBundle(this.arguments);
    }

    /**
     * Reads fields in the order writeToParcel writes them. It uses the stored class name as is,
     * without the DefaultPageFragment fallback.
     */
    protected PreferenceFragmentItem(Parcel in) {
        this.fragmentClassName = in.readString();
        this.position = in.readInt();
        this.title = in.readString();
        this.summary = in.readString();
        this.arguments = in.readBundle();
    }

    public static final Creator<PreferenceFragmentItem> CREATOR = new Creator<PreferenceFragmentItem>() {
        @Override
        public PreferenceFragmentItem createFromParcel(Parcel source) {
            return new PreferenceFragmentItem(source);
        }

        @Override
        public PreferenceFragmentItem[] newArray(int size) {
            return new PreferenceFragmentItem[size];
        }
    };
}
