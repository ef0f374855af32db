package com.torlarel.images.google.caching;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

/**
 * Told by the ImageFetcher when a view is to be cleared and when its image has loaded.
 */
public class DefaultImageLoadCallback {

	public DefaultImageLoadCallback(Context context) {
	}

	/**
	 * Does nothing here. The bitmap may be null after a failed load.
	 */
	public void onImageLoaded(String url, Bitmap bitmap, View view) {
	}

	public void onClearImage(String url, View view) {
		// An ImageView loses its image and any other view loses its background. A null view is
		// left alone.
		if (view instanceof ImageView) {
			((ImageView) view).setImageDrawable(null);
		}
		else if (view != null) {
			view.setBackground(null);
		}
	}
}
