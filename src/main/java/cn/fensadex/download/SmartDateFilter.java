/*
 * Renders a timestamp more briefly the closer it is to now, by comparing its local calendar day
 * and year with today's.
 */
package cn.fensadex.download;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Formats a timestamp in seconds by its distance from now: HH:mm today, MM-dd HH:mm this
 * year, yyyy-MM-dd before.
 */
public class SmartDateFilter extends Function {
    public SmartDateFilter(TemplateEngine ctx) {
        super(ctx);
    }

    @Override
    public Value evaluate(JSONObject obj) {
        if (this.arguments.size() < 1) {
            return null;
        }
        // Multiplying by 1000L widens to long before the multiplication, so a seconds value does
        // not overflow int.
        Date date = new Date(this.arguments.get(0).getInt(obj) * 1000L);
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        // Both days are compared as yyyy-MM-dd text: an equal text means today, equal first four
        // characters mean the same year. Example: a time earlier this year gives "MM-dd HH:mm".
        String pattern = day.equals(today) ? "HH:mm"
                : day.substring(0, 4).equals(today.substring(0, 4)) ? "MM-dd HH:mm" : "yyyy-MM-dd";
        return new Value(new SimpleDateFormat(pattern, Locale.US).format(date));
    }
}
