/*
 * Turns a tapped thumbnail into a new layer on the camera screen. The tapped view's tag holds a
 * ThumbnailInfo. Its large image becomes either a centred text label, when bounds exist, or a
 * full-frame picture, and its small image becomes the list thumbnail. The new CameraItem is added
 * to the activity's adapter and frame, and the previous selection is cleared. A delayed task then
 * clicks the last list entry, so the usual item-click logic selects the new layer.
 */
package cn.fensadex.landlord;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Matrix.ScaleToFit;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

class CameraAddClickListener implements View.OnClickListener {

    final CameraActivity activity;

    /**
     * Created in the constructor, so the listener must be built on a thread with a Looper,
     * normally the UI thread.
     */
    private Handler handler;

    /**
     * One watcher instance is shared by every label this listener creates.
     */
    private TextWatcher textWatcher;

    private Runnable scrollTask;

    CameraAddClickListener(CameraActivity activity) {
        this.activity = activity;
        this.handler = new Handler();
        this.textWatcher = new EditSpanWatcher(this);
        this.scrollTask = new ScrollToEndRunnable(this);
    }

	@Override
	public void onClick(View v) {
		ThumbnailInfo thumbnail = (ThumbnailInfo) v.getTag();
		Bitmap bitmap = null;
		try {
			// If the load fails the method returns before anything is added, so the screen is left
			// unchanged.
			bitmap = AndroidApp.loadBitmap(activity.baseUrl + thumbnail.largeUrl, activity);
		} catch (Exception e) {
			return;
		}
		float w = activity.frameLayout.getMeasuredWidth();
		float h = activity.frameLayout.getMeasuredHeight();
		CameraItem item = null;
		// Only whether bounds exist matters here; their coordinates play no part in placing the
		// label.
		if (thumbnail.bounds != null) {
			EditText label = new EditText(activity);
			label.addTextChangedListener(textWatcher);
			label.setTag(thumbnail);
			label.setBackgroundDrawable(new BitmapDrawable(bitmap));
			label.setGravity(Gravity.CENTER);
			int tw = (int) activity.dpToPx(160);
			int th = (int) activity.dpToPx(52);
	        LayoutParams layoutParams = new LayoutParams(tw, th, Gravity.LEFT);
	        // The margins centre the label: with a 1080 px frame and a 320 px label width, the
	        // left margin is 540 - 160 = 380.
	        layoutParams.setMargins((int) (w / 2) - tw / 2, (int) (h / 2) - th / 2, 0, 0);
	        item = new CameraItem(activity, thumbnail.largeUrl, label);
	        item.view.setLayoutParams(layoutParams);
	        label.setText(thumbnail.title);
	        activity.resizeText(label, tw, th);
		} else {
			ImageView view = new ImageView(activity);
			// Stored on the activity so later gestures can start from this fit-to-frame transform.
			activity.savedMatrix = new Matrix();
			activity.savedMatrix.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
	            								   new RectF(0, 0, w, h), ScaleToFit.CENTER);
			view.setImageMatrix(activity.savedMatrix);
			view.setScaleType(ScaleType.MATRIX);
	        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	        view.setImageBitmap(bitmap);
	        item = new CameraItem(activity, thumbnail.largeUrl, view);
	        item.view.setLayoutParams(layoutParams);
		}
		try {
			// The server's small image is preferred; if it cannot be loaded, the large bitmap is
			// shrunk to 80 by 60 dp instead.
			item.bitmap = AndroidApp.loadBitmap(activity.baseUrl + thumbnail.smallUrl, activity);
		} catch (Exception e) {
			item.bitmap = AndroidApp.scaleBitmap(bitmap, (int) activity.dpToPx(80), (int) activity.dpToPx(60));
		}
		item.loaded = true;
		
        // The old selection is dropped before the new item is added, and an edited label's cursor
        // is hidden.
        if (activity.selectedItem != null && activity.selectedItem.state == 2) {                //取消选中
            activity.selectedItem.state = 1;
            if (activity.selectedItem.view instanceof EditText) {
                ((EditText) activity.selectedItem.view).setCursorVisible(false);
            }
        }
        activity.selectedItem = null;
        activity.itemList.setVisibility(View.VISIBLE);
        activity.itemAdapter.add(item);
        activity.itemAdapter.notifyDataSetChanged();
        // Posted rather than run at once, so the adapter already holds the new row when the last
        // position is clicked and scrolled to.
        handler.postDelayed(scrollTask, 10);
        activity.frameLayout.addView(item.view);
        activity.scrollView.setVisibility(View.GONE);
	}
}
