package cn.fensadex.landlord;

import android.hardware.Camera;

import java.util.Comparator;

/**
 * Orders camera sizes by width, widest first.
 */
class SizeComparator implements Comparator {
	final CameraActivity cameraActivity;
	
	SizeComparator(CameraActivity activity) {
		cameraActivity = activity;
	}
	
	public int compareSizes(Camera.Size left, Camera.Size right) {
		// Subtracting is safe here because widths are small positive values.
		return right.width - left.width;
	}

	@Override
	public int compare(Object lhs, Object rhs) {
		return compareSizes((Camera.Size) lhs, (Camera.Size) rhs);
	}

}
