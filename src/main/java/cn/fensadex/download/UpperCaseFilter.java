/*
 * Evaluates to the first argument's text upper-cased under Locale.US, so the result is the same
 * whatever the device's language.
 */
package cn.fensadex.download;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Upper-cases the text; null input gives null.
 */
public class UpperCaseFilter extends Function {
    public UpperCaseFilter(TemplateEngine ctx) {
        super(ctx);
    }

    @Override
    public Value evaluate(JSONObject obj) {
        // With no argument there is nothing to convert, so the result is null.
        if (this.arguments.size() < 1) {
            return null;
        }
        String str = this.arguments.get(0).getString(obj);
        return str == null ? null : new Value(str.toUpperCase(Locale.US));
    }
}
