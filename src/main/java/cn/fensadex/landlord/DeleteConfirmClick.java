/*
 * Positive-button handler of the delete dialog, holding the list position chosen by the long press
 * that built it.
 */
package cn.fensadex.landlord;

import android.content.DialogInterface;

class DeleteConfirmClick implements DialogInterface.OnClickListener {
	final DeleteItemLongClick owner;
	final int position;
	DeleteConfirmClick(DeleteItemLongClick _owner,int _position) {
		owner= _owner;
		position = _position;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The adapter is refreshed only when removeItem reports that something was removed.
		if (owner.activity.removeItem(position,true)) owner.activity.itemAdapter.notifyDataSetChanged();
	}
}
