// Stand-in for MPAndroidChart 1.x's BarChart (not served): a view that draws the bars of its data and reports taps on them, with the members this app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Legend;
import com.github.mikephil.charting.utils.XLabels;
import com.github.mikephil.charting.utils.YLabels;

import java.util.ArrayList;

/**
 * Each x value gets an equal slot across the content area; the data sets share the slot side by
 * side, less the data set's bar space. The y axis runs from 0 (or the lowest negative value) to
 * a round number above the highest value, in YLabels' label count steps. A tap inside a slot
 * selects the bar of that data set there, a tap on the selected bar or outside every bar clears
 * the selection.
 */
public class BarChart extends View {

    private BarData data;
    private OnChartValueSelectedListener selectionListener;

    private final XLabels xLabels = new XLabels();
    private final YLabels yLabels = new YLabels();
    private Legend legend;

    private boolean drawYValues = true;
    private boolean drawValueAboveBar = true;
    private boolean is3DEnabled = false;
    private boolean pinchZoom = false;
    private boolean drawBarShadow = true;
    private boolean drawGridBackground = true;
    private boolean drawHorizontalGrid = true;
    private boolean drawVerticalGrid = true;
    private boolean drawBorder = true;
    private String description = "";
    private String unit = "";
    private int maxVisibleValueCount = 100;

    private int highlightDataSet = -1;
    private int highlightXIndex = -1;

    private final RectF content = new RectF();
    private float yBottom;
    private float yTop;
    private float yStep;

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadowPaint = new Paint();
    private final Paint highlightPaint = new Paint();
    private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gridBackgroundPaint = new Paint();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BarChart(Context context) {
        this(context, null);
    }

    public BarChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        shadowPaint.setColor(Color.rgb(215, 215, 215));
        highlightPaint.setColor(Color.BLACK);
        highlightPaint.setAlpha(120);
        gridPaint.setColor(Color.GRAY);
        gridPaint.setStrokeWidth(1f);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridBackgroundPaint.setColor(Color.rgb(240, 240, 240));
        borderPaint.setColor(Color.BLACK);
        borderPaint.setStrokeWidth(dp(1));
        borderPaint.setStyle(Paint.Style.STROKE);
        labelPaint.setTextSize(dp(10));
        valuePaint.setTextSize(dp(9));
        valuePaint.setTextAlign(Paint.Align.CENTER);
        valuePaint.setColor(Color.rgb(63, 63, 63));
    }

    public void setData(BarData data) {
        this.data = data;
        if (legend == null) {
            legend = new Legend();
        }
        highlightDataSet = -1;
        highlightXIndex = -1;
        invalidate();
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        this.selectionListener = listener;
    }

    public void setDrawYValues(boolean enabled) {
        this.drawYValues = enabled;
    }

    public void setDrawValueAboveBar(boolean enabled) {
        this.drawValueAboveBar = enabled;
    }

    public void setDescription(String desc) {
        this.description = desc != null ? desc : "";
    }

    public void setMaxVisibleValueCount(int count) {
        this.maxVisibleValueCount = count;
    }

    public void set3DEnabled(boolean enabled) {
        this.is3DEnabled = enabled;
    }

    /**
     * Kept for the caller; this chart does not zoom.
     */
    public void setPinchZoom(boolean enabled) {
        this.pinchZoom = enabled;
    }

    public void setDrawBarShadow(boolean enabled) {
        this.drawBarShadow = enabled;
    }

    public void setUnit(String unit) {
        this.unit = unit != null ? unit : "";
    }

    public void setDrawGridBackground(boolean enabled) {
        this.drawGridBackground = enabled;
    }

    public void setDrawHorizontalGrid(boolean enabled) {
        this.drawHorizontalGrid = enabled;
    }

    public void setDrawVerticalGrid(boolean enabled) {
        this.drawVerticalGrid = enabled;
    }

    public void setDrawBorder(boolean enabled) {
        this.drawBorder = enabled;
    }

    /**
     * @param size text size of the values drawn at the bars, in dp
     */
    public void setValueTextSize(float size) {
        valuePaint.setTextSize(dp(size));
    }

    public XLabels getXLabels() {
        return xLabels;
    }

    public YLabels getYLabels() {
        return yLabels;
    }

    /**
     * @return the legend, or null before data is set
     */
    public Legend getLegend() {
        return legend;
    }

    /**
     * @return the bar's rectangle in this view's pixels, or null if the entry is not in the data
     */
    public RectF getBarBounds(BarEntry e) {
        int dataSetIndex = findDataSet(e);
        if (dataSetIndex < 0) {
            return null;
        }
        computeGeometry();
        return barRect(dataSetIndex, e);
    }

    /**
     * @return the point at the middle of the entry's bar top, in this view's pixels, or null if
     * the entry is not in the data
     */
    public PointF getPosition(Entry e) {
        int dataSetIndex = findDataSet(e);
        if (dataSetIndex < 0) {
            return null;
        }
        computeGeometry();
        RectF bar = barRect(dataSetIndex, e);
        return new PointF(bar.centerX(), e.getVal() >= 0 ? bar.top : bar.bottom);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (data == null) {
            return super.onTouchEvent(event);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            selectAt(event.getX(), event.getY());
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private void selectAt(float x, float y) {
        int dataSetIndex = -1;
        Entry selected = null;
        if (content.contains(x, y) && slotCount() > 0 && !data.getDataSets().isEmpty()) {
            float slotWidth = content.width() / slotCount();
            int xIndex = (int) ((x - content.left) / slotWidth);
            for (int d = 0; d < data.getDataSets().size() && selected == null; d++) {
                for (BarEntry e : data.getDataSets().get(d).getYVals()) {
                    if (e.getXIndex() == xIndex) {
                        RectF bar = barRect(d, e);
                        if (x >= bar.left && x <= bar.right) {
                            selected = e;
                            dataSetIndex = d;
                            break;
                        }
                    }
                }
            }
        }
        if (selected == null || (dataSetIndex == highlightDataSet
                && selected.getXIndex() == highlightXIndex)) {
            highlightDataSet = -1;
            highlightXIndex = -1;
            invalidate();
            if (selectionListener != null) {
                selectionListener.onNothingSelected();
            }
            return;
        }
        highlightDataSet = dataSetIndex;
        highlightXIndex = selected.getXIndex();
        invalidate();
        if (selectionListener != null) {
            selectionListener.onValueSelected(selected, dataSetIndex);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) {
            return;
        }
        computeGeometry();
        if (drawGridBackground) {
            canvas.drawRect(content, gridBackgroundPaint);
        }
        drawGrid(canvas);
        drawBars(canvas);
        drawXLabels(canvas);
        drawYLabels(canvas);
        if (drawBorder) {
            canvas.drawRect(content, borderPaint);
        }
        drawLegendAndDescription(canvas);
    }

    private void drawGrid(Canvas canvas) {
        if (drawHorizontalGrid) {
            for (float v = yBottom; v <= yTop + yStep / 2; v += yStep) {
                float y = valueToY(v);
                canvas.drawLine(content.left, y, content.right, y, gridPaint);
            }
        }
        if (drawVerticalGrid && slotCount() > 0) {
            float slotWidth = content.width() / slotCount();
            for (int i = 0; i <= slotCount(); i++) {
                float x = content.left + i * slotWidth;
                canvas.drawLine(x, content.top, x, content.bottom, gridPaint);
            }
        }
    }

    private void drawBars(Canvas canvas) {
        ArrayList<BarDataSet> dataSets = data.getDataSets();
        int valueCount = 0;
        for (BarDataSet set : dataSets) {
            valueCount += set.getYVals().size();
        }
        boolean drawValues = drawYValues && valueCount < maxVisibleValueCount;
        Paint.FontMetrics metrics = valuePaint.getFontMetrics();
        float valueOffset = dp(4);

        for (int d = 0; d < dataSets.size(); d++) {
            BarDataSet set = dataSets.get(d);
            barPaint.setColor(set.getColor());
            for (BarEntry e : set.getYVals()) {
                RectF bar = barRect(d, e);
                if (drawBarShadow) {
                    canvas.drawRect(bar.left, content.top, bar.right, content.bottom, shadowPaint);
                }
                canvas.drawRect(bar, barPaint);
                if (is3DEnabled) {
                    draw3DSide(canvas, bar, set.getColor());
                }
                if (d == highlightDataSet && e.getXIndex() == highlightXIndex) {
                    canvas.drawRect(bar, highlightPaint);
                }
                if (drawValues) {
                    String text = formatValue(e.getVal()) + unit;
                    float y;
                    if (drawValueAboveBar) {
                        y = bar.top - valueOffset - metrics.descent;
                    } else {
                        y = bar.top + valueOffset - metrics.ascent;
                    }
                    canvas.drawText(text, bar.centerX(), y, valuePaint);
                }
            }
        }
    }

    /**
     * A darker strip down the bar's right side gives it some depth.
     */
    private void draw3DSide(Canvas canvas, RectF bar, int color) {
        float depth = bar.width() * 0.15f;
        barPaint.setColor(Color.rgb(Color.red(color) * 7 / 10, Color.green(color) * 7 / 10,
                Color.blue(color) * 7 / 10));
        canvas.drawRect(bar.right - depth, bar.top, bar.right, bar.bottom, barPaint);
        barPaint.setColor(color);
    }

    private void drawXLabels(Canvas canvas) {
        int count = slotCount();
        if (count == 0) {
            return;
        }
        labelPaint.setColor(xLabels.getTextColor());
        labelPaint.setTextAlign(xLabels.isCenterXLabelsEnabled() ? Paint.Align.CENTER : Paint.Align.LEFT);
        Paint.FontMetrics metrics = labelPaint.getFontMetrics();
        float gap = dp(4);
        float y = xLabels.getPosition() == XLabels.XLabelPosition.BOTTOM
                ? content.bottom + gap - metrics.ascent
                : content.top - gap - metrics.descent;
        float slotWidth = content.width() / count;
        ArrayList<String> xVals = data.getXVals();
        for (int i = 0; i < xVals.size(); i++) {
            float x = content.left + i * slotWidth;
            if (xLabels.isCenterXLabelsEnabled()) {
                x += slotWidth / 2;
            }
            canvas.drawText(xVals.get(i), x, y, labelPaint);
        }
    }

    private void drawYLabels(Canvas canvas) {
        YLabels.YLabelPosition position = yLabels.getPosition();
        labelPaint.setColor(yLabels.getTextColor());
        Paint.FontMetrics metrics = labelPaint.getFontMetrics();
        float gap = dp(4);
        for (float v = yBottom; v <= yTop + yStep / 2; v += yStep) {
            String text = formatValue(v);
            float y = valueToY(v) - (metrics.ascent + metrics.descent) / 2;
            if (position != YLabels.YLabelPosition.RIGHT) {
                labelPaint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(text, content.left - gap, y, labelPaint);
            }
            if (position != YLabels.YLabelPosition.LEFT) {
                labelPaint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(text, content.right + gap, y, labelPaint);
            }
        }
    }

    private void drawLegendAndDescription(Canvas canvas) {
        Paint.FontMetrics metrics = labelPaint.getFontMetrics();
        float rowBottom = getHeight() - getPaddingBottom() - dp(4);
        float textY = rowBottom - metrics.descent;
        if (legend != null) {
            float formSize = dp(legend.getFormSize());
            float entrySpace = dp(legend.getXEntrySpace());
            float formToText = dp(4);
            ArrayList<BarDataSet> dataSets = data.getDataSets();
            float width = 0;
            for (BarDataSet set : dataSets) {
                width += formSize + formToText + labelPaint.measureText(labelOf(set)) + entrySpace;
            }
            float x = legend.getPosition() == Legend.LegendPosition.BELOW_CHART_RIGHT
                    ? content.right - width : content.left;
            labelPaint.setColor(legend.getTextColor());
            labelPaint.setTextAlign(Paint.Align.LEFT);
            float formTop = textY + (metrics.ascent + metrics.descent) / 2 - formSize / 2;
            for (BarDataSet set : dataSets) {
                barPaint.setColor(set.getColor());
                canvas.drawRect(x, formTop, x + formSize, formTop + formSize, barPaint);
                x += formSize + formToText;
                canvas.drawText(labelOf(set), x, textY, labelPaint);
                x += labelPaint.measureText(labelOf(set)) + entrySpace;
            }
        }
        if (description.length() > 0) {
            labelPaint.setColor(xLabels.getTextColor());
            labelPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description, content.right, textY, labelPaint);
        }
    }

    private static String labelOf(BarDataSet set) {
        return set.getLabel() != null ? set.getLabel() : "";
    }

    /**
     * Works out the y range and the content rectangle from the data, the labels and the view size.
     */
    private void computeGeometry() {
        float min = 0f;
        float max = 0f;
        if (data != null) {
            for (BarDataSet set : data.getDataSets()) {
                for (BarEntry e : set.getYVals()) {
                    min = Math.min(min, e.getVal());
                    max = Math.max(max, e.getVal());
                }
            }
        }
        if (max == min) {
            max = min + 1f;
        }
        yStep = niceStep((max - min) / yLabels.getLabelCount());
        yBottom = (float) (Math.floor(min / yStep) * yStep);
        yTop = (float) (Math.ceil(max / yStep) * yStep);

        Paint.FontMetrics labelMetrics = labelPaint.getFontMetrics();
        float labelHeight = labelMetrics.descent - labelMetrics.ascent;
        Paint.FontMetrics valueMetrics = valuePaint.getFontMetrics();
        float gap = dp(4);
        float labelWidth = Math.max(labelPaint.measureText(formatValue(yTop)),
                labelPaint.measureText(formatValue(yBottom)));

        YLabels.YLabelPosition yPosition = yLabels.getPosition();
        float left = getPaddingLeft() + gap
                + (yPosition != YLabels.YLabelPosition.RIGHT ? labelWidth + gap : 0);
        float right = getWidth() - getPaddingRight() - gap
                - (yPosition != YLabels.YLabelPosition.LEFT ? labelWidth + gap : 0);
        float top = getPaddingTop() + gap;
        float bottom = getHeight() - getPaddingBottom() - gap;
        // The legend and the description share one row at the bottom.
        if (legend != null || description.length() > 0) {
            bottom -= Math.max(labelHeight, legend != null ? dp(legend.getFormSize()) : 0) + gap;
        }
        if (xLabels.getPosition() == XLabels.XLabelPosition.BOTTOM) {
            bottom -= labelHeight + gap;
        } else {
            top += labelHeight + gap;
        }
        if (drawYValues && drawValueAboveBar) {
            top += valueMetrics.descent - valueMetrics.ascent + gap;
        }
        content.set(left, top, Math.max(left, right), Math.max(top, bottom));
    }

    private RectF barRect(int dataSetIndex, Entry e) {
        int setCount = Math.max(1, data.getDataSets().size());
        BarDataSet set = data.getDataSets().get(dataSetIndex);
        float slotWidth = slotCount() > 0 ? content.width() / slotCount() : content.width();
        float space = slotWidth * set.getBarSpace();
        float barWidth = (slotWidth - space) / setCount;
        float left = content.left + e.getXIndex() * slotWidth + space / 2 + dataSetIndex * barWidth;
        float zero = valueToY(0f);
        float y = valueToY(e.getVal());
        return new RectF(left, Math.min(zero, y), left + barWidth, Math.max(zero, y));
    }

    private int slotCount() {
        int count = data.getXVals().size();
        for (BarDataSet set : data.getDataSets()) {
            for (BarEntry e : set.getYVals()) {
                count = Math.max(count, e.getXIndex() + 1);
            }
        }
        return count;
    }

    private int findDataSet(Entry e) {
        if (data == null || e == null) {
            return -1;
        }
        ArrayList<BarDataSet> dataSets = data.getDataSets();
        for (int d = 0; d < dataSets.size(); d++) {
            if (dataSets.get(d).getYVals().contains(e)) {
                return d;
            }
        }
        return -1;
    }

    private float valueToY(float value) {
        return content.bottom - (value - yBottom) / (yTop - yBottom) * content.height();
    }

    /**
     * Rounds a raw step up to 1, 2 or 5 times a power of ten.
     */
    private static float niceStep(float raw) {
        if (raw <= 0f) {
            return 1f;
        }
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double residual = raw / magnitude;
        double step;
        if (residual <= 1) {
            step = magnitude;
        } else if (residual <= 2) {
            step = 2 * magnitude;
        } else if (residual <= 5) {
            step = 5 * magnitude;
        } else {
            step = 10 * magnitude;
        }
        return (float) step;
    }

    private static String formatValue(float value) {
        if (value == Math.rint(value)) {
            return String.valueOf((long) value);
        }
        return String.format(java.util.Locale.getDefault(), "%.1f", value);
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }
}
