/*
 * Static helpers build ColorStateLists for enabled and checked states, tint a switch's track and
 * thumb drawables with them, and fade the leaf views of a view tree while sparing one view by id.
 * Instance methods map an RGB triple or packed color int to the name of the closest entry in a
 * built-in table of named colors, using squared channel distance. NamedColor is an inner class, so
 * those lookups need a ColorUtils instance. The table is rebuilt on every lookup and no state is
 * kept between calls.
 */
package com.dalrovo.android.justinstalled.utils;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import java.util.ArrayList;

public class ColorUtils {

    /**
     * Every view state resolves to safeColor: the first two specs, enabled and not enabled,
     * between them match any state, and all four specs map to the same color.
     */
    @NonNull
    public static ColorStateList createTintList(@ColorInt int safeColor) {
        return new ColorStateList(
                new int[][]
                        {
                                new int[]{android.R.attr.state_enabled},
                                new int[]{-android.R.attr.state_enabled},
                                new int[]{-android.R.attr.state_checked},
                                new int[]{android.R.attr.state_pressed}
                        },
                new int[]
                        {
                                safeColor, safeColor, safeColor, safeColor
                        }
        );
    }


    /**
     * ColorStateList takes the first spec that matches, so the unchecked entry covers every state
     * without state_checked and the checked entry covers the rest; enabled and pressed states have
     * no effect on the result.
     */
    @NonNull
    public static ColorStateList createCheckedTintList(@ColorInt int uncheckColor,
                                                       @ColorInt int checkColor) {
        return new ColorStateList(
                new int[][]
                        {
                                new int[]{-android.R.attr.state_checked},
                                new int[]{android.R.attr.state_checked}
                        },
                new int[]
                        {
                               uncheckColor, checkColor
                        }
        );
    }


    /**
     * Same two-state layout as createCheckedTintList, but each color first passes through
     * AppDbUtils.withAlpha, with factor 0.7 for the unchecked color and 0.9 for the checked one.
     */
    @NonNull
    public static ColorStateList createShadedCheckedTintList(@ColorInt int uncheckColor,
                                                       @ColorInt int checkColor) {
        return new ColorStateList(
                new int[][]
                        {
                                new int[]{-android.R.attr.state_checked},
                                new int[]{android.R.attr.state_checked}
                        },
                new int[]
                        {
                                AppDbUtils.withAlpha(uncheckColor, 0.7f), AppDbUtils.withAlpha(checkColor, 0.9f)
                        }
        );
    }

    /**
     * Inner, non-static class holding one table entry as 0 to 255 channel values plus its name;
     * because it is not static, it can only be created with an enclosing ColorUtils instance, as
     * createColorTable does.
     */
    public class NamedColor
    {
        public int red;
        public int green;
        public int blue;
        public String name;

        public NamedColor(String name, int red, int green, int blue)
        {
            this.red = red;
            this.green = green;
            this.blue = blue;
            this.name = name;
        }

        /**
         * Mean of the squared channel differences, truncated by integer division. Example: entry
         * (255, 0, 0) against (200, 10, 0) gives (55*55 + 10*10 + 0) / 3 = 3125 / 3 = 1041. For
         * inputs in 0 to 255 the result is at most 65025, well inside int range, and only the
         * ordering of results matters to nearestColorName.
         */
        public int distanceTo(int r, int g, int b)
        {
            return ((r - this.red) * (r - this.red) + (g - this.green) * (g - this.green) + (b - this.blue) * (b - this.blue)) / 3;
        }

        public String getName()
        {
            return name;
        }
    }

    /**
     * Returns a new raw ArrayList of NamedColor entries on each call, in alphabetical name order.
     * Order matters for ties: Aqua and Cyan share (0, 255, 255) and Fuchsia and Magenta share
     * (255, 0, 255), and because nearestColorName only replaces its pick on a strictly smaller
     * distance, Aqua and Fuchsia, added earlier, are the names returned for those colors.
     */
    private ArrayList createColorTable()
    {
        ArrayList colors = new ArrayList();
        colors.add(new NamedColor("AliceBlue", 0xf0, 0xf8, 0xff));
        colors.add(new NamedColor("AntiqueWhite", 0xfa, 0xeb, 0xd7));
        colors.add(new NamedColor("Aqua", 0, 0xff, 0xff));
        colors.add(new NamedColor("Aquamarine", 0x7f, 0xff, 0xd4));
        colors.add(new NamedColor("Azure", 0xf0, 0xff, 0xff));
        colors.add(new NamedColor("Beige", 0xf5, 0xf5, 0xdc));
        colors.add(new NamedColor("Bisque", 0xff, 0xe4, 0xc4));
        colors.add(new NamedColor("Black", 0, 0, 0));
        colors.add(new NamedColor("BlanchedAlmond", 0xff, 0xeb, 0xcd));
        colors.add(new NamedColor("Blue", 0, 0, 0xff));
        colors.add(new NamedColor("BlueViolet", 0x8a, 0x2b, 0xe2));
        colors.add(new NamedColor("Brown", 0xa5, 0x2a, 0x2a));
        colors.add(new NamedColor("BurlyWood", 0xde, 0xb8, 0x87));
        colors.add(new NamedColor("CadetBlue", 0x5f, 0x9e, 0xa0));
        colors.add(new NamedColor("Chartreuse", 0x7f, 0xff, 0));
        colors.add(new NamedColor("Chocolate", 210, 105, 30));
        colors.add(new NamedColor("Coral", 0xff, 0x7f, 80));
        colors.add(new NamedColor("CornflowerBlue", 100, 149, 237));
        colors.add(new NamedColor("Cornsilk", 0xff, 0xf8, 220));
        colors.add(new NamedColor("Crimson", 220, 20, 60));
        colors.add(new NamedColor("Cyan", 0, 0xff, 0xff));
        colors.add(new NamedColor("DarkBlue", 0, 0, 0x8b));
        colors.add(new NamedColor("DarkCyan", 0, 0x8b, 0x8b));
        colors.add(new NamedColor("DarkGoldenRod", 0xb8, 0x86, 11));
        colors.add(new NamedColor("DarkGray", 0xa9, 0xa9, 0xa9));
        colors.add(new NamedColor("DarkGreen", 0, 100, 0));
        colors.add(new NamedColor("DarkKhaki", 0xbd, 0xb7, 0x6b));
        colors.add(new NamedColor("DarkMagenta", 0x8b, 0, 0x8b));
        colors.add(new NamedColor("DarkOliveGreen", 0x55, 0x6b, 0x2f));
        colors.add(new NamedColor("DarkOrange", 0xff, 140, 0));
        colors.add(new NamedColor("DarkOrchid", 0x99, 50, 0xcc));
        colors.add(new NamedColor("DarkRed", 0x8b, 0, 0));
        colors.add(new NamedColor("DarkSalmon", 0xe9, 150, 0x7a));
        colors.add(new NamedColor("DarkSeaGreen", 0x8f, 0xbc, 0x8f));
        colors.add(new NamedColor("DarkSlateBlue", 0x48, 0x3d, 0x8b));
        colors.add(new NamedColor("DarkSlateGray", 0x2f, 0x4f, 0x4f));
        colors.add(new NamedColor("DarkTurquoise", 0, 0xce, 0xd1));
        colors.add(new NamedColor("DarkViolet", 0x94, 0, 0xd3));
        colors.add(new NamedColor("DeepPink", 0xff, 20, 0x93));
        colors.add(new NamedColor("DeepSkyBlue", 0, 0xbf, 0xff));
        colors.add(new NamedColor("DimGray", 0x69, 0x69, 0x69));
        colors.add(new NamedColor("DodgerBlue", 30, 0x90, 0xff));
        colors.add(new NamedColor("FireBrick", 0xb2, 0x22, 0x22));
        colors.add(new NamedColor("FloralWhite", 0xff, 250, 240));
        colors.add(new NamedColor("ForestGreen", 0x22, 0x8b, 0x22));
        colors.add(new NamedColor("Fuchsia", 0xff, 0, 0xff));
        colors.add(new NamedColor("Gainsboro", 220, 220, 220));
        colors.add(new NamedColor("GhostWhite", 0xf8, 0xf8, 0xff));
        colors.add(new NamedColor("Gold", 0xff, 0xd7, 0));
        colors.add(new NamedColor("GoldenRod", 0xda, 0xa5, 0x20));
        colors.add(new NamedColor("Gray", 0x80, 0x80, 0x80));
        colors.add(new NamedColor("Green", 0, 0x80, 0));
        colors.add(new NamedColor("GreenYellow", 0xad, 0xff, 0x2f));
        colors.add(new NamedColor("HoneyDew", 240, 0xff, 240));
        colors.add(new NamedColor("HotPink", 0xff, 0x69, 180));
        colors.add(new NamedColor("IndianRed", 0xcd, 0x5c, 0x5c));
        colors.add(new NamedColor("Indigo", 0x4b, 0, 130));
        colors.add(new NamedColor("Ivory", 0xff, 0xff, 240));
        colors.add(new NamedColor("Khaki", 240, 230, 140));
        colors.add(new NamedColor("Lavender", 230, 230, 250));
        colors.add(new NamedColor("LavenderBlush", 0xff, 240, 0xf5));
        colors.add(new NamedColor("LawnGreen", 0x7c, 0xfc, 0));
        colors.add(new NamedColor("LemonChiffon", 0xff, 250, 0xcd));
        colors.add(new NamedColor("LightBlue", 0xad, 0xd8, 230));
        colors.add(new NamedColor("LightCoral", 240, 0x80, 0x80));
        colors.add(new NamedColor("LightCyan", 0xe0, 0xff, 0xff));
        colors.add(new NamedColor("LightGoldenRodYellow", 250, 250, 210));
        colors.add(new NamedColor("LightGray", 0xd3, 0xd3, 0xd3));
        colors.add(new NamedColor("LightGreen", 0x90, 0xee, 0x90));
        colors.add(new NamedColor("LightPink", 0xff, 0xb6, 0xc1));
        colors.add(new NamedColor("LightSalmon", 0xff, 160, 0x7a));
        colors.add(new NamedColor("LightSeaGreen", 0x20, 0xb2, 170));
        colors.add(new NamedColor("LightSkyBlue", 0x87, 0xce, 250));
        colors.add(new NamedColor("LightSlateGray", 0x77, 0x88, 0x99));
        colors.add(new NamedColor("LightSteelBlue", 0xb0, 0xc4, 0xde));
        colors.add(new NamedColor("LightYellow", 0xff, 0xff, 0xe0));
        colors.add(new NamedColor("Lime", 0, 0xff, 0));
        colors.add(new NamedColor("LimeGreen", 50, 0xcd, 50));
        colors.add(new NamedColor("Linen", 250, 240, 230));
        colors.add(new NamedColor("Magenta", 0xff, 0, 0xff));
        colors.add(new NamedColor("Maroon", 0x80, 0, 0));
        colors.add(new NamedColor("MediumAquaMarine", 0x66, 0xcd, 170));
        colors.add(new NamedColor("MediumBlue", 0, 0, 0xcd));
        colors.add(new NamedColor("MediumOrchid", 0xba, 0x55, 0xd3));
        colors.add(new NamedColor("MediumPurple", 0x93, 0x70, 0xdb));
        colors.add(new NamedColor("MediumSeaGreen", 60, 0xb3, 0x71));
        colors.add(new NamedColor("MediumSlateBlue", 0x7b, 0x68, 0xee));
        colors.add(new NamedColor("MediumSpringGreen", 0, 250, 0x9a));
        colors.add(new NamedColor("MediumTurquoise", 0x48, 0xd1, 0xcc));
        colors.add(new NamedColor("MediumVioletRed", 0xc7, 0x15, 0x85));
        colors.add(new NamedColor("MidnightBlue", 0x19, 0x19, 0x70));
        colors.add(new NamedColor("MintCream", 0xf5, 0xff, 250));
        colors.add(new NamedColor("MistyRose", 0xff, 0xe4, 0xe1));
        colors.add(new NamedColor("Moccasin", 0xff, 0xe4, 0xb5));
        colors.add(new NamedColor("NavajoWhite", 0xff, 0xde, 0xad));
        colors.add(new NamedColor("Navy", 0, 0, 0x80));
        colors.add(new NamedColor("OldLace", 0xfd, 0xf5, 230));
        colors.add(new NamedColor("Olive", 0x80, 0x80, 0));
        colors.add(new NamedColor("OliveDrab", 0x6b, 0x8e, 0x23));
        colors.add(new NamedColor("Orange", 0xff, 0xa5, 0));
        colors.add(new NamedColor("OrangeRed", 0xff, 0x45, 0));
        colors.add(new NamedColor("Orchid", 0xda, 0x70, 0xd6));
        colors.add(new NamedColor("PaleGoldenRod", 0xee, 0xe8, 170));
        colors.add(new NamedColor("PaleGreen", 0x98, 0xfb, 0x98));
        colors.add(new NamedColor("PaleTurquoise", 0xaf, 0xee, 0xee));
        colors.add(new NamedColor("PaleVioletRed", 0xdb, 0x70, 0x93));
        colors.add(new NamedColor("PapayaWhip", 0xff, 0xef, 0xd5));
        colors.add(new NamedColor("PeachPuff", 0xff, 0xda, 0xb9));
        colors.add(new NamedColor("Peru", 0xcd, 0x85, 0x3f));
        colors.add(new NamedColor("Pink", 0xff, 0xc0, 0xcb));
        colors.add(new NamedColor("Plum", 0xdd, 160, 0xdd));
        colors.add(new NamedColor("PowderBlue", 0xb0, 0xe0, 230));
        colors.add(new NamedColor("Purple", 0x80, 0, 0x80));
        colors.add(new NamedColor("Red", 0xff, 0, 0));
        colors.add(new NamedColor("RosyBrown", 0xbc, 0x8f, 0x8f));
        colors.add(new NamedColor("RoyalBlue", 0x41, 0x69, 0xe1));
        colors.add(new NamedColor("SaddleBrown", 0x8b, 0x45, 0x13));
        colors.add(new NamedColor("Salmon", 250, 0x80, 0x72));
        colors.add(new NamedColor("SandyBrown", 0xf4, 0xa4, 0x60));
        colors.add(new NamedColor("SeaGreen", 0x2e, 0x8b, 0x57));
        colors.add(new NamedColor("SeaShell", 0xff, 0xf5, 0xee));
        colors.add(new NamedColor("Sienna", 160, 0x52, 0x2d));
        colors.add(new NamedColor("Silver", 0xc0, 0xc0, 0xc0));
        colors.add(new NamedColor("SkyBlue", 0x87, 0xce, 0xeb));
        colors.add(new NamedColor("SlateBlue", 0x6a, 90, 0xcd));
        colors.add(new NamedColor("SlateGray", 0x70, 0x80, 0x90));
        colors.add(new NamedColor("Snow", 0xff, 250, 250));
        colors.add(new NamedColor("SpringGreen", 0, 0xff, 0x7f));
        colors.add(new NamedColor("SteelBlue", 70, 130, 180));
        colors.add(new NamedColor("Tan", 210, 180, 140));
        colors.add(new NamedColor("Teal", 0, 0x80, 0x80));
        colors.add(new NamedColor("Thistle", 0xd8, 0xbf, 0xd8));
        colors.add(new NamedColor("Tomato", 0xff, 0x63, 0x47));
        colors.add(new NamedColor("Turquoise", 0x40, 0xe0, 0xd0));
        colors.add(new NamedColor("Violet", 0xee, 130, 0xee));
        colors.add(new NamedColor("Wheat", 0xf5, 0xde, 0xb3));
        colors.add(new NamedColor("White", 0xff, 0xff, 0xff));
        colors.add(new NamedColor("WhiteSmoke", 0xf5, 0xf5, 0xf5));
        colors.add(new NamedColor("Yellow", 0xff, 0xff, 0));
        colors.add(new NamedColor("YellowGreen", 0x9a, 0xcd, 50));
        return colors;
    }

    /**
     * Unpacks an ARGB int by shifting and masking: red is bits 16 to 23, green 8 to 15, blue 0 to
     * 7, and alpha is dropped. Example: 0xFF336699 gives r = 0x33, g = 0x66, b = 0x99.
     */
    public String nameOfColor(int color) {
        return nearestColorName(0xff & (color >> 16), 0xff & (color >> 8), 0xff & color);
    }

    /**
     * Linear scan over a freshly built table, keeping the entry with the smallest distanceTo
     * value; with minDistance starting at Integer.MAX_VALUE, the first entry is always taken for
     * channel values in 0 to 255, and later entries replace it only when closer.
     */
    public String nearestColorName(int r, int g, int b)
    {
        NamedColor minNamedColor = null;
        int minDistance = Integer.MAX_VALUE;
        // The cast turns the raw list into a typed one so the loop can read NamedColor elements;
        // every element added in createColorTable is a NamedColor.
        for (NamedColor namedColor : (ArrayList<NamedColor>)createColorTable())
        {
            int distance = namedColor.distanceTo(r, g, b);
            // Strict less-than keeps the earlier entry on equal distances, which decides between
            // names that share the same RGB.
            if (distance < minDistance)
            {
                minNamedColor = namedColor;
                minDistance = distance;
            }
        }

        // minNamedColor stays null only if no entry was chosen, and then a fixed message string is
        // returned in place of a name.
        if (minNamedColor != null)
        {
            return minNamedColor.getName();
        }
        else
        {
            return "No matched color name.";
        }
    }

    /**
     * Walks the view tree depth-first, last child first, recursing into every ViewGroup and
     * setting alpha only on leaf views, so the groups keep their own alpha. A null exceptView
     * fades every leaf. Otherwise a leaf is skipped when its id equals exceptView's id, so every
     * leaf sharing that id is spared, and if exceptView has no id every leaf without one is spared
     * too. An exceptView that is itself a ViewGroup is recursed into before any id check, so its
     * children are faded.
     */
    public static void setAlphaExceptView(ViewGroup vg, float alpha, View exceptView) {
        for (int i = vg.getChildCount() - 1; i >= 0; i--) {
            final View child = vg.getChildAt(i);
            if (child instanceof ViewGroup) {
                setAlphaExceptView((ViewGroup) child, alpha, exceptView);
            } else {
                if (exceptView == null || exceptView.getId() != child.getId())
                    child.setAlpha(alpha);
            }
        }
    }

    /**
     * Sets the label text to uncheckedColor, then tints track and thumb with checked-state lists:
     * both show checkedColor when checked, the track shows Color.LTGRAY otherwise and the thumb
     * LTGRAY passed through AppDbUtils.lightenColorHsv with factor 1.5. uncheckedColor is used
     * only for the text.
     */
    public static void tintSwitch(SwitchCompat switchCompat, @ColorInt int uncheckedColor, @ColorInt int checkedColor) {
        switchCompat.setTextColor(uncheckedColor);
        // mutate() gives this switch its own drawable state, so the tint does not carry over to
        // other drawables loaded from the same resource.
        DrawableCompat.setTintList(switchCompat.getTrackDrawable().mutate(), createCheckedTintList(Color.LTGRAY, checkedColor));
        DrawableCompat.setTintList(switchCompat.getThumbDrawable().mutate(), createCheckedTintList(AppDbUtils.lightenColorHsv(Color.LTGRAY, 1.5f), checkedColor));
    }
}
