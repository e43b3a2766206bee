/*
 * Saves the current photo through the activity when the confirmation dialog's button is pressed,
 * whichever button it is.
 */
package cn.fensadex.landlord;

import android.content.DialogInterface;

class ExitConfirmListener implements DialogInterface.OnClickListener {

    final CameraActivity activity;

    ExitConfirmListener(CameraActivity activity) {
        this.activity = activity;
    }

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.savePhoto();
	}
}
