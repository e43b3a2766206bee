/*
 * Applies a list tap to a layer. The tap either toggles the layer's visibility or, while the
 * activity is busy, makes it the selected layer. The selection is kept in the activity's
 * selectedItem and marked by state 2; releasing it sets the state back to 1. The list is
 * invalidated at the end so the adapter repaints the backgrounds for the new states.
 */
package cn.fensadex.landlord;

import android.graphics.Matrix;
import android.graphics.Matrix.ScaleToFit;
import android.graphics.RectF;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

class CameraItemClickListener implements android.widget.AdapterView.OnItemClickListener {

    final CameraActivity activity;

    CameraItemClickListener(CameraActivity activity) {
        this.activity = activity;
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		CameraItem item = (CameraItem) activity.itemAdapter.getItem(position);
		if (activity.selectedItem != item) {
			// The previous selection is released before a different item is acted on.
			if (activity.selectedItem != null && activity.selectedItem.state == 2) {
				activity.selectedItem.state = 1;
				if (activity.selectedItem.view instanceof EditText) {
					((EditText) activity.selectedItem.view).setCursorVisible(false);
				}
			}
			if (activity.busy) {
				item.view.setVisibility(View.VISIBLE);
				item.state = 2;
				activity.selectedItem = item;
				// A picture that does not yet use a matrix is fitted, centred, from the preview
				// size into its measured view size, so it can be transformed afterwards.
				if (item.view instanceof ImageView && ((ImageView) item.view).getScaleType() != ScaleType.MATRIX) {
					Matrix mtx = new Matrix();
					float w = item.view.getMeasuredWidth();
					float h = item.view.getMeasuredHeight();
					mtx.setRectToRect(new RectF(0, 0, activity.previewWidth, activity.previewHeight),
							new RectF(0, 0, w, h), ScaleToFit.CENTER);
					((ImageView) item.view).setImageMatrix(mtx);
					((ImageView) item.view).setScaleType(ScaleType.MATRIX);
				}
			} else if (item.state == 0) {
				// Outside busy mode a tap on another item only toggles it: a hidden item becomes
				// visible, and any other item is hidden.
				item.state = 1;
				item.view.setVisibility(View.VISIBLE);
				activity.selectedItem = null;
			} else {
				item.state = 0;
				item.view.setVisibility(View.GONE);
				activity.selectedItem = null;
			}
		} else if (item.state == 0) {
			if (item.view instanceof EditText) {
				((EditText) item.view).setCursorVisible(false);
			}
			item.state = 1;
			item.view.setVisibility(View.VISIBLE);
			activity.selectedItem = null;
		} else if (item.state == 2 || !activity.busy) {
			// Tapping the selected item, or any visible item when not busy, hides it; a visible
			// but unselected item in busy mode becomes selected instead.
			item.state = 0;
			item.view.setVisibility(View.GONE);
			activity.selectedItem = null;
		} else {
			activity.selectedItem = item;
			activity.selectedItem.state = 2;
		}
		activity.itemList.invalidateViews();
	}
}
