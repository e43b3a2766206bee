/*
 * Rounds the first argument up to the next whole integer, or returns null when there is no
 * argument.
 */
package cn.fensadex.download;

import org.json.JSONObject;

public class CeilFunction extends Function {
    public CeilFunction(TemplateEngine ctx) {
        super(ctx);
    }

    @Override
    public Value evaluate(JSONObject obj) {
        int argc = this.arguments.size();
        if (argc < 1) {
            return null;
        }
        double a = this.arguments.get(0).getDouble(obj);
        // The cast truncates toward zero, so only a positive remainder needs the increment: 2.3
        // gives 3, while -2.3 truncates to -2 and stays there.
        int b = (int)a;
        if (a > (double)b) {
            b++;
        }
        return new Value(b);
    }
}
