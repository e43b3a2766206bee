/*
 * Click listener that asks the activity's camera for a picture, passing no shutter or raw
 * callback, so only the JPEG result reaches activity.pictureCallback.
 */
package cn.fensadex.landlord;

import android.view.View;

class CaptureClick implements View.OnClickListener {
	final CameraActivity activity;
	CaptureClick(CameraActivity _activity) {
		activity= _activity;
	}
	@Override
	public void onClick(View v) {
	    activity.camera.takePicture(null,null,activity.pictureCallback);
	}
}
