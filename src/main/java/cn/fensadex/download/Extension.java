package cn.fensadex.download;

/**
 * Where the template engine gets a template's text by its id.
 */
public interface Extension
{
    /**
     * Returns the template's text, or null when it cannot be loaded.
     */
    String loadTemplate(String id);
}
