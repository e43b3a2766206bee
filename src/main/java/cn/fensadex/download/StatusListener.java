/*
 * Callback interface told when a list changes and when progress moves.
 */
package cn.fensadex.download;

public interface StatusListener
{
    public void onListChanged();
    public void onProgress(int progress);
}
