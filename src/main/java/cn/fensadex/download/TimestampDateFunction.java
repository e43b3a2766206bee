/*
 * Converts a Unix time in seconds to a local year-month-day string with dashes, optionally cut to
 * a prefix whose length is the second argument.
 */
package cn.fensadex.download;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class TimestampDateFunction extends Function {
    public TimestampDateFunction(TemplateEngine ctx) {
        super(ctx);
    }

    @Override
    public Value evaluate(JSONObject obj) {
        if (this.arguments.size() < 1) {
            return null;
        }
        if (this.arguments.size() == 1) {
            this.arguments.add(new Value(0));
        }
        // Seconds are read as an int and widened to long, so the multiply by 1000 for milliseconds
        // cannot overflow.
        long ts = this.arguments.get(0).getInt(obj);
        int i = this.arguments.get(1).getInt(obj);
        Date date = new Date();
        date.setTime(ts * 1000L);
        Calendar cl = Calendar.getInstance();
        cl.setTime(date);
        String s = String.format(Locale.US, "%04d-%02d-%02d",
                cl.get(Calendar.YEAR), cl.get(Calendar.MONTH) + 1, cl.get(Calendar.DAY_OF_MONTH));
        // A prefix length of 4 keeps the year and 7 the year and month; zero, negatives, or 10 and
        // above keep all ten characters.
        if (i > 0 && i < s.length()) {
            s = s.substring(0, i);
        }
        return new Value(s);
    }
}
