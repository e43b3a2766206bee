/*
 * Opens the video as soon as its drawing surface exists, but only if a URL is already set; surface
 * size changes and destruction are ignored.
 */
package cn.fensadex.landlord;

import android.view.SurfaceHolder;

class PlayerSurfaceCallback implements SurfaceHolder.Callback {

    final PlayerActivity activity;

    PlayerSurfaceCallback(PlayerActivity activity) {
        this.activity = activity;
    }

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (activity.videoUrl != null) {
			activity.openVideo(activity.videoUrl);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
