package cn.fensadex.download;

import org.json.JSONObject;

/**
 * The text from index start, for len characters when len is given; null or empty input gives
 * null.
 */
public class SubstrFilter extends Function {
    public SubstrFilter(TemplateEngine ctx) {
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
        // start is clamped to 0..length, and a negative len counts as 0. "hello", 1, 3 gives
        // "ell", and a start past the end gives "".
        int start = Math.min(Math.max(this.arguments.get(1).getInt(obj), 0), str.length());
        int end = argc > 2 ? Math.min(start + Math.max(this.arguments.get(2).getInt(obj), 0), str.length()) : str.length();
        return new Value(str.substring(start, end));
    }
}
