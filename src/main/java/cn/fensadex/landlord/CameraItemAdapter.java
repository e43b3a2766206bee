/*
 * Shows each CameraItem's thumbnail in the item list and colours the row by state, so hidden,
 * visible and selected layers look different.
 */
package cn.fensadex.landlord;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.util.List;

class CameraItemAdapter extends ArrayAdapter<CameraItem> {

    final CameraActivity activity;

    public CameraItemAdapter(CameraActivity activity, Context context, List<CameraItem> items) {
        // Resource id 0 is passed because getView builds the rows itself.
        super(context, 0, items);
        this.activity = activity;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView view = null;
		// New rows get 4 px of padding; recycled rows are reused as ImageViews.
		if (convertView == null) {
			view = new ImageView(activity);
			view.setPadding(4, 4, 4, 4);
			view.setScaleType(ImageView.ScaleType.FIT_CENTER);
		} else {
			view = (ImageView) convertView;
		}
		CameraItem item = getItem(position);
		// State 0 gives a transparent background, state 1 white, and any other value light grey.
		if (item.state == 0) {
			view.setBackgroundColor(Color.TRANSPARENT);
		} else if (item.state == 1) {
			view.setBackgroundColor(Color.WHITE);
		} else {
			view.setBackgroundColor(Color.LTGRAY);
		}
		view.setImageBitmap(item.bitmap);
		return view;
	}
}
