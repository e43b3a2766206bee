/*
 * Parses a thumbnail description from JSON. Missing title, small or large keys leave those fields
 * null. Bounds are created only when some coordinate is non-zero. All-zero or absent coordinates
 * leave bounds null, which makes the item a picture instead of a label.
 */
package cn.fensadex.landlord;

import android.graphics.RectF;

import org.json.JSONObject;

class ThumbnailInfo {

    final CameraActivity activity;

	public String title;
	public String smallUrl;
	public String largeUrl;
	public RectF bounds;

	public ThumbnailInfo(CameraActivity activity, JSONObject json) {
        this.activity = activity;
		try {
			this.title = json.getString("title");
		} catch (Exception e) {
		}
		try {
			this.smallUrl = json.getString("small");
		} catch (Exception e) {
		}
		try {
			this.largeUrl = json.getString("large");
		} catch (Exception e) {
		}
		float left = 0; 
		float right = 0;
		float top = 0;
		float bottom = 0;
		// A non-numeric coordinate stops the reading, keeping the values read before it and zero
		// for the rest.
		try {
			if (json.has("left")) {
				left = (float) json.getDouble("left");
			}
			if (json.has("right")) {
				right = (float) json.getDouble("right");
			}
			if (json.has("top")) {
				top = (float) json.getDouble("top");
			}
			if (json.has("bottom")) {
				bottom = (float) json.getDouble("bottom");
			}
		} catch (Exception e) {
		}
		if (!(left == 0 && right == 0 && top == 0 && bottom == 0)) {
			this.bounds = new RectF();
			this.bounds.left = left;
			this.bounds.right = right;
			this.bounds.top = top;
			this.bounds.bottom = bottom;
		}
	}

}
