/*
 * Callback for an activity result that carries only the request code and result code, without the
 * returned intent.
 */
package com.torlarel.common.social.ui;

public interface SharingOnActivityResultListener {

	void onActivityResult(int requestCode, int resultCode);
}
