// Stand-in for MPAndroidChart 1.x (not served): the look of a chart's x-axis labels, with the members this app calls.
package com.github.mikephil.charting.utils;

import android.graphics.Color;

public class XLabels {

    public enum XLabelPosition {
        TOP, BOTTOM
    }

    private int textColor = Color.BLACK;
    private XLabelPosition position = XLabelPosition.TOP;
    private boolean centerXLabelText = false;

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setPosition(XLabelPosition position) {
        this.position = position;
    }

    public XLabelPosition getPosition() {
        return position;
    }

    /**
     * @param enabled true to centre each label under its bar, false to start it at the bar's slot
     */
    public void setCenterXLabelText(boolean enabled) {
        this.centerXLabelText = enabled;
    }

    public boolean isCenterXLabelsEnabled() {
        return centerXLabelText;
    }
}
