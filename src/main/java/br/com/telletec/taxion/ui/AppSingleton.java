/*
 * Static holder that exposes one Context to code with none; getContext returns null until
 * setContext has been called.
 */
package br.com.telletec.taxion.ui;

import android.content.Context;

/**
 * Holds the application context for classes that have none of their own (model classes read
 * resources in static initialisers). App sets it before any of them loads.
 */
public class AppSingleton {

	private static Context context;

	public static Context getContext() {
		return context;
	}

	public static void setContext(Context ctx) {
		context = ctx;
	}

}
