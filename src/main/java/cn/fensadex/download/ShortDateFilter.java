package cn.fensadex.download;

/**
 * Formats a timestamp in seconds as MM-dd in the local time zone.
 */
public class ShortDateFilter extends LongDateFilter {
    public ShortDateFilter(TemplateEngine ctx) {
        // Same seconds handling as LongDateFilter; only the pattern differs.
        super(ctx, "MM-dd");
    }
}
