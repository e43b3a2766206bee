/*
 * Click listener that tells the owning CameraActivity to switch cameras whenever its view is
 * tapped.
 */
package cn.fensadex.landlord;

import android.view.View;

class ActionClick implements View.OnClickListener {
	final CameraActivity activity;
	ActionClick(CameraActivity _activity) {
		activity= _activity;
	}
	@Override
	public void onClick(View v) {
		activity.switchCamera();
	}
}
