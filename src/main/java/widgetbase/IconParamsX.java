package widgetbase;

import android.graphics.Bitmap;

/**
 * How an icon widget draws its icon and label. The stored widget settings are offsets around the
 * defaults (0 = default); they are turned here into a scale for the icon, vertical shifts in dp
 * for the icon and the label, a font size in sp and a scale for the label's width.
 */
public class IconParamsX {

    static final float BASE_FONT_SP = 12f;

    public final String label;
    public final Bitmap icon;
    public final float iconZoom;
    public final float iconMargin;
    public final Float fontSize;
    public final float labelMargin;
    public final float labelZoom;
    public final int labelColor;

    public IconParamsX(String label, Bitmap icon, int iconZoom, int iconPos, int fontZoom, int labelPos, int labelZoom, int labelColor) {
        this.label = label;
        this.icon = icon;
        this.iconZoom = Math.max(10, 100 + iconZoom) / 100f;
        this.iconMargin = iconPos / 4f;
        this.fontSize = Math.max(4f, BASE_FONT_SP + fontZoom / 10f);
        this.labelMargin = labelPos / 4f;
        this.labelZoom = Math.max(10, 100 + labelZoom) / 100f;
        this.labelColor = labelColor;
    }
}
