/*
 * Click listener for saving: with no options it saves the photo at once, otherwise it first shows
 * a multi-choice dialog of the activity's options.
 */
package cn.fensadex.landlord;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;

class ChoiceDialogClick implements View.OnClickListener {
	final CameraActivity activity;
	ChoiceDialogClick(CameraActivity _activity) {
		activity= _activity;
	}
	@Override
	public void onClick(View v) {
		// Null and empty option arrays both skip the dialog; the dialog's checked states live in
		// activity.optionSelected and its buttons use the activity's ok and cancel listeners.
		if (activity.options==null||activity.options.length<=0) 
			activity.savePhoto();
		else {
			Dialog dlg=new AlertDialog.Builder(activity)
			.setTitle(R.string.app_name)
			.setMultiChoiceItems(activity.options,activity.optionSelected,activity.optionListener)
			.setPositiveButton(R.string.btn_ok,activity.okListener)
			.setNegativeButton(R.string.btn_cancel,activity.cancelListener).create();
			dlg.show();
		}
	}
}
