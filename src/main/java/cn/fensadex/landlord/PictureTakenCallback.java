/*
 * Handles a taken picture: it decodes the image bytes, mirrors and rotates them as the camera
 * requires, and switches CameraActivity from live preview to showing the still with its save
 * button. It sets activity.busy, which PreviewToggleClick reads to return to preview. The first
 * time a picture is taken while the item list has entries, a one-off help overlay is added over
 * the root layout.
 */
package cn.fensadex.landlord;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

class PictureTakenCallback implements Camera.PictureCallback {
	final CameraActivity activity;
	PictureTakenCallback(CameraActivity _activity) {
		activity= _activity;
	}

	@Override
	public void onPictureTaken(byte[] data, android.hardware.Camera camera) {
		camera.cancelAutoFocus();
		camera.stopPreview();
		Bitmap bm=BitmapFactory.decodeByteArray(data,0,data.length);
		// The matrix is built only when needed: camera 1 is mirrored and a nonzero orientation is
		// rotated. Otherwise the decoded bitmap is used as is.
		if (activity.cameraId==1||activity.orientation!=0) {
			Matrix matrix=new Matrix();
			if (activity.cameraId==1) {
				Matrix mirror = new Matrix();
				// Row-major 3x3 values with -1 first map a point (x, y) to (-x, y), which is a
				// horizontal flip.
				mirror.setValues(new float[]{
						-1,0,0,0,1,0,0,0,1
				});
				matrix.postConcat(mirror);
			}
			if (activity.orientation!=0)
				matrix.postRotate(activity.orientation);
			int w=bm.getWidth(),h=bm.getHeight();
			activity.bitmap=Bitmap.createBitmap(bm,0,0,w,h,matrix,false);
	        // The source is recycled only when createBitmap returned a new bitmap, so the bitmap
	        // being shown is never the one recycled.
	        if (activity.bitmap!=bm) bm.recycle();
		}
		else {
			activity.bitmap=bm;
		}
		activity.busy=true;
		activity.photoView.setImageBitmap(activity.bitmap);
		activity.photoView.setVisibility(View.VISIBLE);
		activity.surfaceView.setVisibility(View.GONE);
		activity.takePhotoView.setVisibility(View.GONE);
		activity.saveButton.setVisibility(View.VISIBLE);
		if (activity.frontCameraId>0) activity.findViewById(R.id.change).setVisibility(View.GONE);
		RelativeLayout rootLayout=(RelativeLayout)activity.findViewById(R.id.rootLayout);
		rootLayout.setBackgroundColor(Color.WHITE);
		activity.findViewById(R.id.bottom).setVisibility(View.VISIBLE);
		SharedPreferences prefs=activity.getSharedPreferences(activity.getPackageName(),Context.MODE_PRIVATE);
		if (!prefs.getBoolean("js_camera_help",false) && activity.itemAdapter.getCount()>0) {
			// The flag is written before the overlay is added, so later pictures never show the
			// overlay again.
			prefs.edit().putBoolean("js_camera_help",true).commit();
			ImageView img=new ImageView(activity);
			img.setImageResource(R.drawable.note);
			img.setScaleType(ImageView.ScaleType.FIT_CENTER);
			img.setBackgroundColor(Color.argb(224,255,255,255));
			img.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));
			img.setOnClickListener(new RemoveOverlayClick(this));
			rootLayout.addView(img);
		}
	}
}
