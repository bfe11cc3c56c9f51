/*
 * Declares an abstract class with no fields or methods, so it carries no state or behavior.
 */
package com.dalrovo.android.justinstalled.utils;

public abstract class AbstractUtilsCore {


}
