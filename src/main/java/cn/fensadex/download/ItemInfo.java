package cn.fensadex.download;

/**
 * A table holding many rows of a synchronised row: its name, the column that points at the row, and
 * the order of its rows.
 */
class ItemInfo
{
    public String table;
    public String column;
    public String orderBy;
    
    final SynchroManager owner;
    
    ItemInfo(SynchroManager owner)
    {
        this.owner = owner;
    }
}
