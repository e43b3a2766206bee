/*
 * Callback interface that receives a data string plus an extra integer.
 */
package cn.fensadex.download;

public interface ResultListener
{
    public void onResult(String data, int extra);
}
