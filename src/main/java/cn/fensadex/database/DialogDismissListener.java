/*
 * Dialog button handler whose click runs no code; it stores only the host bridge reference.
 */
package cn.fensadex.database;

import android.content.DialogInterface;

class DialogDismissListener implements DialogInterface.OnClickListener {
    final AppBridge host;

    DialogDismissListener(AppBridge host) {
        this.host = host;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
