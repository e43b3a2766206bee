package cn.fensadex.download;

/**
 * Formats a timestamp in seconds as HH:mm in the local time zone.
 */
public class TimeOfFilter extends LongDateFilter {
    public TimeOfFilter(TemplateEngine ctx) {
        // Same seconds handling as LongDateFilter; only the pattern differs.
        super(ctx, "HH:mm");
    }
}
