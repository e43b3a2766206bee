/*
 * Long-press handler for list items that asks for confirmation before deleting; the item's
 * position is captured in a DeleteConfirmClick, which does the removal when OK is pressed.
 */
package cn.fensadex.landlord;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;

class DeleteItemLongClick implements AdapterView.OnItemLongClickListener {
	final CameraActivity activity;
	DeleteItemLongClick(CameraActivity _activity) {
		activity= _activity;
	}
	@Override
	public boolean onItemLongClick(AdapterView parent, View v, int position, long id) {
		StringBuilder sb=new StringBuilder(64);
		sb.append(activity.getString(R.string.str_delete));
		Dialog dlg=new AlertDialog.Builder(activity)
		.setTitle(R.string.app_name)
		.setMessage(sb.toString())
		.setPositiveButton(R.string.btn_ok,new DeleteConfirmClick(this,position))
		.setNegativeButton(R.string.btn_cancel,activity.cancelListener).create();
		dlg.show();
		// Returning true consumes the long press, so no ordinary item click follows it.
		return true;
	}
}
