/*
 * Keeps the first n characters of the first argument, n being the second, or returns null for
 * fewer arguments or an empty string.
 */
package cn.fensadex.download;

import org.json.JSONObject;

public class SubstringFunction extends Function {
    public SubstringFunction(TemplateEngine ctx) {
        super(ctx);
    }

    @Override
    public Value evaluate(JSONObject obj) {
        int argc = this.arguments.size();
        if (argc < 2) {
            return null;
        }
        String str = this.arguments.get(0).getString(obj);
        if (str == null || str.length() < 1) {
            return null;
        }
        int n = this.arguments.get(1).getInt(obj);
        // An n at or past the length returns the string whole; "abcdef" with 3 gives "abc".
        str = (n < str.length()) ? str.substring(0, n) : str;
        return new Value(str);
    }
}
