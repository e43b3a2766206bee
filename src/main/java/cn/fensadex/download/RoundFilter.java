/*
 * Rounds through BigDecimal, so a value such as 2.345 rounds as written instead of by its binary
 * approximation.
 */
package cn.fensadex.download;

import java.math.BigDecimal;

import org.json.JSONObject;

/**
 * Rounds a number half up to the given number of decimals, 0 by default.
 */
public class RoundFilter extends Function {
    public RoundFilter(TemplateEngine ctx) {
        super(ctx);
    }

    @Override
    public Value evaluate(JSONObject obj) {
        int argc = this.arguments.size();
        if (argc < 1) {
            return null;
        }
        int digits = argc > 1 ? this.arguments.get(1).getInt(obj) : 0;
        BigDecimal d = BigDecimal.valueOf(this.arguments.get(0).getDouble(obj)).setScale(digits, BigDecimal.ROUND_HALF_UP);
        // Example: 2.345 with 2 digits gives the text "2.35"; with no digits 2.5 gives the int 3,
        // and 1234 with -2 digits gives 1200.
        return digits > 0 ? new Value(d.toPlainString()) : new Value(d.intValue());
    }
}
