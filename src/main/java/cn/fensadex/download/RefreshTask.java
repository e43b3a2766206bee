/*
 * Refreshes the whole download list and shows the empty view only when the adapter has no rows.
 */
package cn.fensadex.download;

import android.view.View;

class RefreshTask
        implements Runnable {

    final DownloadListActivity owner;

    RefreshTask(DownloadListActivity owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Every pending callback and message on the owner's handler is dropped before the full
        // refresh.
        this.owner.handler.removeCallbacksAndMessages(null);
        this.owner.adapter.notifyDataSetChanged();
        if (this.owner.emptyView != null) {
            int visibility = this.owner.adapter.getCount() > 0 ?
                    View.GONE : View.VISIBLE;
            this.owner.emptyView.setVisibility(visibility);
        }
    }
}
