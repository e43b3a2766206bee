package cn.fensadex.download;

import org.json.JSONObject;

/**
 * Adds the second argument, 1 by default, to the row's number under the name the first gives,
 * stores it there and yields it: a counter across the rows of a loop.
 */
public class ValueIncFilter extends Function {
    public ValueIncFilter(TemplateEngine ctx) {
        super(ctx);
    }

    @Override
    public Value evaluate(JSONObject obj) {
        int argc = this.arguments.size();
        if (argc < 1 || obj == null) {
            return null;
        }
        String name = this.arguments.get(0).getString(obj);
        if (name == null) {
            return null;
        }
        // A missing or non-numeric entry counts as 0. With the default step the first call yields
        // 1, the next 2, and so on.
        int v = obj.optInt(name) + (argc > 1 ? this.arguments.get(1).getInt(obj) : 1);
        try {
            obj.put(name, v);
        } catch (Exception e) {
            return null;
        }
        return new Value(v);
    }
}
