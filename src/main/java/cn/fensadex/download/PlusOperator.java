package cn.fensadex.download;

import org.json.JSONObject;

/**
 * a + b: sums numbers (ints when both are whole) and joins anything else as text.
 */
public class PlusOperator extends Function {
    /**
     * A signed decimal with an optional fraction. "1e3", ".5" and " 1" do not match, so they are
     * joined as text.
     */
    static final String NUMBER = "[+-]?\\d+(\\.\\d+)?";

    public PlusOperator(TemplateEngine ctx) {
        super(ctx);
    }

    @Override
    public Value evaluate(JSONObject obj) {
        if (this.arguments.size() < 2) {
            return null;
        }
        Value a = this.arguments.get(0), b = this.arguments.get(1);
        String sa = a.getString(obj), sb = b.getString(obj);
        if (sa == null || sb == null || !sa.matches(NUMBER) || !sb.matches(NUMBER)) {
            // A null side counts as empty: "a" + null gives "a", and "1" + "x" gives "1x".
            return new Value((sa == null ? "" : sa) + (sb == null ? "" : sb));
        }
        // "2" + "3" gives int 5, while "2" + "0.5" gives 2.5.
        if (isInteger(a, obj) && isInteger(b, obj)) {
            return new Value(a.getInt(obj) + b.getInt(obj));
        }
        return new Value(a.getDouble(obj) + b.getDouble(obj));
    }

    /** whether the value reads as a whole number */
    static boolean isInteger(Value v, JSONObject obj) {
        String s = v.getString(obj);
        return s != null && s.matches("[+-]?\\d+");
    }
}
