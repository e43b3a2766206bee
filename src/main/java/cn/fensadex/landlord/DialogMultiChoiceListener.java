/*
 * Receives each checkbox toggle of a multi-choice dialog and does nothing with it, so toggling has
 * no effect on the activity.
 */
package cn.fensadex.landlord;

import android.content.DialogInterface;

class DialogMultiChoiceListener implements DialogInterface.OnMultiChoiceClickListener {

    final CameraActivity activity;

    DialogMultiChoiceListener(CameraActivity activity) {
        this.activity = activity;
    }

	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
	}
}
