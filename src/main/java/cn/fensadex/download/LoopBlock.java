/*
 * Repeats its children once per element of a JSON array, or per value of a JSON object, taken from
 * the current row, within a window set by the base and size attributes. configure must run before
 * render. renderItem turns each element into a row object and adds a running row number under the
 * rowid key, ROWID by default, while the children render.
 */
package cn.fensadex.download;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class LoopBlock implements TemplateNode {
    final TemplateEngine context;
    private TemplateNode parent;
    private Value source;
    /**
     * Zero-based start index, one less than base.
     */
    private int offset;
    /**
     * Maximum rows to render; 0 means no limit.
     */
    private int limit;
    private String rowIdName;
    private final ArrayList<TemplateNode> children;

    LoopBlock(TemplateEngine context) {
        this.context = context;
        this.children = new ArrayList<TemplateNode>();
        this.rowIdName = "ROWID";
    }

    private void renderItem(Object object, int rowid, StringBuilder buff) {
        if (object == null) return;

        try {
            JSONObject json;
            if (object instanceof JSONObject) {
                json = (JSONObject)object;
            } else {
                json = new JSONObject();
                json.put("VALUE", object.toString());
            }
            // The row number is written into the element itself and removed once its children have
            // rendered.
            json.put(rowIdName, rowid);
            for (TemplateNode item : children) {
                item.render(json, buff);
            }
            json.remove(rowIdName);
        } catch (Exception ignored) { }
    }

    public void addChild(TemplateNode child) {
        if (child != null) {
            child.setParent(this);
            children.add(child);
        }
    }

    public void render(JSONObject json, StringBuilder buff) {
        if (source == null) return;

        Object object = source.evaluate(json);
        if (object == null) return;

        // rowid is incremented before each item, so the first row is numbered base: base 3 starts
        // at index 2 with row 3.
        int limit = this.limit, rowid = offset;
        if (object instanceof JSONObject) {
            JSONObject aList = (JSONObject)object;
            // Nothing renders when base points past the last entry.
            if (aList.length() < offset + 1) return;

            Iterator<String> it = aList.keys();
            for (int i=0; i<offset; i++) {
                if (it.hasNext()) it.next();
                else break;
            }
            while (it.hasNext()) {
                String key = it.next();
                try {
                    Object tmp = aList.get(key);
                    renderItem(tmp, ++rowid, buff);
                } catch (Exception ignored) { }

                // With limit 0 the decrement goes negative and never hits 0, so every remaining
                // key renders.
                if (--limit == 0) break;
            }
        } else if (object instanceof JSONArray) {
            JSONArray aList = (JSONArray)object;
            if (aList.length() < offset + 1) return;
            // The loop below stops when limit reaches 0 or when get throws past the last index:
            // size 10 and base 3 on five elements render indexes 2 to 4, then end on the
            // exception.
            if (limit + offset > aList.length()) limit = aList.length();

            int i = offset;
            try {
                while (true) {
                    Object tmp = aList.get(i);
                    renderItem(tmp, ++rowid, buff);

                    if (--limit == 0) break;
                    i++;
                }
            } catch (Exception ignored) { }
        }
    }

    @Override
    public boolean isContainer() {
        return true;
    }

    @SuppressWarnings("rawtypes")
    @Override
    public boolean configure(Map attr) {
        if (!attr.containsKey("name")) return false;

        String name = (String) attr.get("name");
        source = context.parseExpressionDefault(name);
        if (source == null) return false;

        if (attr.containsKey("size")) {
            name = (String) attr.get("size");
            // A non-numeric size falls back to 0, meaning unlimited.
            try { limit = Integer.parseInt(name); }
            catch (Exception ignored) { limit = 0; }
        } else limit = 0;

        if (attr.containsKey("base")) {
            name = (String) attr.get("base");
            try { offset = Integer.parseInt(name) - 1; }
            catch (Exception ignored) { offset = 0; }
        } else offset = 0;

        if (attr.containsKey("rowid")) {
            this.rowIdName = (String) attr.get("rowid");
        }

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
        return 6;
    }
}
