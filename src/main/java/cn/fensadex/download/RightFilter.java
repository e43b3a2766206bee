package cn.fensadex.download;

import org.json.JSONObject;

/**
 * Keeps at most the last n characters; null or empty input gives null.
 */
public class RightFilter extends Function {
    public RightFilter(TemplateEngine ctx) {
        super(ctx);
    }

    @Override
    public Value evaluate(JSONObject obj) {
        if (this.arguments.size() < 2) {
            return null;
        }
        String str = this.arguments.get(0).getString(obj);
        if (str == null || str.length() < 1) {
            return null;
        }
        int n = this.arguments.get(1).getInt(obj);
        // "abcdef" with 2 gives "ef". An n of at least the length keeps everything, and n of 0 or
        // less gives empty text.
        return new Value(n < str.length() ? str.substring(str.length() - Math.max(n, 0)) : str);
    }
}
