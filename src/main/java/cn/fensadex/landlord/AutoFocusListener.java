/*
 * Camera autofocus callback that ignores the outcome and reposts the activity's autofocus runnable
 * on its handler 1.5 seconds later, so focusing repeats.
 */
package cn.fensadex.landlord;

import android.hardware.Camera;

class AutoFocusListener implements Camera.AutoFocusCallback {
	final CameraActivity cameraActivity;

	AutoFocusListener(CameraActivity activity) {
		cameraActivity = activity;
	}
	
	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		cameraActivity.autoFocusHandler.postDelayed(cameraActivity.autoFocusRunnable, 1500);
	}
}
