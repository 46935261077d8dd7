package com.android.volley.toolbox;

/**
 * Image listener that shows the loaded bitmap, else the default image when one is set.
 */
final class NetworkImageView$1 implements ImageLoader.ImageListener {
	final NetworkImageView networkImageView;
	private final boolean animate;

	NetworkImageView$1(NetworkImageView view) {
		networkImageView = view;
		animate = true;
	}

	@Override
	public final void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
		// Immediate results are re-posted to the view so the bitmap is set after the current call
		// returns.
		if ((isImmediate) && (animate)) {
			networkImageView.post(new NetworkImageView$1$1(this, response));
			return;
		}
		// A recycled bitmap cannot be drawn, so it falls through to the default image.
		if ((response.getBitmap() != null) && (!response.getBitmap().isRecycled())) {
			networkImageView.setImageBitmap(response.getBitmap());
			return;
		}
		// Zero means no default image, so the view is left unchanged.
		if (networkImageView.mDefaultImageId != 0) {
			networkImageView.setImageResource(networkImageView.mDefaultImageId);
		}
	}
}
