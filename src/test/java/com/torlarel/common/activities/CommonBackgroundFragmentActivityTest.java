/*
 * Robolectric tests that drive WebViewActivity, and through it the background, permission, photo
 * chooser, campaign, push message and progress behaviour it inherits. They run against a local
 * AppServer that serves stub files and records visits. Each test builds the screen from an intent
 * whose extras come in key and value pairs, then waits on background work by polling with the main
 * looper idled between tries. The server is started before and stopped after every test.
 */
package com.torlarel.common.activities;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.torlarel.app.AppCore;
import com.torlarel.common.components.BZProgressDialog;
import com.torlarel.layout.R;
import com.torlarel.messages.BZMessageDatabase;
import com.torlarel.messages.BZMessageEntity;
import com.torlarel.model.UiSettings;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.URI;
import java.nio.file.Paths;
import java.util.Map;
import java.util.function.BooleanSupplier;

import server.AppServer;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CommonBackgroundFragmentActivityTest {

	/**
	 * Handed to the stub server; the campaign test expects it back as the URL of the campaign
	 * screen.
	 */
	private static final String CAMPAIGN_URL = "http://localhost/campaign?id=7";

	/**
	 * Also records the visits it receives in visits, which the visit test reads.
	 */
	private AppServer server;

	@Before
	public void startServer() throws Exception {
		// The port comes from the settings so that the server listens where DataSource sends its
		// requests.
		int port = URI.create(AppCore.getInstance().getAppSettings().getServerUrl()).getPort();
		server = new AppServer(port, Paths.get("stubs/server/files"), CAMPAIGN_URL);
		server.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void launcherStartsOverTheAppBackground() {
		// setup runs create, start and resume; with no extras there is no tab, so the app-level
		// settings apply.
		WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();

		assertEquals("torlarel-demo", AppCore.getInstance().getCachingManager().getAppCode());
		// Expects the screen's base context to be wrapped for Calligraphy fonts.
		assertTrue(activity.getBaseContext() instanceof CalligraphyContextWrapper);
		assertTrue(activity.mContentView instanceof WebView);
		// The background view is expected as the first child of the page's parent, so it is drawn
		// beneath the page, and it must fill the height.
		FrameLayout decorLayout = (FrameLayout) activity.mContentView.getParent();
		assertSame(activity.backgroundImageView, decorLayout.getChildAt(0));
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, activity.backgroundImageView.getLayoutParams().height);
		// Expects the app-level background colour with full alpha on the background view.
		assertEquals(0xFF1A237E, ((ColorDrawable) activity.backgroundImageView.getBackground()).getColor());
	}

	@Test
	public void tabBackgroundIsScaledToTheDeviceAndRepaintedOnRotation() {
		// Tab 1 is expected to load a background image.
		ActivityController<WebViewActivity> controller = build("TAB_ID", "1").setup();
		WebViewActivity activity = controller.get();

		// Waits until the drawn bitmap is 320 pixels wide, which must equal the device width the
		// screen stored in AppCore.
		Bitmap bitmap = waitForBackground(activity, 320);
		// The image is also expected to match the device height.
		assertEquals(AppCore.getInstance().getDeviceHeight(), bitmap.getHeight());
		// Samples one pixel near the corner and one in the middle to check the image content after
		// scaling.
		assertEquals(0xFFFFF8E1, bitmap.getPixel(2, 2));
		assertEquals(0xFFE65100, bitmap.getPixel(160, bitmap.getHeight() / 2));
		// A light colour leaves the status bar alone.
		assertNotEquals(0x4CFFF8E1, activity.getWindow().getStatusBarColor());

		// Switching to landscape changes the device width, and the screen is expected to redraw
		// the background at the new width of 470.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());

		bitmap = waitForBackground(activity, 470);
		assertEquals(AppCore.getInstance().getDeviceHeight(), bitmap.getHeight());
	}

	@Test
	public void darkColourWithoutUrlPaintsTheRootAndTintsTheStatusBar() {
		// Tab 2 is expected to have a dark colour and no image URL.
		ActivityController<WebViewActivity> controller = build("TAB_ID", "2").setup();
		WebViewActivity activity = controller.get();
		// Idles the main looper so that posted work finishes before the window is checked.
		shadowOf(getMainLooper()).idle();

		assertEquals(0xFF263238, ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor());
		assertEquals(0x4C263238, activity.getWindow().getStatusBarColor());

		// Settings without a colour, or none at all, leave the status bar as it was on resume.
		activity.setUiSettings(new UiSettings(new JSONObject()));
		controller.pause().resume();
		activity.setUiSettings(null);
		controller.pause().resume();
		assertEquals(0x4C263238, activity.getWindow().getStatusBarColor());
	}

	@Test
	public void chooserShowsTheGivenActionsAndWaitsForPermissions() {
		WebViewActivity activity = build().setup().get();
		// A headless fragment is added so the test can see which results the activity passes on to
		// fragments.
		ResultFragment fragment = attachFragment(activity);
		int[] photos = { 0 };
		Runnable takePhoto = () -> photos[0]++;

		// With null as the third argument, both video buttons are expected to stay hidden.
		activity.openChoosePhotoDialog(fragment, takePhoto, null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Take photo", button(dialog, R.id.take_photo_button).getText().toString());
		assertTrue(button(dialog, R.id.choose_image_from_library_button).isShown());
		assertFalse(button(dialog, R.id.take_video_button).isShown());
		assertFalse(button(dialog, R.id.choose_video_from_library_button).isShown());

		button(dialog, R.id.choose_image_from_library_button).performClick();
		// The first start for a result carries request code 8, and nothing else starts until
		// permission is granted.
		assertEquals(8, shadowOf(activity).getNextStartedActivityForResult().requestCode);
		assertNull(shadowOf(activity).getNextStartedActivityForResult());

		// Granting storage under the same code lets the chooser start, and its inner intent opens
		// a document picker.
		grant(activity, 8, Manifest.permission.READ_EXTERNAL_STORAGE);
		Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
		Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
		// The chooser's result is expected to reach the fragment under request code 4.
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent());
		assertEquals(4, fragment.activityRequestCode);

		activity.openChoosePhotoDialog(fragment, takePhoto, null);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Without the camera permission the action waits: a request with code 1 goes out and
		// takePhoto has not yet run.
		button(dialog, R.id.take_photo_button).performClick();
		assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
		assertEquals(0, photos[0]);

		// The grant reopens the chooser as a new dialog, and only a tap there runs the action.
		grant(activity, 1, Manifest.permission.CAMERA);
		AlertDialog reopened = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(dialog, reopened);
		button(reopened, R.id.take_photo_button).performClick();
		assertEquals(1, photos[0]);

		boolean[] cancelled = { false };
		// In the five-argument form, the cancel button is expected to run the given cancel
		// callback.
		activity.openChoosePhotoDialog(null, null, takePhoto, () -> cancelled[0] = true, true);
		button(ShadowAlertDialog.getLatestAlertDialog(), R.id.email_photo_cancel).performClick();
		assertTrue(cancelled[0]);
	}

	@Test
	public void permissionResultsRunThePendingActionAndReachTheFragments() {
		WebViewActivity activity = build().setup().get();
		ResultFragment fragment = attachFragment(activity);
		int[] calls = { 0 };

		// checkCallPermission is expected to return false while the permission is missing, and a
		// denied result must not run the action.
		assertFalse(activity.checkCallPermission(true, () -> calls[0]++));
		assertEquals(9, shadowOf(activity).getLastRequestedPermission().requestCode);
		activity.onRequestPermissionsResult(9, new String[] { Manifest.permission.CALL_PHONE },
				new int[] { PackageManager.PERMISSION_DENIED });
		assertEquals(0, calls[0]);

		// A grant under code 9 runs the pending action once and is also passed on to the fragment.
		grant(activity, 9, Manifest.permission.CALL_PHONE);
		assertEquals(1, calls[0]);
		assertEquals(9, fragment.permissionRequestCode);

		int[] shared = new int[2];
		// The sharing listener is expected to receive the request and result codes of an activity
		// result.
		activity.setSharingOnActivityResultListener((requestCode, resultCode) -> {
			shared[0] = requestCode;
			shared[1] = resultCode;
		});
		shadowOf(activity).callOnActivityResult(7, Activity.RESULT_OK, null);
		assertEquals(7, shared[0]);
		assertEquals(Activity.RESULT_OK, shared[1]);
	}

	@Test
	public void pendingCampaignCheckOpensTheCampaignOnce() {
		// Stops before resume so that the pending campaign flag can be set before onResume runs.
		ActivityController<WebViewActivity> controller = build().create().start();
		WebViewActivity activity = controller.get();
		AppCore.getInstance().setCheckCampaignOnResume(true);
		controller.resume();

		// The campaign check talks to the stub server off the main thread, so the test polls until
		// a screen is started.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent campaign = shadowOf(activity).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), campaign.getComponent().getClassName());
		assertEquals(CAMPAIGN_URL, campaign.getStringExtra("URL"));
		assertTrue(campaign.getBooleanExtra("IS_CAMPAIGN", false));

		// Opening the campaign screen from that intent loads its URL; pausing it clears the
		// campaign-active flag in AppCore again.
		ActivityController<WebViewActivity> campaignScreen = Robolectric.buildActivity(WebViewActivity.class, campaign).setup();
		WebView webView = campaignScreen.get().findViewById(R.id.web_view);
		assertEquals(CAMPAIGN_URL, shadowOf(webView).getLastLoadedUrl());
		campaignScreen.pause();

		// A direct check shows a progress dialog and, once it closes, must not open the campaign a
		// second time.
		activity.checkCampaignOnReedeem();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		waitFor(() -> !progress.isShowing());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void tabVisitIsReportedOnlyWithATab() {
		// The first screen has no TAB_ID and is expected to report nothing; the second reports its
		// tab, section and item.
		build().setup();
		build("TAB_ID", "2", "SECTION_ID", "s1", "ITEM_ID", "i9").setup();

		// Once a visit arrives, exactly one is expected, which shows that the screen without a tab
		// sent none.
		waitFor(() -> !server.visits.isEmpty());
		assertEquals(1, server.visits.size());
		Map<String, String> visit = server.visits.get(0);
		assertEquals("torlarel-demo", visit.get("app_code"));
		assertEquals("2", visit.get("tab_id"));
		assertEquals("s1", visit.get("cat_id"));
		assertEquals("i9", visit.get("item_id"));
	}

	@Test
	public void pushMessagesAreStoredAndOpenTheirTab() {
		WebViewActivity activity = build().setup().get();

		// Message m1 points at tab 2, which exists, so that tab opens with its label.
		push(activity, new BZMessageEntity("m1", "2", null));
		Intent tab = shadowOf(activity).getNextStartedActivity();
		assertEquals("2", tab.getStringExtra("TAB_ID"));
		assertEquals("News", tab.getStringExtra("TAB_LABEL"));
		// The push also raises the message counter in user_stats from 0 to 1 and stores m1 as no
		// longer new.
		assertEquals(1, activity.getSharedPreferences("user_stats", 0).getInt("number_of_messages", 0));
		try (Cursor cursor = BZMessageDatabase.getInstance().getReadableDatabase()
				.rawQuery("SELECT is_new FROM messages WHERE id = ?", new String[] { "m1" })) {
			assertTrue(cursor.moveToFirst());
			assertEquals(0, cursor.getInt(0));
		}

		// Tab 99 is unknown, so the messages tab opens instead, flagged as opened from a
		// notification.
		push(activity, new BZMessageEntity("m2", "99", null));
		Intent messages = shadowOf(activity).getNextStartedActivity();
		assertEquals("messagesviewcontroller", messages.getStringExtra("TAB_FRAGMENT"));
		assertEquals("Messages", messages.getStringExtra("TAB_LABEL"));
		assertTrue(messages.getBooleanExtra("OPEN_PAGE_FROM_NOTIFICATION", false));
	}

	@Test
	public void persistentProgressSurvivesHideAndPause() {
		ActivityController<WebViewActivity> controller = build().setup();
		WebViewActivity activity = controller.get();

		// Persistent progress is expected to use BZProgressDialog and to survive an ordinary
		// hideProgress and a pause.
		activity.showPersistentProgress();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof BZProgressDialog);
		activity.hideProgress();
		controller.pause();
		assertTrue(progress.isShowing());

		// Only hidePersistentProgress closes it; showProgress and hideProgress then reuse the same
		// dialog.
		activity.hidePersistentProgress();
		assertFalse(progress.isShowing());
		activity.showProgress();
		assertTrue(progress.isShowing());
		activity.hideProgress();
		assertFalse(progress.isShowing());
	}

	@Test
	public void buttonMarginsDependOnTheScreenSize() {
		// Phone layout: full width, the button height dimension and the medium right margin.
		WebViewActivity phone = build().setup().get();
		LinearLayout.LayoutParams params = phone.getButtonLayoutParams();
		assertEquals(LinearLayout.LayoutParams.MATCH_PARENT, params.width);
		assertEquals(phone.getResources().getDimensionPixelSize(R.dimen.button_height), params.height);
		assertEquals(phone.getResources().getDimensionPixelSize(R.dimen.common_padding_medium1), params.rightMargin);

		// The +large qualifier makes the next screen a tablet, where the left margin is expected
		// to be the small padding.
		RuntimeEnvironment.setQualifiers("+large");
		WebViewActivity tablet = build().setup().get();
		assertEquals(tablet.getResources().getDimensionPixelSize(R.dimen.common_padding_small2),
				tablet.getButtonLayoutParams().leftMargin);
	}

	/**
	 * Records the last codes the activity passes down, so tests can check that results are
	 * forwarded.
	 */
	public static class ResultFragment extends Fragment {

		int activityRequestCode;
		int permissionRequestCode;

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			activityRequestCode = requestCode;
		}

		@Override
		public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
			permissionRequestCode = requestCode;
		}
	}

	private static ActivityController<WebViewActivity> build(String... extras) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class);
		// Reads extras in key and value pairs, so build("TAB_ID", "2") puts TAB_ID=2; an odd count
		// fails on the missing value.
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		return Robolectric.buildActivity(WebViewActivity.class, intent);
	}

	private static ResultFragment attachFragment(WebViewActivity activity) {
		ResultFragment fragment = new ResultFragment();
		// commitNow adds the fragment synchronously, so it is attached before the test goes on.
		activity.getSupportFragmentManager().beginTransaction().add(fragment, "result").commitNow();
		return fragment;
	}

	private static Button button(AlertDialog dialog, int id) {
		return dialog.findViewById(id);
	}

	private static void grant(WebViewActivity activity, int requestCode, String permission) {
		// Grants the permission in the shadow first, so a check made while handling the result
		// sees it, and then delivers the grant under the given code.
		shadowOf(activity.getApplication()).grantPermissions(permission);
		activity.onRequestPermissionsResult(requestCode, new String[] { permission },
				new int[] { PackageManager.PERMISSION_GRANTED });
	}

	private static void push(WebViewActivity activity, BZMessageEntity message) {
		// Sends the broadcast as a background notification that asks to open the message tab, then
		// idles the looper so the receiver runs.
		activity.sendBroadcast(new Intent("message_action_update_message_list").putExtra("RICH_PUSH_PROPERTY", message)
				.putExtra("NOTIFICATION_IN_BACKGROUND", true).putExtra("OPEN_MESSAGE_TAB_PROPERTY", true));
		shadowOf(getMainLooper()).idle();
	}

	private static Bitmap waitForBackground(WebViewActivity activity, int width) {
		// Also matches on width, so a bitmap drawn before a rotation does not count.
		waitFor(() -> activity.backgroundImageView.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) activity.backgroundImageView.getDrawable()).getBitmap().getWidth() == width);
		assertEquals(width, AppCore.getInstance().getDeviceWidth());
		return ((BitmapDrawable) activity.backgroundImageView.getDrawable()).getBitmap();
	}

	/** Lets background threads work and the main looper run what they post, for five seconds at most. */
	private static void waitFor(BooleanSupplier condition) {
		// 500 tries of 10 ms each, with the main looper idled after each; the final assert turns a
		// timeout into a failure.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			shadowOf(getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}
}
