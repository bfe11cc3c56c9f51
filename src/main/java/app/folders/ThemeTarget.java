package app.folders;

/**
 * Colors that a folder or a picker asks a theme to take: its background, text and accent. The
 * toolbar (primary) color is the background color.
 */
public class ThemeTarget {

    public final int backgroundColor;
    public final int textColor;
    public final int accentColor;
    public final int primaryColor;

    public ThemeTarget(int backgroundColor, int textColor, int accentColor) {
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
        this.accentColor = accentColor;
        this.primaryColor = backgroundColor;
    }
}
