/*
 * Gives its activities a shared base: a full-screen background image or color behind the content,
 * a status bar tint, a lazily created progress dialog, a photo/video picker dialog with permission
 * handling, and campaign checks and tab-access reports run as background tasks. On create, resume
 * and configuration change, device sizes are recomputed into AppCore before loadBackground runs,
 * because the fetch and scaling read those sizes. loadBackground resolves a URL and asks
 * ImageFetcher for the image; the callback scales it and hands it to onBackgroundLoaded, which
 * drops stale or repeated results and draws on the UI thread. A broadcast receiver registered in
 * onResume and unregistered in onPause routes message and campaign pushes to handlePushFromIntent
 * and checkCampaign.
 */
package com.torlarel.common.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.torlarel.api.interfaces.BackgroundInterface;
import com.torlarel.api.navigation.TabsManager;
import com.torlarel.app.ActivitySelector;
import com.torlarel.app.AppCore;
import com.torlarel.app.DataSource;
import com.torlarel.app.UnModalAsyncTask;
import com.torlarel.common.components.BZProgressDialog;
import com.torlarel.common.entities.NetworkResultEntity;
import com.torlarel.common.localization.BZLayoutInflater;
import com.torlarel.common.social.stats.UserStatsProfile;
import com.torlarel.common.social.ui.SharingOnActivityResultListener;
import com.torlarel.constants.AppConstants;
import com.torlarel.images.google.caching.DefaultImageLoadCallback;
import com.torlarel.images.google.caching.ImageFetcher;
import com.torlarel.images.google.caching.ImageLoadParams;
import com.torlarel.layout.R;
import com.torlarel.messages.BZMessageDatabase;
import com.torlarel.messages.BZMessageEntity;
import com.torlarel.model.UiSettings;
import com.torlarel.storage.StorageException;
import com.torlarel.utils.BitmapUtils;
import com.torlarel.utils.ColorUtils;
import com.torlarel.utils.StringUtils;
import com.torlarel.utils.TabUtils;
import com.torlarel.utils.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.ralphpina.permissionsmanager.PermissionsManager;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Subclasses get the background wrapper only if they call setContentView(int). They can switch off
 * the campaign check and the tab-access report through the two boolean hooks near the end.
 */
public abstract class CommonBackgroundFragmentActivity extends FragmentActivity implements BackgroundInterface, AppConstants {

	/**
	 * Used as the TAB_ID extra when a campaign page is opened, since that page belongs to no tab.
	 */
	protected static final String NO_TAB_DEFINED = "-1";

	/**
	 * Brightness threshold for updateStatusBarColor; backgrounds at or above it keep the system
	 * status bar as it is.
	 */
	private static float STATUSBAR_WHITE_BRIGHTNESS_LIMIT_VALUE = 0.7f;

	protected ImageFetcher mImageFetcher;
	protected UiSettings mUISettings;

	protected String mTabId;
	protected String mCatId;
	protected String mItemId;

	protected ImageView	backgroundImageView;

	/**
	 * Set true once onBackgroundLoaded has drawn an image or applied a color. While it is true,
	 * the color is not repainted before a fetch and the fetcher's onClearImage is ignored, so the
	 * old image stays until the new one arrives.
	 */
	protected boolean mIsBackgroundLoaded = false;

	private String mBGUrl;
	/**
	 * URL of the bitmap last drawn. loadBackground uses it to skip reloading the same URL, and
	 * onBackgroundLoaded uses it to skip redrawing it; it is set only when a bitmap is actually
	 * shown, never on the color-only path.
	 */
	private String mLastBGUrl;

	/**
	 * Kept from the last openChoosePhotoDialog call so the dialog can be reopened with the same
	 * targets once camera permission is granted.
	 */
	private Fragment mTakeMediaFragment;
	private Runnable mTakePhotoRunnable;
	private Runnable mTakeVideoRunnable;
	private Runnable mCallRunnable;

	private BZProgressDialog mProgressDialog;

	/**
	 * While true, hideProgress leaves the dialog up, including the hide in onPause; only
	 * hidePersistentProgress clears it.
	 */
	private boolean persistentProgressDialog;

	protected ViewGroup mContentView;

	/**
	 * Read by defineDeviceParams to decide which screen side counts as width.
	 */
	private int orientation;

	private BZLayoutInflater mInflater;

	protected String TAG = getClass().getSimpleName();

	/**
	 * Storage action waiting for a permission grant; onRequestPermissionsResult replays it for
	 * request code 8, and mCallRunnable for code 9.
	 */
	private Runnable mStorageRunnable;

	private SharingOnActivityResultListener sharingOnActivityResultListener;

	/**
	 * Listens only between onResume and onPause, so pushes that arrive while the activity is
	 * paused are not handled here.
	 */
	private BroadcastReceiver mPushReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) {
				return;
			}

			String action = intent.getAction();

			if (TextUtils.equals(action, "message_action_update_message_list")) {
				// handle incoming message.
				handlePushFromIntent(intent);
			} else if (TextUtils.equals(action, "message_action_check_campaign")) {
				// A campaign check is skipped unless AppCore reports the app as running, so no
				// campaign page opens from a stale activity.
				if (!AppCore.getInstance().isAppRunning()) {
					return;
				}

				checkCampaign();
			}
		}
	};

	/**
	 * defineDeviceParams must run before init, because subclasses may start background loads that
	 * read the device sizes from AppCore.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		orientation = getResources().getConfiguration().orientation;
		defineDeviceParams();

		init();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		orientation = newConfig.orientation;

		// The flag and the last shown URL are cleared so the next load repaints for the new
		// orientation; device sizes are recomputed first because the fetch and scaling read them.
		mIsBackgroundLoaded = false;
		mLastBGUrl = null;
		defineDeviceParams();
		loadBackground();
	}

	@Override
	protected void attachBaseContext(Context newBase) {

		// When web fonts are active, the base context is wrapped by the Calligraphy wrapper so
		// inflated text views can pick up custom fonts.
		if (AppCore.getInstance().isWebFontActive()) {
			super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
		}
		else {
			super.attachBaseContext(newBase);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Sizes are recomputed on every resume because the orientation may have changed while
		// another activity was in front.
		orientation = getResources().getConfiguration().orientation;
		defineDeviceParams();

		loadBackground();
		// Paired with the unregister in onPause; Android throws IllegalArgumentException when a
		// receiver that is not registered is unregistered, so the two calls must stay balanced.
		registerPushReceiver();
	}

	@Override
	protected void onPause() {
		super.onPause();

		unregisterPushReciver();
		hideProgress();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the request and result codes are forwarded; the result Intent is not passed to the
		// sharing listener.
		if (sharingOnActivityResultListener != null) {
			sharingOnActivityResultListener.onActivityResult(requestCode, resultCode);
		}
	}

	/**
	 * Derives the usable screen size for the current orientation and stores it in AppCore, minus
	 * the status bar height. For example, a 1080x1920 display with a 63 px status bar gives
	 * 1080x1857 in portrait and 1920x1017 in landscape.
	 */
	private void defineDeviceParams() {

		Display display = getWindowManager().getDefaultDisplay();

		Point size = new Point();
		display.getSize(size);
		int deviceWidth = size.x;
		int deviceHeight = size.y;

		// Compute statusbar height
		int statusbarHeight = 0;
		// The status bar height is read from the platform dimen resource; if the resource is
		// missing, the id is 0 and nothing is subtracted.
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			statusbarHeight = getResources().getDimensionPixelSize(resourceId);
		}

		int width;
		int height;

		// The shorter side is taken as width in portrait and the longer side in landscape,
		// whatever order getSize reported them in.
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			width = (deviceWidth < deviceHeight) ? deviceWidth : deviceHeight;
			height = (deviceWidth > deviceHeight) ? deviceWidth : deviceHeight;
		}
		else {
			width = (deviceWidth > deviceHeight) ? deviceWidth : deviceHeight;
			height = (deviceWidth < deviceHeight) ? deviceWidth : deviceHeight;
		}

		AppCore.getInstance().setDeviceWidth(width);
		AppCore.getInstance().setDeviceHeight(height - statusbarHeight);
	}

	@Override
	public void setContentView(int layoutResID) {
		// Wraps the inflated layout in a FrameLayout whose first child is a center-cropped
		// ImageView. The background therefore draws behind the content, and onBackgroundLoaded
		// draws into this view instead of onto the window decor.
		mContentView = (ViewGroup) BZLayoutInflater.inflate(this, layoutResID, null);

		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		FrameLayout decorLayout = new FrameLayout(this);

		backgroundImageView = new ImageView(this);

		decorLayout.setLayoutParams(layoutParams);
		backgroundImageView.setLayoutParams(layoutParams);
		mContentView.setLayoutParams(layoutParams);

		backgroundImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

		// The order of adding sets the stacking: the background view is added first so the content
		// is drawn on top of it.
		decorLayout.addView(backgroundImageView);
		decorLayout.addView(mContentView);
		// This calls the View overload of setContentView, not this int overload again.
		setContentView(decorLayout);
	}

	public void setSharingOnActivityResultListener(SharingOnActivityResultListener listener) {
		this.sharingOnActivityResultListener = listener;
	}

	private void init() {
		// The image fetcher is shared through AppCore rather than created per activity.
		mImageFetcher = AppCore.getInstance().getImageFetcherAccessor().getImageFetcher();

		initSettingsData();

		// initSettingsData runs first because it fills mTabId; without a tab id no access report
		// is sent.
		if (mTabId != null && isTabAccessReportEnabled()) {
			TabAccessReportTask task = new TabAccessReportTask(this, new ArrayList<WeakReference<View>>());
			task.execute(new Map[0]);
		}
	}

	protected void initSettingsData() {
		if (getIntent() == null) {
			return;
		}

		// Tab, section and item ids come from the launching Intent extras; any of them may be
		// null.
		mTabId = getIntent().getStringExtra("TAB_ID");
		mCatId = getIntent().getStringExtra("SECTION_ID");
		mItemId = getIntent().getStringExtra("ITEM_ID");
		// UI settings are looked up by tab id, so the background URL, color and status bar tint
		// all follow the tab that opened this screen.
		mUISettings = AppCore.getInstance().getUiSettings(mTabId);
	}

	public boolean isTablet() {
		// Counts both the large and the xlarge screen-size classes as tablets.
		boolean xlarge = ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
		boolean large = ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);

		return (xlarge || large);

	}

	public LinearLayout.LayoutParams getButtonLayoutParams() {
		LinearLayout.LayoutParams params;

		// Both branches return full-width params of button_height; only the dimen used for the
		// left and right margins differs.
		if (isTablet()) {
			int width = AppCore.getInstance().getDeviceWidth() / 3;
			int height = getResources().getDimensionPixelSize(R.dimen.button_height);
			int justify = getResources().getDimensionPixelSize(R.dimen.common_padding_small2);
			params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);

			params.setMargins(justify, 0, justify, 0);

		}
		else {
			int height = getResources().getDimensionPixelSize(R.dimen.button_height);
			int justify = getResources().getDimensionPixelSize(R.dimen.common_padding_medium1);
			params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);

			params.setMargins(justify, 0, justify, 0);
		}
		return params;
	}

	public ImageFetcher getImageFetcher() {
		return mImageFetcher;
	}

	public String getTabId() {
		return mTabId;
	}

	public String getCatId() {
		return mCatId;
	}

	public String getItemId() {
		return mItemId;
	}

	public UiSettings getUiSettings() {
		return mUISettings;
	}

	public void setUiSettings(UiSettings uiSettings) {
		mUISettings = uiSettings;
	}

	public String getPageTitle() {
		// Campaign pages are opened with an empty TAB_LABEL, so they get an empty title here.
		return getIntent().getStringExtra("TAB_LABEL");
	}

	@Override
	public View getBackgroundView() {
		return getDecorView();
	}

	public View getDecorView() {
		if (getWindow() != null)
			return getWindow().getDecorView();
		return null;
	}

	public void updateStatusBarColor() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return;
		}

		// No color, or light backgrounds (brightness at or above 0.7), leave the status bar untouched;
		// darker ones get the background color with alpha 0x4C, about 30% opacity.
		if (mUISettings == null || mUISettings.getBgColor() == null) {
			return;
		}

		// For example, a background with brightness 0.8 leaves the status bar unchanged, while one
		// with brightness 0.3 tints it.
		if (ColorUtils.getColorBrightness(mUISettings.getBgColor()) >= STATUSBAR_WHITE_BRIGHTNESS_LIMIT_VALUE) {
			return;
		}

		Window window = getWindow();

		// Translucent status must be cleared and system bar backgrounds enabled, or
		// setStatusBarColor has no visible effect.
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

		// The OR only adds alpha bits: 0x00336699 becomes 0x4C336699, and any alpha bits already
		// present in the color stay set.
		window.setStatusBarColor(0x4C000000 | mUISettings.getBgColor());
	}

	public boolean hasBackground() {
		return !TextUtils.isEmpty(getBackgroundURL());
	}

	@Override
	public String getBackgroundURL() {

		// Resolves the URL lazily in order: the cached field, then the BG_URL_EXTRA Intent extra,
		// then the tab's UiSettings. The first non-empty value is cached, so later changes to the
		// Intent or settings are not seen.
		if (StringUtils.isEmpty(mBGUrl) && getIntent() != null) {
			mBGUrl = getIntent().getStringExtra("BG_URL_EXTRA");
		}

		if (StringUtils.isEmpty(mBGUrl) && mUISettings != null) {
			mBGUrl = mUISettings.getBgUrl();
		}

		return mBGUrl;
	}

	@Override
	public void setBackgroundURL(String url) {
		// Empty URLs are ignored, so a blank value cannot erase a known background. Writing the
		// Intent extra keeps the URL for later getBackgroundURL lookups on this Intent.
		if (StringUtils.isNotEmpty(url) && getIntent() != null) {
			getIntent().putExtra("BG_URL_EXTRA", url);

			mBGUrl = url;
		}
	}

	@Override
	public void loadBackground() {
		if (getBackgroundView() != null) {
			loadBackground(getBackgroundURL());
		}
	}

	protected void loadBackground(final String url) {
		// Calling this with the result of getBackgroundURL rewrites the same value; an explicit
		// URL from a subclass replaces the cached one.
		setBackgroundURL(url);

		updateStatusBarColor();

		// With no view to draw on, the load is still reported as finished, with no bitmap.
		if (getBackgroundView() == null) {
			onBackgroundLoaded(url, null);
			return;
		}

		// An empty URL skips the fetch and goes straight to onBackgroundLoaded with a null bitmap,
		// which applies the background color instead.
		if (StringUtils.isNotEmpty(url)) {
			// If not initialized set background color before actual image load.
			if (!TextUtils.equals(url, mLastBGUrl)) {

				// On first load the tab color is painted at once so the screen is not blank while
				// the image downloads.
				if (!mIsBackgroundLoaded) {
					if (backgroundImageView != null) {
						ViewUtils.setRootBgColor(backgroundImageView, mUISettings);
					}
					else {
						ViewUtils.setRootBgColor(getBackgroundView(), mUISettings);
					}
				}

			}
			else {
				// The URL matches the bitmap already shown, so nothing is fetched again;
				// onConfigurationChanged clears mLastBGUrl to force a reload.
				return;
			}

			final ImageLoadParams params = new ImageLoadParams();
			params.setView(getBackgroundView());
			params.setLoadCallback(new DefaultImageLoadCallback(this) {

				@Override
				public void onImageLoaded(String url, final Bitmap bgBitmap, View v) {
					// Scaling uses the device size computed by defineDeviceParams, so a load
					// started before a rotation may be scaled for the old size; a null bitmap is
					// dropped without a call.
					if (bgBitmap != null) {
						Bitmap bitmap = BitmapUtils.getScaledBitmap(bgBitmap, AppCore.getInstance().getDeviceWidth(),
								AppCore.getInstance().getDeviceHeight());

						onBackgroundLoaded(url, bitmap);
					}
				}

				@Override
				public void onClearImage(String imageUrl, View view) {
					// Once a background has been drawn, clear requests are ignored, so the old
					// image stays until the new one replaces it.
					if (!mIsBackgroundLoaded) {
						super.onClearImage(imageUrl, view);
					}
				}

			});

			params.setTint(null); // no tint

			params.setUrl(url);

			params.setSettings(mUISettings);

			// Explicit target width and height are passed only when the background view is the
			// window decor view, which is what getBackgroundView returns in this class.
			if (getBackgroundView() == getDecorView()) {
				params.setWidth(AppCore.getInstance().getDeviceWidth());
				params.setHeight(AppCore.getInstance().getDeviceHeight());
				params.setImageType(0);
			}
			else {
				params.setImageType(6);
			}

			params.setImageScaleType(AppCore.getInstance().getAppSettings().getScaleType());

			mImageFetcher.loadImage(params);
		}
		else {
			// An empty URL reaches onBackgroundLoaded with a null bitmap, which applies the color
			// fallback.
			onBackgroundLoaded(url, null);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onBackgroundLoaded(String imgUrl, final Bitmap bgBitmap) {

		// Results are checked against the URL wanted now, because an earlier, slower fetch can
		// finish after a newer one.
		String backgroundURL = getBackgroundURL();

		if (backgroundURL != null) {
			backgroundURL = backgroundURL.replaceAll("https", "http");
		}

		// Check if it is the same url.
		if (!TextUtils.equals(imgUrl, backgroundURL) && imgUrl != null && backgroundURL != null) {
			// A stale result is dropped only when both URLs are known and differ; if either is
			// null, it is accepted.
			return;
		}

		// Skips redrawing when the same URL has already been drawn.
		if (mIsBackgroundLoaded && TextUtils.equals(imgUrl, mLastBGUrl)) {
			return;
		}

		// Image callbacks may arrive off the main thread, so all view changes are posted to the UI
		// thread.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					if (bgBitmap != null) {
						if (mUISettings != null && mUISettings.getBgColor() != null) {
							BitmapUtils.replacePixels(bgBitmap, mUISettings.getBgColor());
						}

						// The wrapper ImageView set up by setContentView is preferred; without it,
						// the bitmap becomes the decor view's background drawable.
						if (backgroundImageView != null) {
							backgroundImageView.setImageBitmap(bgBitmap);

							mLastBGUrl = imgUrl;
						}
						else {
							// This path covers activities that never called setContentView(int),
							// so backgroundImageView is still null.
							View bgView = getBackgroundView();

							if (bgView != null) {
								bgView.setBackgroundDrawable(new BitmapDrawable(bgBitmap));

								mLastBGUrl = imgUrl;
							}
						}

					}
					else {
						// try to apply color.

						ViewUtils.setRootBgColor(getBackgroundView(), mUISettings);
					}

					// Set on both the bitmap path and the color path, so later loads skip the
					// early color repaint and ignore clear requests.
					mIsBackgroundLoaded = true;

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void showPersistentProgress() {
		// The flag is set before showing so the hideProgress call in onPause cannot dismiss this
		// dialog.
		persistentProgressDialog = true;
		showProgress();
	}

	public void showProgress() {
		try {
			// One dialog is created on first use and reused; show errors, such as showing after
			// the window is gone, are printed and ignored.
			if (mProgressDialog == null) {
				mProgressDialog = new BZProgressDialog(CommonBackgroundFragmentActivity.this);
			}

			mProgressDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void hidePersistentProgress() {
		persistentProgressDialog = false;
		hideProgress();
	}

	public void hideProgress() {
		try {
			// Dismisses only a dialog that is showing and not marked persistent; otherwise the
			// call does nothing.
			if (mProgressDialog != null && mProgressDialog.isShowing() && !persistentProgressDialog) {
				mProgressDialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void openChoosePhotoDialog(Fragment fragment, Runnable takePhotoRunnable, Runnable takeVideoRunnable) {

		openChoosePhotoDialog(fragment, takePhotoRunnable, takeVideoRunnable, null, true);
	}

	public void openChoosePhotoDialog(Fragment fragment, Runnable takePhotoRunnable, Runnable takeVideoRunnable,

	final Runnable cancelRunnable, boolean cancelable) {
		// Stored so onRequestPermissionsResult can reopen the dialog; the reopened dialog uses the
		// short overload, so it has no cancel action and is cancelable.
		mTakeMediaFragment = fragment;
		mTakePhotoRunnable = takePhotoRunnable;
		mTakeVideoRunnable = takeVideoRunnable;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		final View dialogView = ViewUtils.loadLayout(this, R.layout.email_photo_dialog);

		builder.setView(dialogView);
		builder.setCancelable(cancelable);

		final AlertDialog dialog = builder.create();

		Button takePhotoButton = dialogView.findViewById(R.id.take_photo_button);
		Button takeVideoButton = dialogView.findViewById(R.id.take_video_button);
		Button chooseImageFromLibraryButton = dialogView.findViewById(R.id.choose_image_from_library_button);
		Button chooseVideoFromLibraryButton = dialogView.findViewById(R.id.choose_video_from_library_button);

		Button emailPhotoCancelButton = dialogView.findViewById(R.id.email_photo_cancel);

		takePhotoButton.setText(getString(R.string.take_photo));
		takeVideoButton.setText(getString(R.string.take_video));
		chooseImageFromLibraryButton.setText(getString(R.string.choose_image_from_library));
		chooseVideoFromLibraryButton.setText(getString(R.string.choose_video_from_library));

		emailPhotoCancelButton.setText(getString(R.string.cancel));

		// Each camera button and its matching library button are shown only when a runnable for
		// that media type is given.
		if (takePhotoRunnable != null) {
			takePhotoButton.setVisibility(View.VISIBLE);
			takePhotoButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();

					// Without camera permission the runnable does not run now: a request with code
					// 1 is made, and onRequestPermissionsResult reopens this dialog after a grant.
					if (checkCameraPermission(true)) {
						takePhotoRunnable.run();
					}
				}
			});

			chooseImageFromLibraryButton.setVisibility(View.VISIBLE);
		}
		else {
			takePhotoButton.setVisibility(View.GONE);

			chooseImageFromLibraryButton.setVisibility(View.GONE);
		}

		if (takeVideoRunnable != null) {
			takeVideoButton.setVisibility(View.VISIBLE);
			takeVideoButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();

					if (checkCameraPermission(true)) {
						takeVideoRunnable.run();
					}
				}
			});
			chooseVideoFromLibraryButton.setVisibility(View.VISIBLE);

		}
		else {
			takeVideoButton.setVisibility(View.GONE);

			chooseVideoFromLibraryButton.setVisibility(View.GONE);
		}

		// Library listeners are attached even when their buttons are hidden; they go through the
		// storage check, which runs the picker at once if access is granted or keeps it for replay
		// after the grant.
		chooseImageFromLibraryButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();

				checkStoragePermission(true, new Runnable() {

					@Override
					public void run() {
						// Request code 4 marks images and 5 marks videos; whichever component
						// started the picker receives the result.
						chooseFromLibrary(CommonBackgroundFragmentActivity.this, fragment, "image/*", 4);
					}
				});
			}
		});

		chooseVideoFromLibraryButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();

				checkStoragePermission(true, new Runnable() {

					@Override
					public void run() {
						chooseFromLibrary(CommonBackgroundFragmentActivity.this, fragment, "video/*", 5);
					}
				});

			}
		});

		emailPhotoCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The showing check makes a second tap do nothing, so cancelRunnable runs at most
				// once per dialog.
				if (dialog.isShowing()) {
					dialog.dismiss();

					if (cancelRunnable != null) {
						cancelRunnable.run();
					}
				}
			}
		});
		dialog.show();
	}

	private void chooseFromLibrary(Activity activity, Fragment fragment, String mediaMIMEType, int requestCode) {
		Intent pickIntent;

		// Before KitKat a plain GET_CONTENT with the MIME type is used. Later versions use the
		// document picker, restricted to openable items, with EXTRA_MIME_TYPES carrying the
		// requested type.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
			pickIntent.setType(mediaMIMEType);

		}
		else {
			pickIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			pickIntent.addCategory(Intent.CATEGORY_OPENABLE);
			pickIntent.setType("image/*");
			pickIntent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{mediaMIMEType});
		}

		// With a fragment, the result goes to that fragment's onActivityResult; otherwise to this
		// activity's.
		if (fragment != null) {
			fragment.startActivityForResult(Intent.createChooser(pickIntent, activity.getString(R.string.choose_from_library)), requestCode);
		}
		else {
			activity.startActivityForResult(Intent.createChooser(pickIntent, activity.getString(R.string.choose_from_library)), requestCode);
		}
	}


	protected void openCampaign(String url) {

		// Skipped while a campaign screen is already showing, so a second push or resume does not
		// stack campaign pages.
		if (AppCore.getInstance().isCampaignScreenActive()) {
			return;
		}

		// Open a webview to show the campaign.

		Intent intent = new Intent(this, ActivitySelector.getActivityClass("WEB_VIEW_SINGLE_FRAGMENT"));
		intent.putExtra("URL", url);
		intent.putExtra("TAB_FRAGMENT", "WEB_VIEW_SINGLE_FRAGMENT");
		// The campaign page is opened as a single web-view fragment with no tab, inside the app,
		// with printing off and the campaign flag set.
		intent.putExtra("TAB_ID", NO_TAB_DEFINED);
		intent.putExtra("TAB_LABEL", "");
		intent.putExtra("USE_NATIVE_BROWSER", false);
		intent.putExtra("ALLOW_PRINTING", false);
		intent.putExtra("IS_CAMPAIGN", true);
		startActivity(intent);
	}

	protected void checkCampaignOnResume() {

		// The background flag is read and then reset before the enabled check, so it is cleared
		// even when a subclass disables campaign review.
		boolean appInBackground = AppCore.getInstance().isAppInBackground();

		AppCore.getInstance().setAppInBackground(false);

		if (!isCampaignReviewEnabled()) {
			return;
		}

		// && binds tighter than ||: a check runs when one is pending in AppCore, or when the app
		// is returning from background and the app setting asks for it.
		if (AppCore.getInstance().isCheckCampaignOnResume() || appInBackground && AppCore.getInstance().getAppSettings().isCheckCampaignOnResume()) {
			// The pending flag is cleared before the task starts, so only one resume triggers it.
			AppCore.getInstance().setCheckCampaignOnResume(false);

			checkCampaign();
		}
	}

	public void checkCampaignOnReedeem() {
		if (!isCampaignReviewEnabled()) {
			return;
		}
		checkCampaign();
	}

	protected void checkCampaign() {
		// Returns early while a campaign screen is active, so no network request is made then.
		if (AppCore.getInstance().isCampaignScreenActive()) {
			return;
		}
		CheckCampaignTask task = new CheckCampaignTask(CommonBackgroundFragmentActivity.this, new ArrayList<WeakReference<View>>());

		task.execute(new Map[0]);

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == 1) {
			// Re-checks without requesting again, so a denial does not loop into another
			// permission prompt.
			if (checkCameraPermission(false)) {
				openChoosePhotoDialog(mTakeMediaFragment, mTakePhotoRunnable, mTakeVideoRunnable);
			}
		}
		else if (requestCode == 8) {
			// Re-checks storage without a new request; if access is now granted, the action saved
			// in mStorageRunnable runs.
			checkStoragePermission(false, mStorageRunnable);
		}
		else if (requestCode == 9) {
			checkCallPermission(false, mCallRunnable);
		}

		// Forward the result to the fragments as well.
		List<Fragment> fragments = getSupportFragmentManager().getFragments();

		// Every attached fragment gets the result too, whether or not this activity handled the
		// code.
		if (fragments != null) {
			for (Fragment fragment : fragments) {
				fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
	}

	private boolean checkCameraPermission(boolean request) {
		if (!PermissionsManager.get().isCameraGranted()) {
			// Request code 1 here is the code onRequestPermissionsResult listens for to reopen the
			// media dialog.
			if (request) {
				PermissionsManager.get().requestPermission(CommonBackgroundFragmentActivity.this, 1, "android.permission.CAMERA");
			}

			return false;
		}

		return true;
	}

	private boolean checkStoragePermission(boolean request, final Runnable storageRunnable) {
		if (!PermissionsManager.get().isStorageGranted()) {
			// The action is saved only when a request is made, so the replay in
			// onRequestPermissionsResult runs the action from the last request.
			if (request) {
				PermissionsManager.get().requestStoragePermission(CommonBackgroundFragmentActivity.this);
				this.mStorageRunnable = storageRunnable;
			}

			return false;
		}

		// If access is already granted, the action runs at once, before this method returns true.
		storageRunnable.run();

		return true;
	}

	public boolean checkCallPermission(boolean request, final Runnable callRunnable) {
		if (!PermissionsManager.get().isCallingGranted()) {
			if (request) {
				PermissionsManager.get().requestCallingPermission(CommonBackgroundFragmentActivity.this);
				this.mCallRunnable = callRunnable;
			}

			return false;
		}

		callRunnable.run();

		return true;
	}

	protected boolean isCampaignReviewEnabled() {
		return true;
	}

	protected boolean isTabAccessReportEnabled() {
		return true;
	}

	/**
	 * Asks the server whether a campaign page should be shown and, if a URL comes back, opens it
	 * with openCampaign; progress is shown through the activity's dialog.
	 */
	private class CheckCampaignTask extends UnModalAsyncTask<Map<String, String>, Void, String> {

		public CheckCampaignTask(CommonBackgroundFragmentActivity activity, List<WeakReference<View>> containers) {
			super(activity, containers);
		}

		@Override
		protected String doInBackground(Map<String, String>... params) {

			NetworkResultEntity resultEntity = new NetworkResultEntity();

			String url = "campaigns/campaign_review_check.php?";

			String content = DataSource.getInstance().getData(url, true, params);

			String campaignReviewUrl = null;

			// The response must be a JSON array. The URL is read from the campaignReviewUrl field
			// of the first element; an empty array or a parse error leaves it null.
			if (StringUtils.isNotEmptyResponse(content)) {
				try {
					JSONArray resultArray = new JSONArray(content);

					if (resultArray.length() > 0) {
						JSONObject jsonObject = resultArray.getJSONObject(0);

						campaignReviewUrl = jsonObject.getString("campaignReviewUrl");
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			return campaignReviewUrl;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// A null result, from an empty response or any parse failure, opens nothing.
			if (activity != null && result != null) {
				openCampaign(result);
			}
		}

		@Override
		protected void showProgress() {
			if (activity != null) {
				activity.showProgress();
			}
		}

		@Override
		protected void hideProgress() {
			if (activity != null) {
				activity.hideProgress();
			}
		}

		/**
		 * Placing the progress bar shows the same shared dialog as showProgress.
		 */
		@Override
		protected void placeProgressBar() {
			if (activity != null) {
				activity.showProgress();
			}
		}
	}

	/**
	 * Reports to the server that this tab, and optionally its section and item, was opened. Its
	 * progress hooks do nothing, so the report runs with no visible progress.
	 */
	private class TabAccessReportTask extends UnModalAsyncTask<Map<String, String>, Void, Boolean> {

		public TabAccessReportTask(CommonBackgroundFragmentActivity activity, List<WeakReference<View>> containers) {
			super(activity, containers);
		}

		@Override
		protected Boolean doInBackground(Map<String, String>... params) {

			NetworkResultEntity resultEntity = new NetworkResultEntity();

			String appCode = AppCore.getInstance().getCachingManager().getAppCode();

			boolean result = false;

			// No request is sent without both an app code and a tab id; the result is then false.
			if (!TextUtils.isEmpty(appCode) && !TextUtils.isEmpty(mTabId)) {

				// For example, app code abc, tab 12 and section 3 give
				// tab_accessed.php?app_code=abc&tab_id=12&cat_id=3.
				String url = String.format("tab_accessed.php?app_code=%s&tab_id=%s", appCode, mTabId);
				if (StringUtils.isNotEmpty(mCatId)) {
					url += String.format("&cat_id=%s", mCatId);
				}

				if (StringUtils.isNotEmpty(mItemId)) {
					url += String.format("&item_id=%s", mItemId);
				}

				String content = DataSource.getInstance().getData(url, true, params);

				if (StringUtils.isNotEmptyResponse(content)) {
					try {
						JSONObject jsonObject = new JSONObject(content);

						// Success needs a "status" field equal to 1; any other value, a missing
						// field or a non-object response counts as failure.
						if (jsonObject.has("status") && jsonObject.getInt("status") == 1) {
							result = true;
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			return result;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			if (activity != null) {

				if (result) {
					// success

				}
				else {
					// failed.
				}

			}
		}

		@Override
		protected void showProgress() {

		}

		@Override
		protected void hideProgress() {

		}

		@Override
		protected void placeProgressBar() {

		}
	}

	/**
	 * Both actions go to one receiver, registered as not exported, so only broadcasts sent from
	 * inside this app reach it.
	 */
	protected void registerPushReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("message_action_update_message_list");
		filter.addAction("message_action_check_campaign");

		ContextCompat.registerReceiver(this, mPushReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	protected void unregisterPushReciver() {
		unregisterReceiver(mPushReceiver);
	}

	protected void handlePushFromIntent(Intent intent) {

		if (!AppCore.getInstance().isAppRunning()) {
			return;
		}

		// The message, the background flag and the open flag all come from extras; a missing
		// message leaves the navigation branches to the open flag.
		BZMessageEntity message = (BZMessageEntity) intent.getSerializableExtra("RICH_PUSH_PROPERTY");
		boolean inBackground = intent.getBooleanExtra("NOTIFICATION_IN_BACKGROUND", false);
		boolean openMessage = intent.getBooleanExtra("OPEN_MESSAGE_TAB_PROPERTY", false);

		// Increase number of messages in statistics.
		if (openMessage) {
			// The message counter in user stats is raised only when the push asks for its message
			// to be opened.
			UserStatsProfile.getInstance(getApplicationContext()).updateNumberOfMessages();
		}

		// A message linked to an active tab, or one that carries a URL, is marked not new and
		// saved before any navigation; a storage failure is printed and navigation continues.
		if (message != null && (TabsManager.getInstance().isActiveTab(message.getTabId()) || StringUtils.isNotEmpty(message.getUrl()))) {
			message.setIsNew(false);
			try {
				BZMessageDatabase.getInstance().updateMessage(message);
			} catch (StorageException e) {
				e.printStackTrace();
			}

			// Don't navigate if the messages screen is shown and the message
			// is linked with the messages tab
			if (!(TextUtils.equals(message.getTabId(), AppCore.getInstance().getAppSettings().getMessageLinkedTab()) && AppCore.getInstance().isMessagesScreenActive())) {
				// Navigation happens only for notifications received while the app was in
				// background, and not when the message belongs to the messages tab and that screen
				// is already showing.
				if (inBackground)
					TabUtils.openLinkedTab(this, message);
			}
		}
		else if (openMessage && !AppCore.getInstance().isMessagesScreenActive()) {
			// Don't navigate if messages view is shown
			if (inBackground) {
				// Without a linked tab or URL, an open request goes to the messages tab, but only
				// when the messages screen is not showing and the notification came in background.
				Bundle data = new Bundle();

				// Create bundle extra: just to nicely open linked message tab
				data.putBoolean("OPEN_PAGE_FROM_NOTIFICATION", true);

				// The OPEN_PAGE_FROM_NOTIFICATION flag is passed with the messages tab's label so
				// the opened page knows it came from a notification.
				String messagesTabLabel = AppCore.getInstance().getAppSettings().getMessagesTab().getLabel();
				TabUtils.openSpecialTab(this, "messagesviewcontroller", messagesTabLabel, data);
			}
		}
	}
}
