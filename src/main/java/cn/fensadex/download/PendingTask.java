package cn.fensadex.download;

/**
 * A queued picture: its key, when it was last tried, and whether it goes up (an upload) or down.
 */
class PendingTask
{
    public String key;
    public int lastTried;
    public boolean upload;
    
    final SynchroManager owner;

    public PendingTask(SynchroManager owner, String key, boolean upload)
    {
        this.owner = owner;
        this.key = key;
        this.upload = upload;
    }
}
