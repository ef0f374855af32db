/*
 * Stand-in for the permissions library net.ralphpina.permissionsmanager, which no registry serves: the members
 * that the app calls, checking and requesting Android's runtime permissions through androidx.core.
 */
package net.ralphpina.permissionsmanager;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Keeps one instance, which get returns as null until init builds it from the application context,
 * and checks or requests camera, storage and calling permissions through androidx.core.
 */
public class PermissionsManager {

	private static PermissionsManager instance;

	private final Context context;

	private PermissionsManager(Context context) {
		this.context = context;
	}

	public static void init(Context context) {
		instance = new PermissionsManager(context.getApplicationContext());
	}

	public static PermissionsManager get() {
		return instance;
	}

	public boolean isCameraGranted() {
		return isGranted(Manifest.permission.CAMERA);
	}

	public boolean isStorageGranted() {
		return isGranted(Manifest.permission.READ_EXTERNAL_STORAGE);
	}

	public boolean isCallingGranted() {
		return isGranted(Manifest.permission.CALL_PHONE);
	}

	public void requestPermission(Activity activity, int requestCode, String permission) {
		ActivityCompat.requestPermissions(activity, new String[] { permission }, requestCode);
	}

	public void requestStoragePermission(Activity activity) {
		requestPermission(activity, 8, Manifest.permission.READ_EXTERNAL_STORAGE);
	}

	public void requestCallingPermission(Activity activity) {
		requestPermission(activity, 9, Manifest.permission.CALL_PHONE);
	}

	private boolean isGranted(String permission) {
		return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
	}
}
