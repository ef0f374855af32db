package com.torlarel.images.google.caching;

/**
 * Hands out the app's one ImageFetcher.
 */
public class ImageFetcherAccessor {

	/**
	 * One fetcher, so every caller shares its cache and its thread.
	 */
	private final ImageFetcher imageFetcher = new ImageFetcher();

	public ImageFetcher getImageFetcher() {
		return imageFetcher;
	}
}
