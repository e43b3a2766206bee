/*
 * Returns the second argument for an odd first argument and the third for an even one, appending
 * an empty third if absent.
 */
package cn.fensadex.download;

import org.json.JSONObject;

public class ParityFunction extends Function {
    public ParityFunction(TemplateEngine ctx) {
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
        // Adding one makes odd values divisible by two: 3 gives 4 % 2 = 0, so index 1, and -3
        // gives -2 % 2 = 0, also index 1.
        int index = ((this.arguments.get(0).getInt(obj) + 1) % 2) == 0
                ? 1 : 2;
        return this.arguments.get(index);
    }
}
