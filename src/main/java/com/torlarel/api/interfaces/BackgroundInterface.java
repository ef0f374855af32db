package com.torlarel.api.interfaces;

import android.graphics.Bitmap;
import android.view.View;

/**
 * A screen that shows a background image or colour.
 */
public interface BackgroundInterface {

	/**
	 * The view the background image or colour is put on.
	 */
	View getBackgroundView();

	String getBackgroundURL();

	void setBackgroundURL(String url);

	void loadBackground();

	/**
	 * Takes the URL along with the bitmap loaded from it.
	 */
	void onBackgroundLoaded(String imgUrl, Bitmap bgBitmap);
}
