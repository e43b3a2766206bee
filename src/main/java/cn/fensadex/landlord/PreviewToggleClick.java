/*
 * Back action for the camera screen: while a photo is shown it returns to live preview, otherwise
 * it finishes the activity.
 */
package cn.fensadex.landlord;

import android.graphics.Color;
import android.hardware.Camera;
import android.view.View;

class PreviewToggleClick implements View.OnClickListener {
	final CameraActivity activity;
	PreviewToggleClick(CameraActivity _activity) {
		activity= _activity;
	}
	@Override
	public void onClick(View v) {
		if (activity.busy) {
			activity.photoView.setVisibility(View.GONE);
			activity.surfaceView.setVisibility(View.VISIBLE);
	        try {
	        	// A failure to open the camera is swallowed, and the views below still switch back
	        	// to preview mode.
	        	activity.camera=Camera.open(activity.cameraId);
	        	activity.startPreview();
	        }
	        catch(Exception e) {
	        }
	        activity.busy=false;
	        activity.saveButton.setVisibility(View.GONE);
			activity.takePhotoView.setVisibility(View.VISIBLE);
			if (activity.frontCameraId>0) activity.findViewById(R.id.change).setVisibility(View.VISIBLE);
			activity.findViewById(R.id.bottom).setVisibility(View.GONE);
			activity.findViewById(R.id.rootLayout).setBackgroundColor(Color.TRANSPARENT);		
			int count=activity.itemAdapter.getCount();
			boolean changed=false;
			// removes items from the end until one is not removed
			while(count-->0 && activity.removeItem(count,false)) {
				changed=true;
			}
			if (changed) activity.itemAdapter.notifyDataSetChanged();
			activity.scrollView.setVisibility(View.GONE);
		}
		else
			activity.finish();
	}
}
