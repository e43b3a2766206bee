/*
 * Contract each template node follows: configure from tag attributes, join a parent, then render a
 * JSON row into a shared buffer.
 */
package cn.fensadex.download;

import java.util.Map;

import org.json.JSONObject;

interface TemplateNode {
    void addChild(TemplateNode child);
    void render(JSONObject json, StringBuilder buff);
    boolean isContainer();

    @SuppressWarnings("rawtypes")
	boolean configure(Map attr);
    TemplateNode getParent();
    void setParent(TemplateNode node);
    int getType();
}
