/*
 * Formats a byte count as a short size string with a G, M or K unit to two decimals, or as plain
 * bytes below 1024, then drops trailing zero decimals.
 */
package cn.fensadex.download;

import java.util.Locale;

import org.json.JSONObject;

public class FileSizeFunction extends Function {
    public FileSizeFunction(TemplateEngine ctx) {
        super(ctx);
    }

    @Override
    public Value evaluate(JSONObject obj) {
        int argc = this.arguments.size();
        if (argc < 1) {
            return null;
        }
        double v = this.arguments.get(0).getDouble(obj);
        String s;
        if (v > (double)(1024 * 1024 * 1024)) {
            s = String.format(Locale.US, "%.2fG", v / (double)(1024 * 1024 * 1024));
        } else if (v >= (double)(1024 * 1024)) {
            s = String.format(Locale.US, "%.2fM", v / (double)(1024 * 1024));
        } else if (v >= 1024.0) {
            s = String.format(Locale.US, "%.2fK", v / 1024.0);
        } else {
            // Below 1024 the value is truncated to an int and returned at once, skipping the
            // trimming, so 512 gives "512B".
            s = String.format(Locale.US, "%dB", (int)v);
            return new Value(s);
        }
        int len = s.length();
        // Trimming keeps the unit letter: 1536 formats as "1.50K" and becomes "1.5K"; 2048 formats
        // as "2.00K", where both decimals are zero, so the dot goes too, giving "2K".
        if (s.charAt(len - 2) == '0') {
            char c = s.charAt(len - 1);
            int sub = (s.charAt(len - 3) == '0') ? 2 : 0;
            s = s.substring(0, len - 2 - sub) + c;
        }
        return new Value(s);
    }
}
