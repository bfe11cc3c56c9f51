package com.dalrovo.android.justinstalled;

import android.content.Context;

/**
 * An object that is no Context itself but works inside one, and hands it out to the helpers and
 * dialogs it opens.
 */
public interface ContextHost {
    Context getContext2();
}
