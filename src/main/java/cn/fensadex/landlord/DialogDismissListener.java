/*
 * Closes the dialog on any button press, whichever button was chosen, without touching the
 * activity.
 */
package cn.fensadex.landlord;

import android.content.DialogInterface;

class DialogDismissListener implements DialogInterface.OnClickListener {

    final CameraActivity activity;

    DialogDismissListener(CameraActivity activity) {
        this.activity = activity;
    }

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
