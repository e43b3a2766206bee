/*
 * Else branch that reuses ConditionBlock's evaluation but renders its children only when it gives
 * exactly 0, so a -1 result renders neither branch.
 */
package cn.fensadex.download;

import org.json.JSONObject;

class ElseBlock extends ConditionBlock {
    ElseBlock(TemplateEngine context) {
        super(context);
    }

    @Override
    public void render(JSONObject json, StringBuilder buff) {
        if (evaluate(json) != 0) {
            setMatched(false);
        } else {
            setMatched(true);
            for (TemplateNode item : children) {
                item.render(json, buff);
            }
        }
    }
}
