package cn.fensadex.download;

import org.json.JSONObject;

/**
 * Yields the first argument unless it is "0" or "false", in which case the
 * second argument; yields null when the first argument is null or empty.
 */
public class OrDefaultFunction extends Function {
    public OrDefaultFunction(TemplateEngine ctx) {
        super(ctx);
    }

    @Override
    public Value evaluate(JSONObject obj) {
        // Requires two arguments even though the second is only returned when the first reads "0"
        // or "false".
        int argc = this.arguments.size();
        if (argc < 2) {
            return null;
        }
        String str = this.arguments.get(0).getString(obj);
        if (str != null && str.length() >= 1) {
            return (!str.equals("0") && !str.equals("false")) ? new Value(str)
                    : this.arguments.get(1);
        }
        return null;
    }
}
