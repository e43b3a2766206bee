/*
 * Refreshes one visible row in place: it converts the adapter position to a child index and
 * rebinds that existing child through the adapter, without a full list refresh.
 */
package cn.fensadex.download;

import android.view.View;

class PositionUpdater
        implements Runnable {

    final DownloadListActivity owner;
    final int position;

    PositionUpdater(DownloadListActivity owner, int position) {
        this.owner = owner;
        this.position = position;
    }

    @Override
    public void run() {
        int n = this.position - this.owner.listView.getFirstVisiblePosition();
        // Example: if the first visible position is 10 and position is 12, child 2 is rebound;
        // rows outside the visible range are skipped.
        if ((n >= 0) && (this.position <= this.owner.listView.getLastVisiblePosition())) {
            View view = this.owner.listView.getChildAt(n);
            if (view != null) {
                this.owner.adapter.getView(this.position, view, this.owner.listView);
            }
        }
    }
}
