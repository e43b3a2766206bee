/*
 * Converts the first argument to an integer Value via getInt, so "42" gives 42 and a double 3.9
 * gives 3, or null with none.
 */
package cn.fensadex.download;

import org.json.JSONObject;

public class IntFunction extends Function {
    public IntFunction(TemplateEngine ctx) {
        super(ctx);
    }

    @Override
    public Value evaluate(JSONObject obj) {
        int argc = this.arguments.size();
        if (argc < 1) {
            return null;
        }
        int v = this.arguments.get(0).getInt(obj);
        return new Value(v);
    }
}
