/*
 * Returns the second argument when the first equals exactly one as an integer and the third
 * otherwise, appending an empty third if missing.
 */
package cn.fensadex.download;

import org.json.JSONObject;

public class SelectIfOneFunction extends Function {
    public SelectIfOneFunction(TemplateEngine ctx) {
        super(ctx);
    }

    @Override
    public Value evaluate(JSONObject obj) {
        int argc = this.arguments.size();
        if (argc < 2) {
            return null;
        }
        if (argc == 2) {
            this.arguments.add(new Value());
        }
        // Strings that do not parse as integers read as 0, so they take the third argument.
        int index = this.arguments.get(0).getInt(obj) == 1 ? 1 : 2;
        return this.arguments.get(index);
    }
}
