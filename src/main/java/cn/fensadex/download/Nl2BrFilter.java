package cn.fensadex.download;

import org.json.JSONObject;

/**
 * Puts &lt;br /&gt; before each line break; null or empty input gives null.
 */
public class Nl2BrFilter extends Function {
    public Nl2BrFilter(TemplateEngine ctx) {
        super(ctx);
    }

    @Override
    public Value evaluate(JSONObject obj) {
        if (this.arguments.size() < 1) {
            return null;
        }
        String str = this.arguments.get(0).getString(obj);
        if (str == null || str.length() < 1) {
            return null;
        }
        // \r\n is folded first so each line end gets one tag: "a\r\nb" gives "a<br />\nb".
        return new Value(str.replace("\r\n", "\n").replace("\n", "<br />\n"));
    }
}
