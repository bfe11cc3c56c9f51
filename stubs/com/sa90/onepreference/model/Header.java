// Stand-in for the OnePreference library's Header (not served): one entry of a settings header list, with the fields this app reads and sets.
package com.sa90.onepreference.model;

import android.content.Intent;
import android.os.Bundle;

public class Header {

    /** Resource id of the header, -1 when it has none. */
    public int id = -1;
    /** String resource of the title, 0 when the title is given as text. */
    public int titleRes;
    public CharSequence title;
    /** String resource of the summary, 0 when the summary is given as text. */
    public int summaryRes;
    public String summary;
    /** Drawable resource of the icon, 0 for none. */
    public int iconRes;
    /** Class name of the fragment that shows this header's settings. */
    public String fragment;
    /** Arguments handed to that fragment (the header's extra elements). */
    public Bundle fragmentArguments;
    /** Intent started for the header (its intent element). */
    public Intent intent;
    /** XML resource the header was read from. */
    public int xmlRes;
    /** The header's content attribute, naming the preferences it holds. */
    public String content;
    /** Place of the header's section on the settings screen. */
    public int position;
}
