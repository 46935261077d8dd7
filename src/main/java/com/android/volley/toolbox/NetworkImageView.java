package com.android.volley.toolbox;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows the image at a URL, loaded through an ImageLoader, or its default image
 * when that fails. (No anonymous classes here: NetworkImageView$1 is the listener's own file.)
 */
public class NetworkImageView extends ImageView {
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
		imageLoader.get(url, new NetworkImageView$1(this));
	}
}
