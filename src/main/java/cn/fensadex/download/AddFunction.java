/*
 * Adds the first two arguments as integers and returns the sum, or null with none; a single
 * argument is treated as an increment by one.
 */
package cn.fensadex.download;

import org.json.JSONObject;

public class AddFunction extends Function {
    public AddFunction(TemplateEngine ctx) {
        super(ctx);
    }

    @Override
    public Value evaluate(JSONObject obj) {
        int argc = this.arguments.size();
        if (argc < 1) {
            return null;
        }
        // Appends the default to the argument list itself, so later calls see two arguments; one
        // argument 4 yields 5.
        if (argc == 1) {
            this.arguments.add(new Value(1));
        }
        int a = this.arguments.get(0).getInt(obj);
        int b = this.arguments.get(1).getInt(obj);
        a += b;
        return new Value(a);
    }
}
