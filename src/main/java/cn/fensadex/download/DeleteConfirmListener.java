/*
 * Handles the OK button of the re-download dialog: it resets the chosen task through
 * DownloadManager.instance, then dismisses the dialog.
 */
package cn.fensadex.download;

import android.content.DialogInterface;

class  DeleteConfirmListener
    implements DialogInterface.OnClickListener{

    final ItemLongClickListener parent;
    final DownloadTask item;

    DeleteConfirmListener(ItemLongClickListener parent,DownloadTask item){
        this.parent = parent;
        this.item = item;
    }

    @Override
    public void onClick(DialogInterface dialog,int which){
        DownloadManager.instance.resetTask(this.item);
        dialog.dismiss();
    }
}
