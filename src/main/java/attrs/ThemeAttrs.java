package attrs;

import com.dalrovo.android.jinaFS.R;

/**
 * Theme attributes of the elevation overlay.
 */
public abstract class ThemeAttrs {

    public static final int overlayEnabled = R.attr.elevationOverlayEnabled;
    /** Color laid over a surface, more opaque the higher it is. */
    public static final int overlayBackgroundColor = R.attr.elevationOverlayColor;
    /** Accent added on top of an elevated surface. */
    public static final int overlayColor = R.attr.elevationOverlayAccentColor;
    public static final int surfaceColor = R.attr.colorSurface;
}
