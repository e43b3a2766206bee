/*
 * Encodes the first argument for use inside a URL query.
 */
package cn.fensadex.download;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * URL-encodes the text as UTF-8; null input gives null.
 */
public class UrlEncodeFilter extends Function {
    public UrlEncodeFilter(TemplateEngine ctx) {
        super(ctx);
    }

    @Override
    public Value evaluate(JSONObject obj) {
        if (this.arguments.size() < 1) {
            return null;
        }
        String str = this.arguments.get(0).getString(obj);
        try {
            // URLEncoder uses form encoding, so "a b&c" becomes "a+b%26c"; the catch covers the
            // exception declared for the charset name.
            return str == null ? null : new Value(URLEncoder.encode(str, "utf-8"));
        } catch (Exception e) {
            return null;
        }
    }
}
