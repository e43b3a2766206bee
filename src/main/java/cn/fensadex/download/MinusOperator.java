/*
 * Subtracts the second argument from the first, both read from the current row.
 */
package cn.fensadex.download;

import org.json.JSONObject;

/**
 * a - b: ints when both are whole numbers, else doubles.
 */
public class MinusOperator extends Function {
    public MinusOperator(TemplateEngine ctx) {
        super(ctx);
    }

    @Override
    public Value evaluate(JSONObject obj) {
        if (this.arguments.size() < 2) {
            return null;
        }
        Value a = this.arguments.get(0), b = this.arguments.get(1);
        // Example: "7" and "2" both read as whole numbers, giving the int 5; "7.5" and "2" fall
        // through to 5.5 as a double.
        if (PlusOperator.isInteger(a, obj) && PlusOperator.isInteger(b, obj)) {
            return new Value(a.getInt(obj) - b.getInt(obj));
        }
        return new Value(a.getDouble(obj) - b.getDouble(obj));
    }
}
