package cn.fensadex.download;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Lower-cases the text; null input gives null.
 */
public class LowerCaseFilter extends Function {
    final TemplateEngine context;

    public LowerCaseFilter(TemplateEngine ctx) {
        super(ctx);
        this.context = ctx;
    }

    @Override
    public Value evaluate(JSONObject obj) {
        if (this.arguments.size() < 1) {
            return null;
        }
        String str = ((Value)this.arguments.get(0)).getString(obj);
        return str == null ? null : new Value(str.toLowerCase(Locale.US));
    }
}
