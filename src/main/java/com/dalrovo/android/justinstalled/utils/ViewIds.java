/*
 * Supplies view ids at runtime by delegating to the platform's View.generateViewId.
 */
package com.dalrovo.android.justinstalled.utils;

import android.view.View;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class ViewIds {

    private static final AtomicInteger nextViewId = new AtomicInteger(1);

    public static int newViewId() {
        return View.generateViewId();
    }
}
