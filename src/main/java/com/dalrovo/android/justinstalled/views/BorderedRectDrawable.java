/*
 * Paints a rectangle the size of its bounds, filled with one color and outlined with another,
 * using two anti-aliased paints built once in the constructor. Alpha and color filter changes
 * reach only the fill paint, so the outline keeps its own color whatever is applied to the
 * drawable.
 */
package com.dalrovo.android.justinstalled.views;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class BorderedRectDrawable extends Drawable {

    private Paint fillPaint, strokePaint;

    int fillColor, strokeColor;

    float strokeWidth;

    public BorderedRectDrawable(int fillColor, int strokeColor, float strokeWidth) {
        this.fillColor = fillColor;
        this.strokeColor = strokeColor;
        this.strokeWidth = strokeWidth;

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(fillColor);

        // The stroke paint is copied from the fill paint so it inherits anti-aliasing, then gets
        // its own style, width and color.
        strokePaint = new Paint(fillPaint);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setColor(strokeColor);
    }

    @Override
    public void draw(Canvas canvas) {
        int h = getBounds().height();
        int w = getBounds().width();

        // The rectangle starts at 0,0 rather than at the bounds' left and top, so it is sized by
        // the bounds but placed at the canvas origin. The fill is drawn first so the outline lies
        // on top of it.
        RectF rect = new RectF(0,0,w,h);
        canvas.drawRect(rect, fillPaint);
        canvas.drawRect(rect, strokePaint);
    }

    @Override
    public void setAlpha(int alpha) {
        fillPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        fillPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // The drawable is always reported as translucent, whatever colors it was given.
        return PixelFormat.TRANSLUCENT;
    }

}
