/*
 * Abstract class with no members, so it cannot be instantiated or used.
 */
package com.dalrovo.android.justinstalled.utils;

public abstract class UsageAccessUtils {
}
