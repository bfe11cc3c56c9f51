// Stand-in for MPAndroidChart 1.x (not served): a labelled series of bars with one colour, with the members this app calls.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.ArrayList;

public class BarDataSet {

    private final ArrayList<BarEntry> yVals;
    private final String label;
    private int color = Color.rgb(140, 234, 255);
    /** The share of each bar's slot left empty, 0 to 1. */
    private float barSpace = 0.15f;

    public BarDataSet(ArrayList<BarEntry> yVals, String label) {
        this.yVals = yVals != null ? yVals : new ArrayList<BarEntry>();
        this.label = label;
    }

    /**
     * @param percent the share of each bar's slot left empty, in percent (0 to 100)
     */
    public void setBarSpacePercent(float percent) {
        barSpace = Math.max(0f, Math.min(percent, 100f)) / 100f;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public ArrayList<BarEntry> getYVals() {
        return yVals;
    }

    public String getLabel() {
        return label;
    }

    public int getColor() {
        return color;
    }

    public float getBarSpace() {
        return barSpace;
    }
}
