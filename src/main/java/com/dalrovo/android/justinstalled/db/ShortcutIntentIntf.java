/*
 * Contract shared by stored shortcuts: a name, a target intent kept as a URI string and rebuilt by
 * buildIntent, an icon as legacy bytes, a file path or a transient bitmap, a tint flag and an id.
 * saveIconToFile returns the written path.
 */
package com.dalrovo.android.justinstalled.db;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import java.net.URISyntaxException;

public interface ShortcutIntentIntf {
    Intent buildIntent() throws URISyntaxException;

    Integer getId();

    byte[] getShortcutIcon();

    String getShortcutIconPath();

    String getShortcutIntentUri();

    String getShortcutName();

    Bitmap getTmpBitmap();

    String saveIconToFile(Context ctx, Bitmap decodedIcon);

    void setShortcutIcon(byte[] shortcutIcpn);

    void setShortcutIconPath(String shortcutIconPath);

    void setShortcutIntentUri(String shortcutIntentUri);

    void setShortcutName(String name);

    void setShouldTintIcon(boolean tintIcon);

    void setTmpBitmap(Bitmap bm);

    boolean shouldTintIcon();
}
