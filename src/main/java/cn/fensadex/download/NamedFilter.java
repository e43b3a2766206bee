package cn.fensadex.download;

import org.json.JSONObject;

/**
 * A filter of a name the engine does not know: its first argument is that name, and it yields the
 * row's value under that name, or null.
 */
public class NamedFilter extends Function {
    final TemplateEngine context;

    public NamedFilter(TemplateEngine ctx) {
        super(ctx);
        this.context = ctx;
    }

    @Override
    public Value evaluate(JSONObject obj) {
        if (this.arguments.size() < 1) {
            return null;
        }
        String name = ((Value)this.arguments.get(0)).getString(obj);
        return name == null || obj == null || !obj.has(name) ? null : new Value(obj.optString(name));
    }
}
