package com.torlarel.utils;

public class StringUtils {

	public static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}

	public static boolean isNotEmpty(String value) {
		return !isEmpty(value);
	}

	/**
	 * A response body that is neither null nor blank.
	 */
	public static boolean isNotEmptyResponse(String content) {
		// Whitespace alone counts as empty here, unlike isEmpty.
		return content != null && !content.trim().isEmpty();
	}
}
