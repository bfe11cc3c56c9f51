/*
 * Computes how a surface color should be tinted for a given elevation, using theme values read
 * once at construction. overlayIfNeeded changes a color only when the overlay is enabled and the
 * color's opaque form equals the theme surface color. compositeOverlay mixes the color toward the
 * background color by an alpha derived from elevation, optionally layers the overlay color on top,
 * and restores the input's original alpha.
 */
package app.elevation;

import android.content.Context;
import android.graphics.Color;

import androidx.annotation.ColorInt;
import androidx.core.graphics.ColorUtils;

import attrs.ThemeAttrs;

import colors.ColorResolver;

import theme.AttributeResolver;

public class ElevationOverlay {
    /**
     * Math.round(255 * 0.02) = Math.round(5.1) = 5.
     */
    private static final int OVERLAY_ALPHA = (int) Math.round(255 * 0.02);
    private final int backgroundColor;
    private final int overlayColor;
    private final int surfaceColor;
    private final float displayDensity;
    private final boolean enabled;

    public ElevationOverlay(Context context) {
        this(AttributeResolver.resolveBoolean(context, ThemeAttrs.overlayEnabled, false),
                ColorResolver.getColor(context, ThemeAttrs.overlayBackgroundColor, 0),
                ColorResolver.getColor(context, ThemeAttrs.overlayColor, 0),
                ColorResolver.getColor(context, ThemeAttrs.surfaceColor, 0),
                context.getResources().getDisplayMetrics().density);
    }

    public ElevationOverlay(
            boolean enabled,
            @ColorInt int backgroundColor,
            @ColorInt int overlayColor,
            @ColorInt int surfaceColor,
            float displayDensity) {
        this.enabled = enabled;
        this.backgroundColor = backgroundColor;
        this.overlayColor = overlayColor;
        this.surfaceColor = surfaceColor;
        this.displayDensity = displayDensity;
    }

    private boolean isThemeSurface(@ColorInt int color) {
        // Alpha is ignored on the input side, so a translucent copy of the surface color still
        // matches; the stored surface color must itself be opaque to match.
        return ColorUtils.setAlphaComponent(color, 255) == surfaceColor;
    }

    public float calculateOverlayAlpha(float elevation) {
        // Alpha grows with the logarithm of the elevation in dp and is capped at 1.
        if (displayDensity <= 0 || elevation <= 0) {
            // Returning 0 also avoids dividing by a zero density.
            return 0;
        }
        // Elevation arrives in pixels; for example 8 px at density 2 gives 4 dp, log1p(4) is about
        // 1.609, and (4.5 * 1.609 + 2) / 100 is about 0.092.
        float dp = elevation / displayDensity;
        float alpha = (4.5f * (float) Math.log1p(dp) + 2f) / 100f;
        return Math.min(alpha, 1.0f);
    }

    @ColorInt
    public int compositeOverlay(@ColorInt int color, float elevation) {
        float alpha = calculateOverlayAlpha(elevation);
        // The original alpha is kept so that mixing can work on an opaque color and the result can
        // carry the caller's alpha again.
        int alphaMod = Color.alpha(color);
        int opaqueColor = ColorUtils.setAlphaComponent(color, 255);
        // Mixes the opaque color with the background color according to alpha.
        int elevatedSurface = ColorResolver.blend(opaqueColor, backgroundColor, alpha);
        // Skipped when there is no elevation (alpha 0) or the overlay color is transparent.
        if (alpha > 0 && overlayColor != Color.TRANSPARENT) {
            // Layers the overlay color at a fixed low alpha on top.
            elevatedSurface =
                    ColorResolver.composite(elevatedSurface, ColorUtils.setAlphaComponent(overlayColor, OVERLAY_ALPHA));
        }
        return ColorUtils.setAlphaComponent(elevatedSurface, alphaMod);
    }

    public int overlayIfNeeded(@ColorInt int color, float elevation) {
        return (enabled && isThemeSurface(color))
                ? compositeOverlay(color, elevation)
                : color;
    }

    // Method to return the overlay without needing a color
    public int overlayForElevation(float elevation) {
        // With an opaque surface color and the overlay enabled, this always produces the overlaid
        // surface color.
        return overlayIfNeeded(surfaceColor, elevation);
    }

    public boolean isEnabled() {
        return enabled;
    }
}
