/*
 * Runs one step of its owner's picture work. With a PendingTask it calls syncImage; without one it
 * calls startImages and then clears owner.imageRunnable. Any exception is printed rather than
 * thrown.
 */
package cn.fensadex.download;

class TaskRunner implements Runnable
{
    private PendingTask task;
    
    final SynchroManager owner;

    public TaskRunner(SynchroManager owner, PendingTask task)
    {
        this.owner = owner;
        this.task = task;
    }
    
    @Override
    public void run()
    {
        try
        {
            if(task != null)
            {
                owner.syncImage(task);
            }
            else
            {
                owner.startImages();
                owner.imageRunnable = null;
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
