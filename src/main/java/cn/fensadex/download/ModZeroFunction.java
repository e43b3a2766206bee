/*
 * Returns the third argument when the second divides the first evenly and the fourth otherwise,
 * appending an empty fourth when only three exist.
 */
package cn.fensadex.download;

import org.json.JSONObject;

public class ModZeroFunction extends Function {
    public ModZeroFunction(TemplateEngine ctx) {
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
        int a = this.arguments.get(0).getInt(obj);
        int b = this.arguments.get(1).getInt(obj);
        // Divisors below one give null before dividing; 6 mod 3 is 0, so index 2 is chosen.
        if (b < 1) {
            return null;
        }
        int index = (a % b == 0) ? 2 : 3;
        return this.arguments.get(index);
    }
}
