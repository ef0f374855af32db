/*
 * Inflates through the context's LayoutInflater; with a non-null root the new views are attached
 * to it and the root is returned.
 */
package com.torlarel.common.localization;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class BZLayoutInflater {

	public static View inflate(Context context, int layoutId, ViewGroup root) {
		return LayoutInflater.from(context).inflate(layoutId, root);
	}
}
