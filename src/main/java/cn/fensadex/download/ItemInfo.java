package cn.fensadex.download;

/**
 * A name, value and label entry tied to its SynchroManager.
 */
class ItemInfo
{
    public String name;
    public String value;
    public String label;
    
    final SynchroManager owner;
    
    ItemInfo(SynchroManager owner)
    {
        this.owner = owner;
    }
}
