/*
 * Formats the first argument as eight uppercase hex digits, so 255 gives "000000FF", but returns
 * null when both it and the second argument are zero.
 */
package cn.fensadex.download;

import java.util.Locale;

import org.json.JSONObject;

public class HexFormatFunction extends Function {
    public HexFormatFunction(TemplateEngine ctx) {
        super(ctx);
    }

    @Override
    public Value evaluate(JSONObject obj) {
        int argc = this.arguments.size();
        if (argc < 1) {
            return null;
        }
        if (argc == 1) {
            // A lone argument gets a zero second one, so a zero input then yields null.
            this.arguments.add(new Value(0));
        }
        int v1 = this.arguments.get(0).getInt(obj);
        int v2 = this.arguments.get(1).getInt(obj);
        return (v1 == 0 && v2 == 0) ? null
                : new Value(String.format(Locale.US, "%08X", v1));
    }
}
