package cn.fensadex.download;

import org.json.JSONObject;

/**
 * Cuts the text to n characters and ends it with the third argument, "..." by default; null or
 * empty input gives null.
 */
public class TrimWidthFilter extends Function {
    public TrimWidthFilter(TemplateEngine ctx) {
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
        // An n below 1, or text that already fits, comes back unchanged.
        if (n < 1 || str.length() <= n) {
            return new Value(str);
        }
        String tail = argc > 2 ? this.arguments.get(2).getString(obj) : "...";
        // The tail goes after n characters, so "abcdef", 3 gives "abc...", which is longer than n.
        // A null tail adds nothing.
        return new Value(str.substring(0, n) + (tail == null ? "" : tail));
    }
}
