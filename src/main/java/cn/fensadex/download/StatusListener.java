package cn.fensadex.download;

/**
 * Receives the start of an operation and its progress value.
 */
public interface StatusListener
{
    public void onStart();
    public void onProgress(int progress);
}
