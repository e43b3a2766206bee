/*
 * Runnable that passes its parameter map to the owner's syncTables. It does nothing for a null map
 * and prints any exception instead of throwing it.
 */
package cn.fensadex.download;

import java.util.Map;

class MapRunner implements Runnable
{
    private Map params;
    
    final SynchroManager owner;

    public MapRunner(SynchroManager owner, Map params)
    {
        this.owner = owner;
        this.params = params;
    }
    
    @Override
    public void run()
    {
        try
        {
            if(params != null)
            {
                owner.syncTables(params);
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
