/*
 * Shows the page of a chosen Header in the frame of a ListSettingsView, replacing whatever
 * fragment the frame held.
 */
package com.sa90.onepreference.helper;

import android.app.FragmentTransaction;

import androidx.appcompat.app.AppCompatActivity;

import com.sa90.onepreference.model.Header;

import prefs.ListSettingsView;

public class HeaderReplacer {
    private ListSettingsView container;
    private AppCompatActivity activity;
    private boolean automatic;
    private String fragmentClassName;

    public HeaderReplacer(ListSettingsView container, AppCompatActivity activity, String fragmentClassName, boolean automatic) {
        this.container = container;
        this.activity = activity;
        this.fragmentClassName = fragmentClassName;
        this.automatic = automatic;
    }

    public void replaceFragment(Header header) {
        // A configured fragment class name overrides header.fragment for every header.
        // header.fragment still serves as the title and fragment tag, and the item falls back to
        // DefaultPageFragment when both names are null.
        PreferenceFragmentItem item = new PreferenceFragmentItem(fragmentClassName!=null?fragmentClassName:header.fragment,header.fragment, header.position, header.summary, header.fragmentArguments);
        FragmentTransaction fragmentTransaction = activity.getFragmentManager().beginTransaction();
        fragmentTransaction.replace(container.getFrameLayout().getId(), item.instantiateFragment(activity, automatic), item.getTitle());
        fragmentTransaction.commit();
    }

}
