// Stand-in for the AppIntro library (not served in a usable form): draws the page indicator of an intro.
package com.github.paolorotolo.appintro;

import android.content.Context;
import android.view.View;

public interface IndicatorController {
    View newInstance(Context context);

    void initialize(int slideCount);

    void selectPosition(int index);

    void setSelectedIndicatorColor(int color);

    void setUnselectedIndicatorColor(int color);
}
