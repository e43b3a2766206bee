package cn.fensadex.download;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A parsed section node; only children is created at construction, the other lists and maps stay
 * null.
 */
class Section
{
    public String type;
    public String title;
    public String url;
    public List children;
    public Map attributes;
    public List items;
    public int width;
    public int height;

    final SynchroManager owner;

    Section(SynchroManager owner)
    {
        this.owner = owner;
        children = new ArrayList();
    }
}
