/*
 * Sends Volley debug lines to the Android log under one tag, formatting them with the US locale so
 * numbers look the same on every device.
 */
package com.android.volley;

import android.util.Log;

import java.util.Locale;

/** Logging helper for Volley. */
public final class VolleyLog {
	public static String TAG = "Volley";
	/**
	 * Read once when the class loads, so a log level changed later has no effect unless the field
	 * is set again.
	 */
	public static boolean DEBUG = Log.isLoggable(TAG, Log.VERBOSE);

	public static void d(String format, Object... args) {
		Log.d(TAG, String.format(Locale.US, format, args));
	}
}
