/*
 * Callback interface that receives a single integer count.
 */
package cn.fensadex.download;

public interface CountListener
{
    public void onCount(int count);
}
