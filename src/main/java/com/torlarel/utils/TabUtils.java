/*
 * Builds an intent for a tab screen, picks the activity class through ActivitySelector, passes the
 * tab details as extras and starts it from the given context.
 */
package com.torlarel.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.torlarel.app.ActivitySelector;
import com.torlarel.app.AppCore;
import com.torlarel.messages.BZMessageEntity;
import com.torlarel.model.Tab;

public class TabUtils {

	/**
	 * Opens the message's tab with the message's URL; the tab may be unknown when the message has a URL.
	 */
	public static void openLinkedTab(Context context, BZMessageEntity message) {
		Tab tab = AppCore.getInstance().getAppSettings().getTab(message.getTabId());

		// An unknown tab id gives a null fragment and label, yet the screen still opens with the
		// message's URL.
		Intent intent = new Intent(context, ActivitySelector.getActivityClass(tab != null ? tab.getFragment() : null));
		intent.putExtra("TAB_ID", message.getTabId());
		intent.putExtra("TAB_LABEL", tab != null ? tab.getLabel() : null);
		intent.putExtra("URL", message.getUrl());
		context.startActivity(intent);
	}

	public static void openSpecialTab(Context context, String fragmentName, String label, Bundle data) {
		Intent intent = new Intent(context, ActivitySelector.getActivityClass(fragmentName));
		intent.putExtra("TAB_FRAGMENT", fragmentName);
		intent.putExtra("TAB_LABEL", label);
		// These extras go in last, so a TAB_FRAGMENT or TAB_LABEL key inside data overrides the
		// values set above.
		intent.putExtras(data);
		context.startActivity(intent);
	}
}
