/*
 * A plain ProgressDialog under the app's own type, with no added behaviour.
 */
package com.torlarel.common.components;

import android.app.ProgressDialog;
import android.content.Context;

public class BZProgressDialog extends ProgressDialog {

	public BZProgressDialog(Context context) {
		super(context);
	}
}
