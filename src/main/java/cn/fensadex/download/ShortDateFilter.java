package cn.fensadex.download;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Formats a timestamp in seconds as MM-dd in the local time zone.
 */
public class ShortDateFilter extends Function {
    final TemplateEngine context;

    public ShortDateFilter(TemplateEngine ctx) {
        super(ctx);
        this.context = ctx;
    }

    @Override
    public Value evaluate(JSONObject obj) {
        if (this.arguments.size() < 1) {
            return null;
        }
        long ts = ((Value)this.arguments.get(0)).getInt(obj);
        return new Value(new SimpleDateFormat("MM-dd", Locale.US).format(new Date(ts * 1000L)));
    }
}
