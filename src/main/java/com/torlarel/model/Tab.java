/*
 * One entry of the settings' tabs array. Missing id, label or fragment keys become empty strings,
 * and bgColor and bgUrl in the same entry make up the tab's own UiSettings.
 */
package com.torlarel.model;

import org.json.JSONObject;

public class Tab {

	private final String id;
	private final String label;
	private final String fragment;
	private final UiSettings uiSettings;

	public Tab(JSONObject json) {
		id = json.optString("id");
		label = json.optString("label");
		fragment = json.optString("fragment");
		uiSettings = new UiSettings(json);
	}

	public String getId() {
		return id;
	}

	public String getLabel() {
		return label;
	}

	public String getFragment() {
		return fragment;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}
}
