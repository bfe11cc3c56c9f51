package edge;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Background of an edge handle: a bar in the handle colour whose corners are rounded only on the
 * side that faces the screen, so the flat side stays flush with the edge it is docked to.
 */
public class EdgeParams extends Drawable {

    /**
     * The side the handle faces. A handle docked on the right edge faces LEFT, one docked on the
     * left edge faces RIGHT, and a handle docked on the bottom edge faces TOP.
     */
    public enum EdgeOrientation {
        LEFT, RIGHT, TOP
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final EdgeOrientation orientation;
    private final int width;
    private final Path path = new Path();
    private final RectF rect = new RectF();

    public EdgeParams(int color, EdgeOrientation orientation, int width) {
        this.orientation = orientation;
        this.width = width;
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
    }

    public EdgeOrientation getOrientation() {
        return orientation;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        rect.set(bounds);
        // The radius is the handle width, but never more than half of the shorter side, so a thin
        // bar ends in a half circle.
        float r = Math.min(width, Math.min(bounds.width(), bounds.height()) / 2f);
        float[] radii;
        if (orientation == EdgeOrientation.LEFT) {
            radii = new float[]{r, r, 0, 0, 0, 0, r, r};
        } else if (orientation == EdgeOrientation.RIGHT) {
            radii = new float[]{0, 0, r, r, r, r, 0, 0};
        } else {
            radii = new float[]{r, r, r, r, 0, 0, 0, 0};
        }
        path.reset();
        path.addRoundRect(rect, radii, Path.Direction.CW);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawPath(path, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
