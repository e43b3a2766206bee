/*
 * Builds a pagination object for the current row and renders its children against that object
 * instead of the row. The object holds first, last, prior and next URLs, the current page and an
 * optional list of page links, each made by filling a %d URL pattern through String.format. The
 * pattern comes from the url attribute or the request URI, with the current page read from GET
 * data or from the URI itself. The object is cached in the row under _navi so later navigation
 * blocks for that row reuse it.
 */
package cn.fensadex.download;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

class NavigationBlock implements TemplateNode {
    final TemplateEngine context;
    private TemplateNode parent;
    private Value total;
    private String url = "";
    private String pageParam;
    private int pageSize;
    private boolean smart;
    private final ArrayList<TemplateNode> children;

    NavigationBlock(TemplateEngine context) {
        this.context = context;
        this.children = new ArrayList<TemplateNode>();
    }

    public void addChild(TemplateNode child) {
        if (child != null) {
            child.setParent(this);
            children.add(child);
        }
    }

    public void render(JSONObject json, StringBuilder buff) {
        if (json == null) return;

        JSONObject navi;
        try {
            if (json.has("_navi")) {
                navi = json.getJSONObject("_navi");
            } else {
                // total gives the page count; in smart mode one page or none renders nothing.
                int count = total.getInt(json), page = 0;
                if (count < 2 && smart) return;

                String uri = url;
                // A url carrying its own %d placeholder reads the current page from GET.<page
                // parameter>, defaulting to 1.
                if (url.indexOf("%d") > 0) {
                    page = json.optInt("GET." + pageParam, 1); // the first page has no parameter
                } else {
                    if (uri.length() < 1 && json.has("SERVER.REQUEST_URI")) {
                        uri = json.getString("SERVER.REQUEST_URI");
                    }
                    uri = uri.replace("%", "%%"); // a percent-encoded URI is no format pattern

                    int len = pageParam.length();
                    int i;
                    // Finds the page parameter in the URI, not at position 0, skipping matches
                    // followed by a letter or digit, as in "pages"; /list?page=3&x=1 gives page 3
                    // and pattern /list?page=%d&x=1.
                    for (i=uri.indexOf(pageParam); i>0; i=uri.indexOf(pageParam, i+len+1)) {
                        char ch = uri.charAt(i + len);
                        if (ch == '=' || ch == '/') {
                            int j = i + len + 1;
                            while (j < uri.length() && Character.isDigit(uri.charAt(j))) j++;
                            try { page = Integer.parseInt(uri.substring(i + len + 1, j)); }
                            catch (Exception ignored) { page = 1; }
                            uri = uri.substring(0, i + len + 1) + "%d" + uri.substring(j);
                            break;
                        } else if (!Character.isLetterOrDigit(ch)) {
                            uri = uri + "%d";
                            page = 1;
                            break;
                        }
                    }
                    // With no usable match the parameter is added as a new query item: /list
                    // becomes /list?page=%d, and page 0 is raised to 1 below.
                    if (i < 1) {     // append to tail
                        uri = uri.indexOf('?') >= 0 ? uri + "&" + pageParam : uri + "?" + pageParam;
                        uri += "=%d";
                    }
                }

                if (page < 1) page = 1;
                navi = new JSONObject();
                navi.put("first", String.format(uri, 1));
                navi.put("last", String.format(uri, count));

                if (page > 1) navi.put("prior", String.format(uri, page - 1));
                if (page < count) navi.put("next", String.format(uri, page + 1));

                navi.put("page", page);

                if (pageSize > 0) {
                    JSONObject links = new JSONObject();
                    // The window centres on the current page: page 7 with size 10 starts k at 2,
                    // and the pre-increment yields links 3 to 12, cut off at the page count.
                    int num, k = page - pageSize / 2;

                    if (k < 0) k = 0;
                    for (num = 1; num <= pageSize && ++k <= count; num ++) {
                        JSONObject link = new JSONObject();
                        String href = String.format(uri, k);
                        // Zero-padded keys 001, 002 and so on keep the links in order when sorted
                        // as text.
                        String key = String.format(Locale.US, "%03d", num);
                        link.put("href", href);
                        link.put("title", k);
                        if (k == page) {
                            link.put("current", "current");
                        }
                        links.put(key, link);
                    }
                    navi.put("list", links);
                }

                // Cached so later renders of this row skip the URL work.
                json.put("_navi", navi);
            }
        } catch (Exception ignored) {
            return;
        }

        for (TemplateNode item : children) {
            item.render(navi, buff);
        }
    }

    @Override
    public boolean isContainer() {
        return true;
    }

    @SuppressWarnings("rawtypes")
    @Override
    public boolean configure(Map attr) {
        if (!attr.containsKey("total")) return false;

        String name = (String) attr.get("total");
        total = context.parseExpressionDefault(name);
        if (total == null) return false;

        // Without size ten links are listed; 0 leaves the list out.
        pageSize = attr.containsKey("size") ? Integer.parseInt((String) attr.get("size")) : 10;
        pageParam = attr.containsKey("page") ? (String) attr.get("page") : "page";
        if (attr.containsKey("url")) {
            this.url = (String) attr.get("url");
        }

        if (attr.containsKey("smart")) {
            name = ((String) attr.get("smart")).toLowerCase(Locale.US);
            // Only 1, true or yes, in any letter case, enable smart mode.
            if (name.equals("1") || name.equals("true") || name.equals("yes")) {
                smart = true;
            }
        }

        return true;
    }

    @Override
    public TemplateNode getParent() {
        return parent;
    }

    @Override
    public void setParent(TemplateNode node) {
        parent = node;
    }

    @Override
    public int getType() {
        return 7;
    }
}
