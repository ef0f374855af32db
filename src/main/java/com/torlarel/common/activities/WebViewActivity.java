/*
 * Shows a web page from the URL extra over the background that CommonBackgroundFragmentActivity
 * provides. While resumed, it reports through AppCore whether it is the campaign screen or the
 * messages screen.
 */
package com.torlarel.common.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebView;

import com.torlarel.app.AppCore;
import com.torlarel.layout.R;

/**
 * The app's screen: a web page over the screen's background.
 */
public class WebViewActivity extends CommonBackgroundFragmentActivity {

	private WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.web_view);

		// The title changes only when getPageTitle gives one; otherwise the default stays.
		if (getPageTitle() != null) {
			setTitle(getPageTitle());
		}

		webView = findViewById(R.id.web_view);
		// Lets the background show through the page.
		webView.setBackgroundColor(Color.TRANSPARENT);

		// Without a URL extra the web view loads nothing.
		String url = getIntent().getStringExtra("URL");
		if (url != null) {
			webView.loadUrl(url);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		setScreenActive(true);
		checkCampaignOnResume();
	}

	@Override
	protected void onPause() {
		super.onPause();

		setScreenActive(false);
	}

	/**
	 * Only screens opened with the IS_CAMPAIGN flag or the messages fragment touch the shared
	 * flags, so pausing any other screen never clears them.
	 */
	private void setScreenActive(boolean active) {
		if (getIntent().getBooleanExtra("IS_CAMPAIGN", false)) {
			AppCore.getInstance().setCampaignScreenActive(active);
		}
		if ("messagesviewcontroller".equals(getIntent().getStringExtra("TAB_FRAGMENT"))) {
			AppCore.getInstance().setMessagesScreenActive(active);
		}
	}
}
