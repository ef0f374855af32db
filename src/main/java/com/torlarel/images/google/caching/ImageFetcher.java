package com.torlarel.images.google.caching;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images off the main thread, keeping the decoded ones in memory by URL.
 */
public class ImageFetcher {

	/**
	 * LruCache counts entries by default, so this keeps the 16 most recently used bitmaps whatever
	 * their size.
	 */
	private final LruCache<String, Bitmap> cache = new LruCache<>(16);
	/**
	 * One thread, so loads run one after another in the order asked.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Clears the view through the callback, then hands it the bitmap, or null when the load failed, on the
	 * main thread.
	 */
	public void loadImage(ImageLoadParams params) {
		final String url = params.getUrl();
		final View view = params.getView();
		final DefaultImageLoadCallback callback = params.getLoadCallback();

		// Clears on the calling thread before the load starts, so the old image goes at once.
		callback.onClearImage(url, view);

		executor.execute(() -> {
			// Keyed by URL only. The same URL asked at another size gets the bitmap decoded for
			// the first size.
			Bitmap bitmap = cache.get(url);
			if (bitmap == null) {
				bitmap = download(url, params.getWidth(), params.getHeight());
				// Failed loads are not cached, so the next request tries again.
				if (bitmap != null) {
					cache.put(url, bitmap);
				}
			}
			final Bitmap loaded = bitmap;
			// The callback always runs on the main thread, also when loaded is null.
			mainHandler.post(() -> callback.onImageLoaded(url, loaded, view));
		});
	}

	/**
	 * Decodes the image no larger than width x height where they are set.
	 */
	private Bitmap download(String url, int width, int height) {
		try (InputStream in = new URL(url).openStream()) {
			byte[] data = in.readAllBytes();

			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass reads only the image size and allocates no pixels.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, options);

			options.inSampleSize = 1;
			// Halves until both sides fit. A limit of 0 or less leaves that side unbounded.
			// Example: 2000x1000 into 600x600 steps through 1, 2, 4 and decodes at 500x250.
			while ((width > 0 && options.outWidth / options.inSampleSize > width)
					|| (height > 0 && options.outHeight / options.inSampleSize > height)) {
				options.inSampleSize *= 2;
			}
			options.inJustDecodeBounds = false;
			// Null when the bytes are not an image.
			return BitmapFactory.decodeByteArray(data, 0, data.length, options);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
