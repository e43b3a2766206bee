/*
 * Resolves an expression chosen at configure time and writes its rendered text. The expression
 * comes from name, or is "." when only block is given, and configure fails when neither attribute
 * is present or the expression does not parse.
 */
package cn.fensadex.download;

import java.util.Map;

import org.json.JSONObject;

/**
 * Leaf node that writes the string value of an expression after putting it through the engine's
 * render together with the current row.
 */
class VariableBlock implements TemplateNode {
    final TemplateEngine context;
    private TemplateNode parent;
    private Value valueSource;            // data source expression

    VariableBlock(TemplateEngine context) {
        this.context = context;
    }

    public void addChild(TemplateNode child) {
        // do nothing
    }

    public void render(JSONObject json, StringBuilder buff) {
        if (valueSource != null) {
            String content = valueSource.getString(json);
            // Null or empty results write nothing, so the engine's render only sees real content.
            if (content != null && content.length() >= 1) {
                // The fetched text is rendered again as a template against the current row
                // serialized to a JSON string; a null result appends nothing.
                String output = context.render(content, json.toString());
                if (output != null) buff.append(output);
            }
        }
    }

    @Override
    public boolean isContainer() {
        return false;
    }

    @SuppressWarnings("rawtypes")
    @Override
    public boolean configure(Map attr) {
        String expr;
        if (attr.containsKey("name")) {
            expr = (String) attr.get("name");
        } else if (attr.containsKey("block")) {
            expr = ".";
        } else return false;

        valueSource = context.parseExpressionDefault(expr);
        return valueSource != null;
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
        return 3;
    }
}
