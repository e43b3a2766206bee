/*
 * Consumes every touch by returning true, so touches on the attached view never pass on to other
 * handlers.
 */
package cn.fensadex.landlord;

import android.view.MotionEvent;
import android.view.View;

class TouchConsumeListener implements View.OnTouchListener {

    final CameraActivity activity;

    TouchConsumeListener(CameraActivity activity) {
        this.activity = activity;
    }

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return true;
	}
}
