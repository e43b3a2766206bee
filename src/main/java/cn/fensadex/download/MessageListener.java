/*
 * Callback interface that receives a single text message.
 */
package cn.fensadex.download;

public interface MessageListener
{
    public void onMessage(String message);
}
