package colors;

import android.content.Context;
import android.util.TypedValue;

import androidx.core.graphics.ColorUtils;

/**
 * Theme colors and the mixing of two colors.
 */
public abstract class ColorResolver {

    /**
     * The color the theme sets for the attribute, or defaultColor when it sets none.
     */
    public static int getColor(Context context, int attr, int defaultColor) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return defaultColor;
        }
        if (value.resourceId != 0) {
            return context.getColor(value.resourceId);
        }
        return value.data;
    }

    /**
     * Lays overlayColor over baseColor at the given opacity (0 to 1).
     */
    public static int blend(int baseColor, int overlayColor, float alpha) {
        int overlayAlpha = Math.round(android.graphics.Color.alpha(overlayColor) * alpha);
        return composite(baseColor, ColorUtils.setAlphaComponent(overlayColor, overlayAlpha));
    }

    /**
     * Lays overlayColor, with its own alpha, over baseColor.
     */
    public static int composite(int baseColor, int overlayColor) {
        return ColorUtils.compositeColors(overlayColor, baseColor);
    }
}
