/*
 * Returns the bitwise AND of the first two arguments read as integers, or null with fewer than
 * two; 12 and 10 give 8.
 */
package cn.fensadex.download;

import org.json.JSONObject;

class BitAndFunction extends Function {
    BitAndFunction(TemplateEngine ctx) {
        super(ctx);
    }

    @Override
    public Value evaluate(JSONObject obj) {
        if (this.arguments.size() > 1) {
            int v1 = this.arguments.get(0).getInt(obj);
            int v2 = this.arguments.get(1).getInt(obj);
            int v = v1 & v2;
            return new Value(v);
        }
        return null;
    }
}
