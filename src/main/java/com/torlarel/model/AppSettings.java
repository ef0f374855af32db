/*
 * Built once from the parsed root object. Top-level keys fill the scalar fields and the app's own
 * UiSettings, and each entry of the tabs array becomes a Tab. Lookups scan the tab list in file
 * order and return the first match or null.
 */
package com.torlarel.model;

import android.widget.ImageView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's settings, as res/raw/app_settings.json gives them.
 */
public class AppSettings {

	private final String appCode;
	private final String serverUrl;
	private final boolean webFontActive;
	private final ImageView.ScaleType scaleType;
	private final boolean checkCampaignOnResume;
	private final String messageLinkedTab;
	private final UiSettings uiSettings;
	private final List<Tab> tabs = new ArrayList<>();

	public AppSettings(JSONObject json) {
		// With a null fallback a missing key yields null, whereas serverUrl, which has no
		// fallback, yields an empty string.
		appCode = json.optString("appCode", null);
		serverUrl = json.optString("serverUrl");
		webFontActive = json.optBoolean("webFont");
		// valueOf throws IllegalArgumentException for a name outside ImageView.ScaleType, which
		// CachingManager turns into an IllegalStateException; a missing key gives CENTER_CROP.
		scaleType = ImageView.ScaleType.valueOf(json.optString("scaleType", "CENTER_CROP"));
		checkCampaignOnResume = json.optBoolean("checkCampaignOnResume");
		messageLinkedTab = json.optString("messageLinkedTab", null);
		// The app-level background reads bgColor and bgUrl from the same root object.
		uiSettings = new UiSettings(json);

		JSONArray tabsJson = json.optJSONArray("tabs");
		// A missing tabs key leaves the list empty instead of failing.
		for (int i = 0; tabsJson != null && i < tabsJson.length(); i++) {
			tabs.add(new Tab(tabsJson.optJSONObject(i)));
		}
	}

	public String getAppCode() {
		return appCode;
	}

	public String getServerUrl() {
		return serverUrl;
	}

	public boolean isWebFontActive() {
		return webFontActive;
	}

	public ImageView.ScaleType getScaleType() {
		return scaleType;
	}

	public boolean isCheckCampaignOnResume() {
		return checkCampaignOnResume;
	}

	public String getMessageLinkedTab() {
		return messageLinkedTab;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	/**
	 * The tab with that id, or null when the app has none.
	 */
	public Tab getTab(String tabId) {
		for (Tab tab : tabs) {
			// Ids are never null, because optString gives an empty string for a missing id, so a
			// null tabId matches no tab.
			if (tab.getId().equals(tabId)) {
				return tab;
			}
		}
		return null;
	}

	/**
	 * The tab whose fragment is the messages screen.
	 */
	public Tab getMessagesTab() {
		for (Tab tab : tabs) {
			// Matches on the fragment name, not the id; when several tabs have it, the first in
			// file order wins.
			if ("messagesviewcontroller".equals(tab.getFragment())) {
				return tab;
			}
		}
		return null;
	}
}
