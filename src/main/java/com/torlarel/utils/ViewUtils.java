package com.torlarel.utils;

import android.content.Context;
import android.view.View;

import com.torlarel.common.localization.BZLayoutInflater;
import com.torlarel.model.UiSettings;

public class ViewUtils {

	/**
	 * Paints the view with the opaque background colour when the settings have one.
	 */
	public static void setRootBgColor(View view, UiSettings uiSettings) {
		if (view != null && uiSettings != null && uiSettings.getBgColor() != null) {
			// The stored colour has no alpha bits, so FF is added. Without it the colour would be
			// fully transparent.
			view.setBackgroundColor(0xFF000000 | uiSettings.getBgColor());
		}
	}

	public static View loadLayout(Context context, int layoutId) {
		// With no root, the view comes back unattached and the layout params of its root element
		// are not applied.
		return BZLayoutInflater.inflate(context, layoutId, null);
	}
}
