/*
 * Runnable that starts autofocus on the activity's camera with the activity's focus callback,
 * doing nothing once that camera field is null.
 */
package cn.fensadex.landlord;

class AutoFocusRunnable implements Runnable {
	final CameraActivity cameraActivity;
	
	AutoFocusRunnable(CameraActivity activity) {
		cameraActivity = activity;
	}
	
	@Override
	public void run() {
		// A null camera ends the cycle, because autofocus is not started and the callback that
		// would repost this runnable never fires.
		if (cameraActivity.camera == null)
			return;
		cameraActivity.camera.autoFocus(cameraActivity.autoFocusCallback);
	}
	
}
