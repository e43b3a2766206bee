/*
 * Starts the download task at the tapped list position through DownloadManager.instance; the
 * clicked view and the row id are not used.
 */
package cn.fensadex.download;

import android.view.View;
import android.widget.AdapterView;

class ItemClickListener
        implements AdapterView.OnItemClickListener {

    final DownloadListActivity owner;

    ItemClickListener(DownloadListActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        DownloadManager.instance.startTaskAt(position);
    }
}
