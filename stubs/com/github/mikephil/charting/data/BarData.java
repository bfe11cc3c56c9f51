// Stand-in for MPAndroidChart 1.x (not served): the x labels and the bar data sets of a bar chart.
package com.github.mikephil.charting.data;

import java.util.ArrayList;

public class BarData {

    private final ArrayList<String> xVals;
    private final ArrayList<BarDataSet> dataSets;

    public BarData(ArrayList<String> xVals, ArrayList<BarDataSet> dataSets) {
        this.xVals = xVals != null ? xVals : new ArrayList<String>();
        this.dataSets = dataSets != null ? dataSets : new ArrayList<BarDataSet>();
    }

    public ArrayList<String> getXVals() {
        return xVals;
    }

    public ArrayList<BarDataSet> getDataSets() {
        return dataSets;
    }
}
