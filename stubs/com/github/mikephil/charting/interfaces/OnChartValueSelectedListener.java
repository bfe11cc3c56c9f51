// Stand-in for MPAndroidChart 1.x (not served): told when a value of a chart is tapped or the selection is cleared.
package com.github.mikephil.charting.interfaces;

import com.github.mikephil.charting.data.Entry;

public interface OnChartValueSelectedListener {
    void onValueSelected(Entry e, int dataSetIndex);

    void onNothingSelected();
}
