package cn.fensadex.download;

import org.json.JSONObject;

/**
 * The row's value under the name the argument gives; no such value gives null.
 */
public class ValueOfFilter extends Function {
    public ValueOfFilter(TemplateEngine ctx) {
        super(ctx);
    }

    @Override
    public Value evaluate(JSONObject obj) {
        if (this.arguments.size() < 1) {
            return null;
        }
        String name = this.arguments.get(0).getString(obj);
        // The has check keeps an absent name null. Otherwise optString would hand back an empty
        // string.
        if (name == null || obj == null || !obj.has(name)) {
            return null;
        }
        return new Value(obj.optString(name));
    }
}
