/*
 * Leaf node that appends fixed literal text to the output; it takes no attributes, ignores
 * children and never reads the row.
 */
package cn.fensadex.download;

import java.util.Map;

import org.json.JSONObject;

class TextBlock implements TemplateNode {
    final TemplateEngine context;
    private TemplateNode parent;
    private String text;

    TextBlock(TemplateEngine context) {
        this.context = context;
        this.text = "";
    }

    public void addChild(TemplateNode child) {
        // do nothing
    }

    public void setText(String text) {
        // Null is stored as an empty string, so render needs no null check.
        if (text == null) {
            this.text = "";
        } else {
            this.text = text;
        }
    }

    public void render(JSONObject json, StringBuilder buff) {
        // Empty text appends nothing.
        if (text.length() > 0) buff.append(text);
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
        return parent;
    }

    @Override
    public void setParent(TemplateNode node) {
        parent = node;
    }

    @Override
    public int getType() {
        return 1;
    }
}
