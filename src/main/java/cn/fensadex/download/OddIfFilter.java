package cn.fensadex.download;

/**
 * The oddif filter: ParityFunction under another name, picking the second argument for odd ints
 * and the third for even ones.
 */
public class OddIfFilter extends ParityFunction {
    /**
     * Adds nothing to ParityFunction; arguments and choice are the same.
     */
    public OddIfFilter(TemplateEngine ctx) {
        super(ctx);
    }
}
