/*
 * Returns the second argument when the first, read as an integer, exceeds one, and the third
 * otherwise, or null with fewer than two.
 */
package cn.fensadex.download;

import org.json.JSONObject;

public class GreaterThanOneFunction extends Function {
    public GreaterThanOneFunction(TemplateEngine ctx) {
        super(ctx);
    }

    @Override
    public Value evaluate(JSONObject obj) {
        int argc = this.arguments.size();
        if (argc < 2) {
            return null;
        }
        if (argc == 2) {
            // A missing third argument is filled with an empty string Value, which reads as null,
            // and stays for later calls.
            this.arguments.add(new Value());
        }
        int index = this.arguments.get(0).getInt(obj) > 1 ? 1 : 2;
        return this.arguments.get(index);
    }
}
