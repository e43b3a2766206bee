package cn.fensadex.download;

import org.json.JSONObject;

/**
 * Picks the second argument for odd ints and the third for even ones.
 */
public class OddIfFilter extends Function {
    final TemplateEngine context;

    public OddIfFilter(TemplateEngine ctx) {
        super(ctx);
        this.context = ctx;
    }

    @Override
    public Value evaluate(JSONObject obj) {
        int argc = this.arguments.size();
        if (argc < 2) {
            return null;
        }
        if (argc == 2) {
            this.arguments.add(new Value());
        }
        int index = ((((Value)this.arguments.get(0)).getInt(obj) & 1) == 1) ? 1 : 2;
        return (Value)this.arguments.get(index);
    }
}
