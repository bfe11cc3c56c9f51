/*
 * Gives callers a LinearLayout container through a single getter.
 */
package prefs;

import android.widget.LinearLayout;

public interface ContainerProvider {
    LinearLayout getContainer();
}
