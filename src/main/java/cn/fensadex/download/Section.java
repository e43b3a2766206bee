package cn.fensadex.download;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A synchronised table's settings from synchro.js; only manyTables is created at construction, the
 * other lists and maps stay null.
 */
class Section
{
    public String primaryKey;
    public String name;
    public String memberColumn;
    public List manyTables;
    public Map relates;
    public List manyNames;
    public int mode;
    public int lastime;

    final SynchroManager owner;

    Section(SynchroManager owner)
    {
        this.owner = owner;
        manyTables = new ArrayList();
    }
}
