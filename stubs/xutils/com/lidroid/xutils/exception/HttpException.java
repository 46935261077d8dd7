/*
 * Stand-in for the xUtils 2 HTTP error (not served by any registry): part of this project's own
 * small replacement in stubs/xutils.
 */
package com.lidroid.xutils.exception;

public class HttpException extends Exception {
	private final int code;

	public HttpException(int code, String message) {
		super(message);
		this.code = code;
	}

	public HttpException(Throwable cause) {
		super(cause);
		this.code = 0;
	}

	/** The HTTP status, or 0 when the request never got one. */
	public int getExceptionCode() {
		return code;
	}
}
