/*
 * Returns the third argument when the first is less than the second as doubles and the fourth
 * otherwise, appending an empty fourth when absent.
 */
package cn.fensadex.download;

import org.json.JSONObject;

public class MinFunction extends Function {
    public MinFunction(TemplateEngine ctx) {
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
        double a = this.arguments.get(0).getDouble(obj);
        double b = this.arguments.get(1).getDouble(obj);
        // The comparison is strict, so ties choose the fourth argument: 2 and 2 pick index 3.
        int index = (a < b) ? 2 : 3;
        return this.arguments.get(index);
    }
}
