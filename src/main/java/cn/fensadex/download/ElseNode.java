package cn.fensadex.download;

import org.json.JSONObject;

/**
 * The &lt;tpl:else&gt; branch: renders its children when no earlier branch of its condition matched.
 */
class ElseNode extends ConditionBlock {
    ElseNode(TemplateEngine context) {
        super(context);
    }

    @Override
    public void render(JSONObject json, StringBuilder buff) {
        // Has no condition of its own: children render exactly when matched is false.
        if (!matched) {
            for (TemplateNode item : children) {
                item.render(json, buff);
            }
        }
    }
}
