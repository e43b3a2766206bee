/*
 * Surface callback that restarts the camera preview whenever the preview surface changes, storing
 * the new width and height on the activity before startPreview is called.
 */
package cn.fensadex.landlord;

import android.view.SurfaceHolder;

class PreviewSurfaceCallback implements SurfaceHolder.Callback {
	final CameraActivity activity;

	PreviewSurfaceCallback(CameraActivity _activity) {
		activity= _activity;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if(activity.camera!=null&&holder.getSurface()!=null)
		{
			activity.previewWidth=width;
			activity.previewHeight=height;
			try{
				activity.camera.stopPreview();
			}
			catch(Exception excp){}
			activity.startPreview();
		}
	}
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

}
