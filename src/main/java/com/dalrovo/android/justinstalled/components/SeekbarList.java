/*
 * Builds a slider with text labels under it by inflating a layout that holds a seek bar and a
 * RelativeLayout of labels. Two parallel arrays drive it: intervals holds each position's label
 * text, and values holds the integer that position stands for, which is what listeners receive and
 * what setProgress takes. In single-label mode one centred label is rewritten on every progress
 * change and, when enabled, resized in proportion to its value. Otherwise one label per interval
 * is chained left to right and padded in onLayout so each sits under its step. initView has to run
 * after the attributes are read because it uses those settings.
 */
package com.dalrovo.android.justinstalled.components;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.utils.ViewIds;
import com.dalrovo.android.justinstalled.utils.AppDbUtils;

import java.util.Arrays;
import java.util.List;

import logging.LogTags;

import app.picker.StyleableIds;

/**
 * SeekBar with intervals below it.
 */
public class SeekbarList extends LinearLayout
{
    /**
     * Found lazily by getRelativeLayout; onLayout reads this field directly and relies on initView
     * having already filled it.
     */
    private RelativeLayout relativeLayout = null;
    private AppCompatSeekBar seekbar = null;
    /**
     * Label text for each seek position; its size sets the seek bar maximum, so three entries give
     * positions 0 to 2.
     */
    private List intervals = Arrays.asList("one", "two", "three");
    /**
     * Integer strings paired by index with intervals; the entry at each reached position is
     * parsed, so there must be at least as many entries as intervals and each must be an integer.
     */
    private String[] values = {"1","2","3"};
    /**
     * Optional text shown in single-label mode at position 0, and lastLabel at the last position,
     * in place of the interval text.
     */
    private String firstLabel = null;
    private String lastLabel = null;

    private int seekColor;
    private int textColor;
    private boolean singleLabelMode = true;
    private boolean scaleLabelText = true;
    /**
     * Last specs passed to onMeasure, kept so onLayout can re-measure the label container with
     * them.
     */
    private int widthMeasureSpec = 0;
    private int heightMeasureSpec = 0;
    /**
     * The only child of the label container in single-label mode; it stays null otherwise, which
     * makes updateLabelText do nothing.
     */
    private TextView currentLabel;
    /**
     * -1 means not yet captured; showCurrentLabel stores the first label's size only once, so
     * rescaling always starts from the original size instead of compounding.
     */
    private float baseTextSize = -1f;
    private SeekBar.OnSeekBarChangeListener seekBarListener;

    public SeekbarList(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Attributes are read by index into StyleableIds.seekbarListAttrs; indexes 0 and 8 hold
        // string-array resource ids, and 0 means the attribute was absent, which keeps the
        // defaults.
        TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.seekbarListAttrs);
        final int intervalsstringArrayResId = a.getResourceId(0, 0);
        final int valuesstringArrayResId = a.getResourceId(8, 0);
        singleLabelMode = a.getBoolean(6, true);
        // Scaling only applies when the XML supplies values; the built-in defaults are not sizes.
        scaleLabelText = valuesstringArrayResId != 0 && a.getBoolean(5, true);
        firstLabel = a.getString(3);
        lastLabel = a.getString(1);
        a.recycle();

        if (intervalsstringArrayResId != 0) {
            intervals = Arrays.asList(getResources().getStringArray(intervalsstringArrayResId));
        }
        if (valuesstringArrayResId != 0) {
            values = getResources().getStringArray(valuesstringArrayResId);
        }

        // Runs last because inflation and setIntervals read singleLabelMode, intervals and values,
        // which are set above.
        initView(context);
    }

    private void setFirstLabelPadding(int padding) {
        TextView firstLabel = (TextView) getRelativeLayout().getChildAt(0);
        firstLabel.setPadding(padding, 0, 0, 0);
    }

    /**
     * Worked example: a 600 px seek bar, a 40 px thumb, a 50 px first label and max 2 give an
     * available width of 510 and eachInterval 255, and the first label gets 20 px of left padding.
     * It needs a laid-out seek bar, so it runs from onLayout, and the max must be non-zero.
     */
    private void alignLabels() {
        int seekWidth = getSeekbar().getWidth();
        int thumbWidth = getSeekbarThumbWidth();
        int halfThumb = thumbWidth / 2;
        int firstChildWidth = getRelativeLayout().getChildAt(0).getWidth();

        int availableWidth = seekWidth - firstChildWidth - thumbWidth;
        int eachInterval = availableWidth / getSeekbar().getMax();
        setFirstLabelPadding(halfThumb);
        padMiddleLabels(eachInterval);
        padLastLabel(halfThumb, eachInterval);
    }

    private void padMiddleLabels(int eachInterval) {
        int prevWidth = 0;
        for (int i = 1; i < getRelativeLayout().getChildCount() - 1; i++) {
            TextView label = (TextView) getRelativeLayout().getChildAt(i);
            int labelWidth = label.getWidth();
            // Labels are chained RIGHT_OF each other, so left padding is the gap after the
            // previous label; half of this label and half of the previous one are taken off to
            // centre it on its step. With eachInterval 255, a 40 px label right after the first
            // gets 235.
            label.setPadding(Math.round(eachInterval - (labelWidth / 2) - (prevWidth / 2)), 0, 0, 0);
            prevWidth = labelWidth;
        }
    }

    private void padLastLabel(int thumbMiddle, int eachInterval) {
        TextView lastLabel = (TextView) getRelativeLayout().getChildAt(getRelativeLayout().getChildCount() - 1);
        int lastLabelWidth = lastLabel.getWidth();
        // Takes off the full label width and half the thumb: with eachInterval 255, width 50 and a
        // half thumb of 20, the padding is 185.
        lastLabel.setPadding(Math.round(eachInterval - lastLabelWidth - thumbMiddle), 0, 0, 0);
    }

    private RelativeLayout getRelativeLayout() {
        if (relativeLayout == null) {
            relativeLayout = (RelativeLayout) findViewById(R.id.intervals);
        }
        return relativeLayout;
    }

    private int getSeekbarThumbWidth() {
        // Read from the dimension resource, not measured from the thumb drawable.
        return getResources().getDimensionPixelOffset(R.dimen.seekbar_thumb_width);
    }

    private void setLabelLayout(TextView label, int precedingId) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Id 0 marks the first label, which gets no rule and so sits at the container's left;
        // later ids must be positive to get the RIGHT_OF rule.
        if (precedingId > 0) {
            layoutParams.addRule(RelativeLayout.RIGHT_OF, precedingId);
        }
        label.setLayoutParams(layoutParams);
    }

    private TextView createLabel(String text) {
        // Inflated without a root, so layout params are set afterwards by setLabelLayout or
        // showCurrentLabel.
        View layout = LayoutInflater.from(getContext()).inflate(R.layout.seekbar_with_intervals_labels, null);
        TextView label = (TextView) layout.findViewById(R.id.textViewInterval);
        // Each label needs its own id because the next label's RIGHT_OF rule refers to it.
        label.setId(ViewIds.newViewId());
        label.setText(text);
        label.setTextColor(textColor);
        return label;
    }

    private void addLabels(List labels) {
        // Skips when labels already exist, so a second call adds no duplicates.
        if (getRelativeLayout().getChildCount() == 0) {
            int precedingId = 0;
            for (Object o : labels) {
                TextView label = createLabel((String) o);
                setLabelLayout(label, precedingId);
                precedingId = label.getId();
                getRelativeLayout().addView(label);
            }
        }
    }

    private void initView(Context context) {
        LayoutInflater.from(getContext()).inflate(R.layout.seekbar_with_intervals, this);

        setIntervals(intervals);

        getSeekbar().setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                updateLabelText();

                if (seekBarListener!=null) {
                    // Listeners get the parsed value at this position, not the position itself;
                    // with the default values, position 1 reports 2.
                    seekBarListener.onProgressChanged(seekBar, Integer.parseInt(values[i]), b);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (seekBarListener!=null) {
                    seekBarListener.onStartTrackingTouch(seekBar);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (seekBarListener!=null) {
                    seekBarListener.onStopTrackingTouch(seekBar);
                }
            }
        });
    }

    private void showCurrentLabel() {
        // Uses the text at the current position, which is 0 when called from initView because the
        // maximum is set afterwards.
        currentLabel = createLabel((String) intervals.get(getSeekbar().getProgress()));
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        currentLabel.setLayoutParams(layoutParams);

        if (baseTextSize == -1f) baseTextSize = AppDbUtils.pxToSp(getContext(), currentLabel.getTextSize());

        // Clears the container so this label is its only child.
        getRelativeLayout().removeAllViews();
        getRelativeLayout().addView(currentLabel);

        currentLabel.requestLayout();
        getRelativeLayout().requestLayout();
    }

    private void updateLabelText() {
        if (currentLabel != null) {
            int pos = getSeekbar().getProgress();
            // The last position is checked first, so with a single value lastLabel wins over
            // firstLabel at position 0.
            if (pos == (values.length - 1) && lastLabel != null) {
                currentLabel.setText(lastLabel);
            }
            else if (pos == 0 && firstLabel != null) {
                currentLabel.setText(firstLabel);
            }
            else {
                currentLabel.setText((CharSequence) intervals.get(pos));
            }

            try {
                int valueAsInt = Integer.parseInt(values[pos]);
                // Treats the value as a percentage of baseTextSize: a base of 16 and a value of
                // 150 give 24.
                if (scaleLabelText) currentLabel.setTextSize(baseTextSize * valueAsInt / 100);
            } catch (NumberFormatException e) {
                Log.e(LogTags.TAG, "Error in updateSingleIntervalValue", e);
            }
        }
    }

    private void setIntervals(List<String> labels) {
        if (getRelativeLayout() != null && labels != null) {
            if (singleLabelMode) {
                showCurrentLabel();
            }
            else {
                addLabels(labels);
            }
        }

        if (getSeekbar() != null && labels != null) {
            // Positions run from 0 to size-1, one per label.
            getSeekbar().setMax(labels.size() - 1);
        }
    }

    public int getProgress() {
        return getSeekbar().getProgress();
    }

    public AppCompatSeekBar getSeekbar() {
        if (seekbar == null) {
            seekbar = (AppCompatSeekBar) findViewById(R.id.seekbar);
        }
        return seekbar;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (changed) {
            if (!singleLabelMode) alignLabels();

            // Re-measures and re-lays the container at its current bounds so padding set by
            // alignLabels takes effect in this same pass; this only happens when the bounds
            // changed.
            relativeLayout.measure(widthMeasureSpec, heightMeasureSpec);

            relativeLayout.layout(relativeLayout.getLeft(), relativeLayout.getTop(), relativeLayout.getRight(), relativeLayout.getBottom());
        }
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        this.widthMeasureSpec = widthMeasureSpec;
        this.heightMeasureSpec = heightMeasureSpec;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setProgress(int intervalCount) {
        for (int i=0;i<values.length;i++) {
            // Matches by value, not position: with the default values, setProgress(3) selects
            // position 2, and a value not in the array leaves progress unchanged.
            if (Integer.parseInt(values[i]) == intervalCount) {
                getSeekbar().setProgress(i);
                updateLabelText();
                break;
            }
        }
    }

    public void setSeekColor(int seekColor) {
        this.seekColor = seekColor;
        if (getSeekbar() != null) {
            Drawable progressDrawable = getSeekbar().getProgressDrawable();
            // SRC_IN keeps each drawable's shape and alpha but paints it in seekColor.
            progressDrawable.setColorFilter(seekColor, PorterDuff.Mode.SRC_IN);
            getSeekbar().getThumb().setColorFilter(seekColor, PorterDuff.Mode.SRC_IN);
        }
        else if (getSeekbar() != null) {
            getSeekbar().setProgressTintList(ColorStateList.valueOf(seekColor));
            getSeekbar().setThumbTintList(ColorStateList.valueOf(seekColor));
        }
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        // Recolours the labels already shown; labels made later take textColor in createLabel.
        if (getRelativeLayout() != null) {
            for (int i = 0; i < getRelativeLayout().getChildCount(); i++)
                ((TextView) getRelativeLayout().getChildAt(i)).setTextColor(this.textColor);
        }
    }

    public void setBaseTextSize(float baseTextSize) {
        // Replaces the captured size, so later scaling in updateLabelText starts from this value.
        this.baseTextSize = baseTextSize;
    }

    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener seekBarListener) {
        // Only one listener is kept; a new one replaces the old.
        this.seekBarListener = seekBarListener;
    }
}
