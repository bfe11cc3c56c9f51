package com.dalrovo.android.justinstalled.utils;

import java.util.HashMap;
import java.util.List;

/**
 * Returns the given map, or a new empty map if it is null.
 */
public abstract class MapDefaults {
    /**
     * keysInOrder is not read; a non-null srcMap is returned as the same instance.
     */
    public static HashMap getMapOrDefault(List keysInOrder, HashMap srcMap) {
        HashMap res;
        if (srcMap==null) {
            res = new HashMap();
        } else {
            res = srcMap;
        }
        return res;
    }
}
