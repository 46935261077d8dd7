package com.android.volley.toolbox;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows the image at a URL, loaded through an ImageLoader, or its default image
 * when that fails.
 */
public class NetworkImageView extends ImageView {
	/**
	 * Zero means no default image.
	 */
	int mDefaultImageId;

	public NetworkImageView(Context context) {
		super(context);
	}

	public NetworkImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDefaultImageResId(int defaultImage) {
		mDefaultImageId = defaultImage;
	}

	public void setImageUrl(String url, ImageLoader imageLoader) {
		imageLoader.get(url, new ResponseListener(this));
	}

	/**
	 * Image listener that shows the loaded bitmap, else the default image when one is set.
	 */
	private static final class ResponseListener implements ImageLoader.ImageListener {
		final NetworkImageView networkImageView;
		private final boolean animate;

		ResponseListener(NetworkImageView view) {
			networkImageView = view;
			// Always true, so every immediate answer is posted rather than applied inside get.
			animate = true;
		}

		@Override
		public final void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
			// Immediate results are re-posted to the view so the bitmap is set after the current call
			// returns.
			if ((isImmediate) && (animate)) {
				// Once the view is attached, this runs on the main looper after the current
				// message; before that it waits in the view's own queue until attach.
				networkImageView.post(new PostedResponse(this, response));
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

	/**
	 * Delivers a response that came at once, after the current call returns, as a posted one.
	 */
	private static final class PostedResponse implements Runnable {
		private final ResponseListener listener;
		private final ImageLoader.ImageContainer response;

		PostedResponse(ResponseListener listener, ImageLoader.ImageContainer response) {
			this.listener = listener;
			this.response = response;
		}

		@Override
		public final void run() {
			// Delivered as not immediate, so onResponse applies it instead of posting it again.
			listener.onResponse(response, false);
		}
	}
}
