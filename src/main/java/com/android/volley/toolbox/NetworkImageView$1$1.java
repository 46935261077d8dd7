package com.android.volley.toolbox;

/**
 * Delivers a response that came at once, after the current call returns, as a posted one.
 */
final class NetworkImageView$1$1 implements Runnable {
	private final NetworkImageView$1 listener;
	private final ImageLoader.ImageContainer response;

	NetworkImageView$1$1(NetworkImageView$1 listener, ImageLoader.ImageContainer response) {
		this.listener = listener;
		this.response = response;
	}

	@Override
	public final void run() {
		listener.onResponse(response, false);
	}
}
