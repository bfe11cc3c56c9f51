package com.dalrovo.android.justinstalled.components.floatingkb;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

import logging.LogTags;

/**
 * The keys of one floating keyboard layout, read from a res/xml file of the form
 * {@code <Keyboard><Row><Key code="113" label="q" sub="" width="1"/></Row></Keyboard>}.
 * code is the character sent (or one of the KEYCODE_* actions), label the text drawn, sub an
 * optional second line (the T9 letters) and width the key's share of its row.
 */
public class KeyboardLayout {

    public static final int KEYCODE_DELETE = -5;
    public static final int KEYCODE_CLEAR = -4;
    public static final int KEYCODE_HIDE = -3;
    public static final int KEYCODE_MODE_CHANGE = -2;
    public static final int KEYCODE_SPACE = 32;

    /**
     * One key: its code, labels and relative width in its row.
     */
    public static class Key {
        public int code;
        public String label;
        public String subLabel;
        public float width = 1f;

        public boolean isAction() {
            return code < 0;
        }
    }

    private final List<List<Key>> rows = new ArrayList<>();
    private final int rowCount;
    private int scale = 100;

    /**
     * rowCount is the number of rows the key height is planned for; the layout file may hold
     * fewer or more.
     */
    public KeyboardLayout(Context context, int xmlRes, int rowCount) {
        this.rowCount = rowCount;
        XmlResourceParser parser = context.getResources().getXml(xmlRes);
        try {
            List<Key> row = null;
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    if ("Row".equals(parser.getName())) {
                        row = new ArrayList<>();
                        rows.add(row);
                    } else if ("Key".equals(parser.getName()) && row != null) {
                        Key key = new Key();
                        String code = parser.getAttributeValue(null, "code");
                        key.label = parser.getAttributeValue(null, "label");
                        key.subLabel = parser.getAttributeValue(null, "sub");
                        String width = parser.getAttributeValue(null, "width");
                        if (code != null) {
                            key.code = Integer.parseInt(code);
                        } else if (key.label != null && key.label.length() > 0) {
                            key.code = key.label.charAt(0);
                        }
                        if (width != null) {
                            key.width = Float.parseFloat(width);
                        }
                        row.add(key);
                    }
                }
                event = parser.next();
            }
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in KeyboardLayout", e);
        } finally {
            parser.close();
        }
    }

    public List<List<Key>> getRows() {
        return rows;
    }

    public int getRowCount() {
        return Math.max(rowCount, rows.size());
    }

    /**
     * Height scale of the keys in percent (100 is the normal height).
     */
    public void setScale(int scale) {
        this.scale = scale;
    }

    public int getScale() {
        return scale;
    }
}
