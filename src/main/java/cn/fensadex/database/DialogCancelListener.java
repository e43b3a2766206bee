/*
 * Dialog button handler whose onClick does nothing; it only keeps a reference to the host bridge.
 */
package cn.fensadex.database;

import android.content.DialogInterface;

class DialogCancelListener implements DialogInterface.OnClickListener {
    final AppBridge host;

    DialogCancelListener(AppBridge host) {
        this.host = host;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
