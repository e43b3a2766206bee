/*
 * Evaluates to the first argument's text lower-cased under Locale.US, so the result is the same
 * whatever the device's language.
 */
package cn.fensadex.download;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Lower-cases the text; null input gives null.
 */
public class LowerCaseFilter extends Function {
    public LowerCaseFilter(TemplateEngine ctx) {
        super(ctx);
    }

    @Override
    public Value evaluate(JSONObject obj) {
        // With no argument there is nothing to convert, so the result is null.
        if (this.arguments.size() < 1) {
            return null;
        }
        String str = this.arguments.get(0).getString(obj);
        return str == null ? null : new Value(str.toLowerCase(Locale.US));
    }
}
