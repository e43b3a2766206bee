/*
 * Orders camera sizes by width, widest first: compare returns the right width minus the left, so
 * 1920 sorts before 1280, and sizes of equal width compare equal whatever their heights.
 */
package cn.fensadex.landlord;

import android.hardware.Camera;

import java.util.Comparator;

class SizeComparator implements Comparator<Camera.Size> {
	final CameraActivity cameraActivity;
	
	SizeComparator(CameraActivity activity) {
		cameraActivity = activity;
	}
	
	public int compareSizes(Camera.Size left, Camera.Size right) {
		return right.width - left.width;
	}

	@Override
	public int compare(Camera.Size lhs, Camera.Size rhs) {
		return compareSizes(lhs, rhs);
	}

}
