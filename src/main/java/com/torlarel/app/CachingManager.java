/*
 * Parses the settings resource once, in the constructor, into an AppSettings that every later
 * getter returns; AppCore builds one per process in onCreate.
 */
package com.torlarel.app;

import android.content.Context;

import com.torlarel.layout.R;
import com.torlarel.model.AppSettings;

import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Holds the app's data as shipped in res/raw/app_settings.json, read once.
 */
public class CachingManager {

	private final AppSettings appSettings;

	public CachingManager(Context context) {
		// try-with-resources closes the stream even when parsing fails. Any error, including a
		// JSON error or an unknown scaleType, becomes an IllegalStateException that keeps the
		// cause.
		try (InputStream in = context.getResources().openRawResource(R.raw.app_settings)) {
			appSettings = new AppSettings(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException("res/raw/app_settings.json cannot be read", e);
		}
	}

	public AppSettings getAppSettings() {
		return appSettings;
	}

	public String getAppCode() {
		return appSettings.getAppCode();
	}
}
