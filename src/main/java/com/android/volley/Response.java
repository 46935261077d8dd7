/*
 * Declares two empty nested callback interfaces, one generic, inside a final generic class.
 */
package com.android.volley;

public final class Response<T> {
	public interface Listener<T> {
	}

	public interface ErrorListener {
	}
}
