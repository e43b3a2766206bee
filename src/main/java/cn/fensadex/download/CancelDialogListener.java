/*
 * Handles the Cancel button of the re-download dialog by cancelling the dialog and leaving the
 * task unchanged.
 */
package cn.fensadex.download;

import android.content.DialogInterface;

class CancelDialogListener
        implements DialogInterface.OnClickListener {

    final ItemLongClickListener parent;

    CancelDialogListener(ItemLongClickListener parent){
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialog,int which){
        dialog.cancel();
    }
}
