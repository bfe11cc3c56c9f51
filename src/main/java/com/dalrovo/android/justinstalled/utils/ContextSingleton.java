/*
 * Wraps the Context passed to the first getInstance call in one process-wide instance; later calls
 * return that instance and ignore their argument.
 */
package com.dalrovo.android.justinstalled.utils;

import android.content.Context;

public class ContextSingleton {

	private Context appContext;
	private static ContextSingleton instance = null;

	private ContextSingleton(Context context)
	{
		instance = this;
		appContext = context;
	}

	public synchronized static ContextSingleton getInstance(Context context) {
	    if (null == instance) {
	        instance = new ContextSingleton(context);
	    }
	    return instance;
	  }
}
