package cn.fensadex.download;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Formats a timestamp in seconds as yyyy-MM-dd HH:mm:ss in the local time zone; its subclasses
 * use other patterns.
 */
public class LongDateFilter extends Function {
    private final String pattern;

    public LongDateFilter(TemplateEngine ctx) {
        this(ctx, "yyyy-MM-dd HH:mm:ss");
    }

    protected LongDateFilter(TemplateEngine ctx, String pattern) {
        super(ctx);
        this.pattern = pattern;
    }

    @Override
    public Value evaluate(JSONObject obj) {
        if (this.arguments.size() < 1) {
            return null;
        }
        // Seconds are widened to long before multiplying by 1000, so 1700000000 becomes
        // 1700000000000 ms without int overflow.
        long ts = this.arguments.get(0).getInt(obj);
        // Locale.US keeps the digits ASCII on every device.
        return new Value(new SimpleDateFormat(pattern, Locale.US).format(new Date(ts * 1000L)));
    }
}
