/*
 * Fills a preferences screen from a list of Header objects into the vertical LinearLayout of a
 * ContainerProvider. In normal mode each header becomes its own fragment, stacked in list order in
 * one transaction. In automatic mode a single fragment is created for the first header's position,
 * with its toolbar hidden. A fragmentClassName, when set, replaces the header's own fragment
 * class.
 */
package com.sa90.onepreference.helper;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.util.Log;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.sa90.onepreference.model.Header;

import fragments.DefaultPageFragment;
import fragments.HeaderPageFragment;
import prefs.ContainerProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PreferenceScreenSetup {

    private AppCompatActivity activity;
    private ContainerProvider container;
    private boolean automatic;
    private String fragmentClassName;

    public PreferenceScreenSetup(ContainerProvider container, AppCompatActivity activity, String fragmentClassName, boolean automatic) {
        this.container = container;
        this.activity = activity;
        this.automatic = automatic;
        this.fragmentClassName = fragmentClassName;
    }


    /**
     * Takes a raw list whose elements must be Header, otherwise the loop's cast fails. Each header
     * becomes a PreferenceFragmentItem keeping position, summary and arguments, with
     * header.fragment as title.
     */
    private List toPreferenceItems(List list) {
        List items = new ArrayList(list.size());
        for (Header h : (List<Header>)list) {
            PreferenceFragmentItem item = new PreferenceFragmentItem(fragmentClassName!=null?fragmentClassName:h.fragment, h.fragment, h.position, h.summary, h.fragmentArguments);
            items.add(item);
        }
        return items;
    }

    /**
     * Add fragments to the liner layout container
     * @param list
     */
    private void addFragments(LinearLayout layout, final List list) {
        if (layout.getOrientation()!=LinearLayout.VERTICAL) {
            throw new IllegalArgumentException("The LinearLayout container should have a vertical orientation");
        }

        layout.removeAllViews();
        FragmentTransaction fragmentTransaction = activity.getFragmentManager().beginTransaction();
        for (Iterator<PreferenceFragmentItem> it = list.iterator(); it.hasNext(); ) {
            PreferenceFragmentItem next = it.next();
            // Each fragment is tagged with its header title and added to the layout in list order;
            // all adds are committed together.
            fragmentTransaction.add(layout.getId(), next.instantiateFragment(activity, automatic), next.getTitle());
        }
        fragmentTransaction.commit();
    }

    /**
     * Populate screen
     * @param list
     */
    public void setupScreen(final List list) {
        if (automatic) {
            setupScreenAutomatic(list);
        } else {
            addFragments(container.getContainer(), toPreferenceItems(list));
        }
    }

    /**
     * If automatic mode is set, use the first header's position to create and set the default
     * fragment
     * @param list
     */
    public void setupScreenAutomatic(final List list) {
        // The list must not be empty, since get(0) throws otherwise; only the first header's
        // position is used.
        Header header = (Header) list.get(0);
        int position = header.position;

        LinearLayout container = this.container.getContainer();
        if (container.getOrientation()!=LinearLayout.VERTICAL) {
            throw new IllegalArgumentException("The LinearLayout container should have a vertical orientation");
        }

        container.removeAllViews();
        FragmentTransaction fragmentTransaction = activity.getFragmentManager().beginTransaction();

        Fragment f = new DefaultPageFragment();

        if (fragmentClassName!=null) {
            try {
                 // Reflection needs a public no-argument constructor; if the class cannot be
                 // loaded or instantiated, the error is logged and the default page fragment
                 // stays.
                 f = (Fragment) Class.forName(fragmentClassName).newInstance();
                 if (! (f instanceof HeaderPageFragment)) {
                     throw new IllegalStateException("Fragment class must extends BaseOnePreferenceFragment");
                 }

            } catch (Exception e) {
                 Log.e(getClass().getSimpleName(),"Error in setupScreenAutomatic", e);
            }
        }

        // Only HeaderPageFragment instances receive the position, the hidden toolbar and the
        // automatic flag.
        if (f instanceof HeaderPageFragment) {
            ((HeaderPageFragment)f).setPosition(position);
            ((HeaderPageFragment)f).setToolbarVisible(false);
            ((HeaderPageFragment)f).setAutomatic(true);
        }
        // Added without a tag, unlike the per-header fragments in normal mode.
        fragmentTransaction.add(container.getId(), f, null);
        fragmentTransaction.commit();
    }
}
