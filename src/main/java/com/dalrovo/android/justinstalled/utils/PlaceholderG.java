/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.dalrovo.android.justinstalled.utils;

public abstract class PlaceholderG {
}
