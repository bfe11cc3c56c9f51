// Stand-in for MPAndroidChart 1.x (not served): the look of a chart's y-axis labels, with the members this app calls.
package com.github.mikephil.charting.utils;

import android.graphics.Color;

public class YLabels {

    public enum YLabelPosition {
        LEFT, RIGHT, BOTH_SIDED
    }

    private int textColor = Color.BLACK;
    private YLabelPosition position = YLabelPosition.LEFT;
    private int labelCount = 6;

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setPosition(YLabelPosition position) {
        this.position = position;
    }

    public YLabelPosition getPosition() {
        return position;
    }

    /**
     * @param count how many steps the y axis is divided into, at least 1
     */
    public void setLabelCount(int count) {
        this.labelCount = Math.max(1, count);
    }

    public int getLabelCount() {
        return labelCount;
    }
}
