/*
 * Top-level container that renders its children in order against the same row and buffer. It never
 * has a parent, ignoring setParent and returning null, and reports itself as no container while
 * still taking children.
 */
package cn.fensadex.download;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

class GroupBlock implements TemplateNode {
    final TemplateEngine context;
    private final ArrayList<TemplateNode> children;

    GroupBlock(TemplateEngine context) {
        this.context = context;
        this.children = new ArrayList<TemplateNode>();
    }

    /**
     * Children still record this group as their parent.
     */
    public void addChild(TemplateNode child) {
        if (child != null) {
            child.setParent(this);
            children.add(child);
        }
    }

    public void render(JSONObject json, StringBuilder buff) {
        for (TemplateNode item : children) {
            item.render(json, buff);
        }
    }

    @Override
    public boolean isContainer() {
        return false;
    }

    @SuppressWarnings("rawtypes")
	@Override
    public boolean configure(Map attr) {
        return true;
    }

    @Override
    public TemplateNode getParent() {
        return null;
    }

    @Override
    public void setParent(TemplateNode node) {
        // do nothing
    }

    @Override
    public int getType() {
        return 0;
    }
}
