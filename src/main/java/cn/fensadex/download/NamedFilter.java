package cn.fensadex.download;

/**
 * A filter of a name the engine does not know: its first argument is that name, and like valueof
 * it yields the row's value under that name, or null.
 */
public class NamedFilter extends ValueOfFilter {
    /**
     * Behaves exactly as ValueOfFilter and adds no code of its own.
     */
    public NamedFilter(TemplateEngine ctx) {
        super(ctx);
    }
}
