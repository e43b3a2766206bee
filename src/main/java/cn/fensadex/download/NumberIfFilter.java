package cn.fensadex.download;

import org.json.JSONObject;

/**
 * Picks the second argument when the first reads as a number, else the third.
 */
public class NumberIfFilter extends Function {
    public NumberIfFilter(TemplateEngine ctx) {
        super(ctx);
    }

    @Override
    public Value evaluate(JSONObject obj) {
        int argc = this.arguments.size();
        if (argc < 2) {
            return null;
        }
        // The missing third argument is appended to the list as an empty Value.
        if (argc == 2) {
            this.arguments.add(new Value());
        }
        String str = this.arguments.get(0).getString(obj);
        // Matches "-3" and "1.5", but not "1.", ".5", "1e3" or padded text.
        int index = (str != null && str.matches("[+-]?\\d+(\\.\\d+)?")) ? 1 : 2;
        return this.arguments.get(index);
    }
}
