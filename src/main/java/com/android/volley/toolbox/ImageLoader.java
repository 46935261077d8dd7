package com.android.volley.toolbox;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images by URL off the main thread and keeps each loaded bitmap in memory; a URL it already
 * holds is answered at once.
 */
public class ImageLoader {
	/**
	 * Static, so all loaders share two threads and at most two downloads run at once.
	 */
	private static final ExecutorService loaders = Executors.newFixedThreadPool(2);
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Touched only on the main thread: get runs there and puts are posted to it, so the map needs
	 * no lock.
	 */
	private final Map<String, Bitmap> cache = new HashMap<String, Bitmap>();

	public interface ImageListener {
		void onResponse(ImageContainer response, boolean isImmediate);
	}

	public static class ImageContainer {
		private final String url;
		private Bitmap bitmap;

		ImageContainer(String url, Bitmap bitmap) {
			this.url = url;
			this.bitmap = bitmap;
		}

		public Bitmap getBitmap() {
			return bitmap;
		}
	}

	/**
	 * Must be called on the main thread; listener answers come on the main thread, with a null
	 * bitmap when the image could not be loaded.
	 */
	public ImageContainer get(final String url, final ImageListener listener) {
		Bitmap cached = cache.get(url);
		// The container holds the cached bitmap, or null until a load delivers one.
		final ImageContainer container = new ImageContainer(url, cached);
		if (cached != null) {
			listener.onResponse(container, true);
			return container;
		}
		// A URL not yet held is fetched once per call, so calls made before the first load
		// finishes each fetch it.
		loaders.execute(new Loader(container, listener));
		return container;
	}

	private final class Loader implements Runnable {
		private final ImageContainer container;
		private final ImageListener listener;

		Loader(ImageContainer container, ImageListener listener) {
			this.container = container;
			this.listener = listener;
		}

		@Override
		public void run() {
			Bitmap bitmap = null;
			try {
				InputStream in = new URL(container.url).openStream();
				try {
					bitmap = BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			final Bitmap loaded = bitmap;
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					// Null results are not cached, so a URL that failed is fetched again on the
					// next get.
					if (loaded != null) {
						cache.put(container.url, loaded);
					}
					// Set on the main thread before the listener runs, so the listener sees the
					// final bitmap.
					container.bitmap = loaded;
					listener.onResponse(container, false);
				}
			});
		}
	}
}
