/*
 * Parses the first argument with the Date string constructor and returns its local calendar date
 * as eight digits of year, month and day, or null with no argument.
 */
package cn.fensadex.download;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class DateStringFunction extends Function {
    public DateStringFunction(TemplateEngine ctx) {
        super(ctx);
    }

    @Override
    public Value evaluate(JSONObject obj) {
        int argc = this.arguments.size();
        if (argc < 1) {
            return null;
        }
        String str = this.arguments.get(0).getString(obj);
        Calendar cl = Calendar.getInstance();
        cl.setTime(new Date(str));
        // Calendar.MONTH counts from zero, hence the plus one before padding to two digits.
        String s = String.format(Locale.US, "%04d%02d%02d",
                cl.get(Calendar.YEAR), cl.get(Calendar.MONTH) + 1, cl.get(Calendar.DAY_OF_MONTH));
        return new Value(s);
    }
}
