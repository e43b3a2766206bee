package cn.fensadex.download;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Formats a timestamp in seconds as yyyy-MM-dd HH:mm:ss in the local time zone.
 */
public class LongDateFilter extends Function {
    final TemplateEngine context;

    public LongDateFilter(TemplateEngine ctx) {
        super(ctx);
        this.context = ctx;
    }

    @Override
    public Value evaluate(JSONObject obj) {
        if (this.arguments.size() < 1) {
            return null;
        }
        long ts = ((Value)this.arguments.get(0)).getInt(obj);
        return new Value(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(ts * 1000L)));
    }
}
