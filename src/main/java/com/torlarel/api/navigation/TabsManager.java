package com.torlarel.api.navigation;

import com.torlarel.app.AppCore;

public class TabsManager {

	private static final TabsManager instance = new TabsManager();

	public static TabsManager getInstance() {
		return instance;
	}

	/**
	 * True when the app's settings hold that tab.
	 */
	public boolean isActiveTab(String tabId) {
		// Matches by tab id. An id the settings lack, or null, gives false.
		return AppCore.getInstance().getAppSettings().getTab(tabId) != null;
	}
}
