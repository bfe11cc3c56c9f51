// Stand-in for MPAndroidChart 1.x (not served): the legend of a chart, one coloured square and label per data set, with the members this app calls.
package com.github.mikephil.charting.utils;

import android.graphics.Color;

public class Legend {

    public enum LegendPosition {
        BELOW_CHART_LEFT, BELOW_CHART_RIGHT
    }

    private int textColor = Color.BLACK;
    private LegendPosition position = LegendPosition.BELOW_CHART_LEFT;
    /** In dp, like the other sizes here. */
    private float formSize = 8f;
    private float xEntrySpace = 6f;

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setPosition(LegendPosition position) {
        this.position = position;
    }

    public LegendPosition getPosition() {
        return position;
    }

    /**
     * @param size the side of each coloured square, in dp
     */
    public void setFormSize(float size) {
        this.formSize = size;
    }

    public float getFormSize() {
        return formSize;
    }

    /**
     * @param space the gap between two legend entries, in dp
     */
    public void setXEntrySpace(float space) {
        this.xEntrySpace = space;
    }

    public float getXEntrySpace() {
        return xEntrySpace;
    }
}
