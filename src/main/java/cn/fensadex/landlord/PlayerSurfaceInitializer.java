/*
 * Finds the video surface in the activity's layout and registers the activity's surface callback.
 * The layout holding R.id.surface must already be set when this runs.
 */
package cn.fensadex.landlord;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

class PlayerSurfaceInitializer implements Runnable {

    final PlayerActivity activity;

    PlayerSurfaceInitializer(PlayerActivity activity) {
        this.activity = activity;
    }

	@Override
	public void run() {
		activity.videoSurface = (SurfaceView) activity.findViewById(R.id.surface);
	    activity.surfaceHolder = activity.videoSurface.getHolder();
	    if (activity.surfaceHolder != null) {
	    	activity.surfaceHolder.addCallback(activity.surfaceCallback);
	    	// Push-buffer type is requested for the video surface.
	    	activity.surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	    }
	}
}
