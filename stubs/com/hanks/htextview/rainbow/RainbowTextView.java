// Stand-in for the HTextView library's RainbowTextView (not served): a TextView whose text is painted with a gradient of given colours, with the members this app calls.
package com.hanks.htextview.rainbow;

import android.content.Context;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The colours run from the left to the right edge of the view; with none set it paints like a
 * plain TextView.
 */
public class RainbowTextView extends TextView {

    private int[] colors;

    public RainbowTextView(Context context) {
        super(context);
    }

    public RainbowTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RainbowTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setColors(int... colors) {
        this.colors = colors;
        applyGradient();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        applyGradient();
    }

    private void applyGradient() {
        // A gradient needs at least two colours and some width to run across.
        if (colors == null || colors.length < 2 || getWidth() == 0) {
            getPaint().setShader(null);
            return;
        }
        getPaint().setShader(new LinearGradient(0, 0, getWidth(), 0, colors, null,
                Shader.TileMode.CLAMP));
    }
}
