/*
 * A mutable set of load options filled through setters. ImageFetcher.loadImage reads the URL,
 * view, callback, width and height from it.
 */
package com.torlarel.images.google.caching;

import android.view.View;
import android.widget.ImageView;

import com.torlarel.model.UiSettings;

/**
 * What to load, into which view, and whom to tell.
 */
public class ImageLoadParams {

	private View view;
	/**
	 * Must be set before loadImage, which calls onClearImage on it straight away.
	 */
	private DefaultImageLoadCallback loadCallback;
	/**
	 * Boxed so that null can mean no tint; it has a setter but no getter here.
	 */
	private Integer tint;
	private String url;
	private UiSettings settings;
	/**
	 * Maximum decode size in pixels, where 0, the default, leaves that side unbounded. For
	 * example, width 320 on a 1280-wide image doubles the sample size from 1 to 2 to 4, where
	 * 1280/4 = 320 stops the loop.
	 */
	private int width;
	private int height;
	private int imageType;
	private ImageView.ScaleType imageScaleType;

	public View getView() {
		return view;
	}

	public void setView(View view) {
		this.view = view;
	}

	public DefaultImageLoadCallback getLoadCallback() {
		return loadCallback;
	}

	public void setLoadCallback(DefaultImageLoadCallback loadCallback) {
		this.loadCallback = loadCallback;
	}

	public void setTint(Integer tint) {
		this.tint = tint;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setSettings(UiSettings settings) {
		this.settings = settings;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void setImageType(int imageType) {
		this.imageType = imageType;
	}

	public void setImageScaleType(ImageView.ScaleType imageScaleType) {
		this.imageScaleType = imageScaleType;
	}
}
