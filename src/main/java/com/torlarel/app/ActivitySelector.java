package com.torlarel.app;

import android.app.Activity;

import com.torlarel.common.activities.WebViewActivity;

public class ActivitySelector {

	/**
	 * The screen that shows a tab of that kind: every kind is shown by the web view screen.
	 */
	public static Class<? extends Activity> getActivityClass(String fragmentName) {
		// fragmentName is not read, so null is accepted.
		return WebViewActivity.class;
	}
}
