package cn.fensadex.download;

import org.json.JSONObject;

/**
 * The &lt;tpl:elseif&gt; branch: tests its own condition only when no earlier branch matched.
 */
class ElseIfNode extends ConditionBlock {
    ElseIfNode(TemplateEngine context) {
        super(context);
    }

    @Override
    public void render(JSONObject json, StringBuilder buff) {
        // When matched is already set, this branch's condition is not even evaluated.
        if (!matched) {
            super.render(json, buff);
        }
    }
}
