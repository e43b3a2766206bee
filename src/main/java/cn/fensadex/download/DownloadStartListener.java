/*
 * Answers each download request from the web view by starting a new thread that runs a
 * DownloadRunnable with the host view and the URL, ignoring the other details.
 */
package cn.fensadex.download;

import android.webkit.DownloadListener;

class DownloadStartListener implements DownloadListener {
    /**
     * View handed to every download runnable this listener starts.
     */
    final BrowserView host;
    DownloadStartListener(BrowserView b) {
        host = b;
    }
    @Override
    public void onDownloadStart(String url, String ua, String cd, String type, long size) {
        (new Thread(new DownloadRunnable(host, url, null))).start();
    }
}
