/*
 * Returns the third argument when the first two are equal and the fourth otherwise; with only
 * three, an empty fourth is appended.
 */
package cn.fensadex.download;

import org.json.JSONObject;

public class IfEqualFunction extends Function {
    public IfEqualFunction(TemplateEngine ctx) {
        super(ctx);
    }

    @Override
    public Value evaluate(JSONObject obj) {
        int argc = this.arguments.size();
        if (argc < 3) {
            return null;
        }
        if (argc == 3) {
            this.arguments.add(new Value());
        }
        // The first argument's type decides the comparison, so an int 5 equals the string "5" by
        // parsing.
        int index = this.arguments.get(0).isEqualTo(this.arguments.get(1), obj) ? 2 : 3;
        return this.arguments.get(index);
    }
}
