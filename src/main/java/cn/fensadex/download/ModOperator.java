/*
 * Evaluates the first argument modulo the second, both read as ints.
 */
package cn.fensadex.download;

import org.json.JSONObject;

/**
 * a % b as ints; a divisor of 0 gives null.
 */
public class ModOperator extends Function {
    public ModOperator(TemplateEngine ctx) {
        super(ctx);
    }

    @Override
    public Value evaluate(JSONObject obj) {
        if (this.arguments.size() < 2) {
            return null;
        }
        // Checking the divisor first avoids ArithmeticException; the sign follows the dividend, so
        // -7 % 3 gives -1.
        int b = this.arguments.get(1).getInt(obj);
        return b == 0 ? null : new Value(this.arguments.get(0).getInt(obj) % b);
    }
}
