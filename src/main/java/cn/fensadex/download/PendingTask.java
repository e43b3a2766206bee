package cn.fensadex.download;

/**
 * A queued synchronisation key with a priority and a force flag.
 */
class PendingTask
{
    public String key;
    public int priority;
    public boolean force;
    
    final SynchroManager owner;

    public PendingTask(SynchroManager owner, String key, boolean force)
    {
        this.owner = owner;
        this.key = key;
        this.force = force;
    }
}
