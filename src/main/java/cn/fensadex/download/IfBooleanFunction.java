/*
 * Picks the second argument when the first is true by getBoolean and the third otherwise, or
 * returns null with fewer than two.
 */
package cn.fensadex.download;

import org.json.JSONObject;

public class IfBooleanFunction extends Function {
    public IfBooleanFunction(TemplateEngine ctx) {
        super(ctx);
    }

    @Override
    public Value evaluate(JSONObject obj) {
        int argc = this.arguments.size();
        if (argc < 2) {
            return null;
        }
        // if (bool a) {...,...}
        if (argc == 2) {
            // Supplies an empty else branch that reads as null; it stays in the list for later
            // calls.
            this.arguments.add(new Value());
        }
        int index = this.arguments.get(0).getBoolean(obj) ? 1 : 2;
        return this.arguments.get(index);
    }
}
