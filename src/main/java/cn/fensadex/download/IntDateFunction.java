/*
 * Turns an eight-digit integer into a dash-separated string split four, two and two digits, or
 * returns null below 10000000.
 */
package cn.fensadex.download;

import java.util.Locale;

import org.json.JSONObject;

public class IntDateFunction extends Function {
    public IntDateFunction(TemplateEngine ctx) {
        super(ctx);
    }

    @Override
    public Value evaluate(JSONObject obj) {
        int argc = this.arguments.size();
        if (argc < 1) {
            return null;
        }
        int n = this.arguments.get(0).getInt(obj);
        if (n < 10000000) {
            return null;
        }
        // For 12345678 this gives n/10000 = 1234, (n/100)%100 = 56 and n%100 = 78, so
        // "1234-56-78".
        String v = String.format(Locale.US, "%04d-%02d-%02d",
                n / 10000, (n / 100) % 100, n % 100);
        return new Value(v);
    }
}
