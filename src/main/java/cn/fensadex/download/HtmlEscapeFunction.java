/*
 * Escapes angle brackets, ampersands and double quotes in the first argument as HTML entities,
 * returning null for a missing or empty string.
 */
package cn.fensadex.download;

import org.json.JSONObject;

public class HtmlEscapeFunction extends Function {
    public HtmlEscapeFunction(TemplateEngine ctx) {
        super(ctx);
    }

    @Override
    public Value evaluate(JSONObject obj) {
        int argc = this.arguments.size();
        if (argc < 1) {
            return null;
        }
        String str = this.arguments.get(0).getString(obj);
        if (str == null || str.length() < 1) {
            return null;
        }
        char[] cs = str.toCharArray();
        int start = 0;
        // The builder is created only at the first special character, so text needing no escape is
        // returned as it came, without copying.
        StringBuilder sb = null;
        for (int i = 0; i < cs.length; i++) {
            if (cs[i] != '<' && cs[i] != '>' && cs[i] != '&' && cs[i] != '"') {
                continue;
            }
            if (sb == null) {
                sb = new StringBuilder(cs.length + 32);
            }
            // start marks the first character not yet copied; the plain run before each special
            // character is appended first, then its entity.
            if (start < i) {
                sb.append(cs, start, i - start);
            }
            if (cs[i] == '<') {
                sb.append("&lt;");
            } else if (cs[i] == '>') {
                sb.append("&gt;");
            } else if (cs[i] == '&') {
                sb.append("&amp;");
            } else {
                sb.append("&quot;");
            }
            start = i + 1;
        }
        // Appends the tail after the last special character, so "a<b" gives "a&lt;b".
        str = (sb != null) ? sb.append(cs, start, cs.length - start).toString()
                : str;
        return new Value(str);
    }
}
