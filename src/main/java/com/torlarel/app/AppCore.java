/*
 * Runs first in the process. It publishes itself as the static instance, reads the settings once
 * through CachingManager, creates the shared image fetcher and sets up the permissions library. It
 * then counts started activities to notice when the app leaves the screen. Screens read settings
 * through getAppSettings and getUiSettings, and they share flags such as the campaign and messages
 * screen states through the setters. getInstance returns null until onCreate has run.
 */
package com.torlarel.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.torlarel.images.google.caching.ImageFetcherAccessor;
import com.torlarel.model.AppSettings;
import com.torlarel.model.Tab;
import com.torlarel.model.UiSettings;

import net.ralphpina.permissionsmanager.PermissionsManager;

/**
 * The app's Application: holds the settings shipped in res/raw/app_settings.json and the app-wide state that
 * the screens share.
 */
public class AppCore extends Application {

	/**
	 * Set in onCreate and read from anywhere in the process through getInstance.
	 */
	private static AppCore instance;

	private CachingManager cachingManager;
	private ImageFetcherAccessor imageFetcherAccessor;

	/**
	 * Stored by callers through the setters; both stay 0 until someone sets them.
	 */
	private int deviceWidth;
	private int deviceHeight;

	/**
	 * Set when the first activity is created; nothing in this class sets it back to false.
	 */
	private boolean appRunning;
	/**
	 * Set when the started count falls to zero; only setAppInBackground clears it.
	 */
	private boolean appInBackground;
	private boolean checkCampaignOnResume;
	private boolean campaignScreenActive;
	private boolean messagesScreenActive;

	/**
	 * Goes up on each activity start and down on each stop. A screen switch starts the new
	 * activity before stopping the old one, so the count stays above zero in between.
	 */
	private int startedActivities;

	public static AppCore getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before anything else so that getInstance works for everything called from here on.
		instance = this;

		// Reads and parses the settings now; a missing or broken resource throws here, so the app
		// cannot start without valid settings.
		cachingManager = new CachingManager(this);
		imageFetcherAccessor = new ImageFetcherAccessor();

		PermissionsManager.init(this);

		// These callbacks fire for every activity of the process, so the counts and flags here
		// span all screens.
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {

			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				appRunning = true;
			}

			@Override
			public void onActivityStarted(Activity activity) {
				startedActivities++;
			}

			@Override
			public void onActivityStopped(Activity activity) {
				// Pre-decrement: with one screen started, its stop takes the count from 1 to 0 and
				// marks the app as in background.
				if (--startedActivities == 0) {
					appInBackground = true;
				}
			}

			@Override
			public void onActivityResumed(Activity activity) {
			}

			@Override
			public void onActivityPaused(Activity activity) {
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
			}
		});
	}

	public CachingManager getCachingManager() {
		return cachingManager;
	}

	public AppSettings getAppSettings() {
		return cachingManager.getAppSettings();
	}

	/**
	 * The settings of the tab, else the app's own.
	 */
	public UiSettings getUiSettings(String tabId) {
		// getTab returns null for an unknown or null id, so getUiSettings("99") with no tab 99
		// falls back to the top-level settings.
		Tab tab = getAppSettings().getTab(tabId);
		return tab != null ? tab.getUiSettings() : getAppSettings().getUiSettings();
	}

	public ImageFetcherAccessor getImageFetcherAccessor() {
		return imageFetcherAccessor;
	}

	public boolean isWebFontActive() {
		return getAppSettings().isWebFontActive();
	}

	public int getDeviceWidth() {
		return deviceWidth;
	}

	public void setDeviceWidth(int deviceWidth) {
		this.deviceWidth = deviceWidth;
	}

	public int getDeviceHeight() {
		return deviceHeight;
	}

	public void setDeviceHeight(int deviceHeight) {
		this.deviceHeight = deviceHeight;
	}

	public boolean isAppRunning() {
		return appRunning;
	}

	public boolean isAppInBackground() {
		return appInBackground;
	}

	public void setAppInBackground(boolean appInBackground) {
		this.appInBackground = appInBackground;
	}

	public boolean isCheckCampaignOnResume() {
		return checkCampaignOnResume;
	}

	public void setCheckCampaignOnResume(boolean checkCampaignOnResume) {
		this.checkCampaignOnResume = checkCampaignOnResume;
	}

	public boolean isCampaignScreenActive() {
		return campaignScreenActive;
	}

	public void setCampaignScreenActive(boolean campaignScreenActive) {
		this.campaignScreenActive = campaignScreenActive;
	}

	public boolean isMessagesScreenActive() {
		return messagesScreenActive;
	}

	public void setMessagesScreenActive(boolean messagesScreenActive) {
		this.messagesScreenActive = messagesScreenActive;
	}
}
