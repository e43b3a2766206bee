/*
 * On a long press, offers to re-download a task whose state is past STATE_RUNNING through an
 * OK/Cancel dialog. OK goes to DeleteConfirmListener and Cancel goes to CancelDialogListener.
 */
package cn.fensadex.download;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

import cn.fensadex.landlord.R;

class ItemLongClickListener
        implements AdapterView.OnItemLongClickListener {

    final DownloadListActivity owner;

    ItemLongClickListener(DownloadListActivity owner){
        this.owner = owner;
    }
    @Override
    public boolean onItemLongClick(AdapterView parent, View view, int position, long id){
        DownloadTask task = (DownloadTask)parent.getItemAtPosition(position);
        // Null tasks, and tasks at or before STATE_RUNNING, get no dialog.
        if(task != null && task.state > DownloadTask.STATE_RUNNING){
            AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
            builder.setMessage(R.string.str_redown)
                    .setCancelable(true)
                    .setTitle(owner.getResources().getString(R.string.app_name))
                    .setPositiveButton(android.R.string.ok,new DeleteConfirmListener(this,task))
                    .setNegativeButton(android.R.string.cancel,new CancelDialogListener(this));
            builder.create().show();
        }
        // Always returns true, so the press is consumed and no normal click follows, even when no
        // dialog is shown.
        return true;
    }
}
