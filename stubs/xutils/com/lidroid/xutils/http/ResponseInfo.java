/*
 * Stand-in for the xUtils 2 response holder (not served by any registry): part of this project's
 * own small replacement in stubs/xutils.
 */
package com.lidroid.xutils.http;

/**
 * Only the body result is kept, unlike xUtils, which also carries status and headers.
 */
public final class ResponseInfo<T> {
	public final T result;

	public ResponseInfo(T result) {
		this.result = result;
	}
}
