/*
 * On click, sends the activity's browser view to its config string with flag true, then posts a
 * runnable that closes the activity 300 ms later.
 */
package cn.fensadex.download;

import android.view.View;

class SettingsClickListener implements View.OnClickListener {
    final DownloadListActivity activity;

    SettingsClickListener(DownloadListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        this.activity.view.navigate(this.activity.config, true);
        this.activity.handler.postDelayed(new DelayedCloseRunnable(this), 300L);
    }
}
