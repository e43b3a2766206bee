/*
 * Formats the first argument with the format string given as the second, using the default locale,
 * and returns null when fewer than two arguments exist or the format is empty.
 */
package cn.fensadex.download;

import org.json.JSONObject;

public class FormatFunction extends Function {
    public FormatFunction(TemplateEngine ctx) {
        super(ctx);
    }

    @Override
    public Value evaluate(JSONObject obj) {
        int argc = this.arguments.size();
        if (argc < 2) {
            return null;
        }
        String fmt = this.arguments.get(1).getString(obj);
        if (fmt == null || fmt.length() < 1) {
            return null;
        }
        String result;
        // Any 'f' anywhere in the format selects a double argument and otherwise an int, so "%05d"
        // gets an int and "%.1f" a double.
        if (fmt.indexOf('f') < 0) {
            result = String.format(fmt, this.arguments.get(0).getInt(obj));
        } else {
            result = String.format(fmt, this.arguments.get(0).getDouble(obj));
        }
        return new Value(result);
    }
}
