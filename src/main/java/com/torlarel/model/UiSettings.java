package com.torlarel.model;

import android.graphics.Color;

import org.json.JSONObject;

/**
 * The background of a tab or of the app.
 */
public class UiSettings {

	private final Integer bgColor;
	private final String bgUrl;

	public UiSettings(JSONObject json) {
		// A missing key gives null. parseColor throws IllegalArgumentException on a colour it
		// cannot read. Example: "#801A237E" is stored as 0x1A237E.
		String color = json.optString("bgColor", null);
		// Plain RGB: the alpha bits stay clear.
		bgColor = color != null ? Color.parseColor(color) & 0xFFFFFF : null;
		bgUrl = json.optString("bgUrl", null);
	}

	public Integer getBgColor() {
		return bgColor;
	}

	public String getBgUrl() {
		return bgUrl;
	}
}
