/*
 * Click handler for the back button in the download list; it finishes the activity it was built
 * with.
 */
package cn.fensadex.download;

import android.view.View;

class CloseClickListener implements View.OnClickListener {
    final DownloadListActivity activity;

    CloseClickListener(DownloadListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        this.activity.finish();
    }
}
