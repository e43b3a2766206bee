/*
 * Base for template functions: each holds its engine and an ordered argument list filled through
 * addArgument, and subclasses compute a Value from a JSON object.
 */
package cn.fensadex.download;

import java.util.ArrayList;

import org.json.JSONObject;

public abstract class Function {
    final TemplateEngine context;
    /**
     * Subclasses read arguments by position, and some append defaults here during evaluate.
     */
    protected final ArrayList<Value> arguments;

    public Function(TemplateEngine ctx) {
        this.context = ctx;
        this.arguments = new ArrayList<Value>();
    }

    abstract Value evaluate(JSONObject obj);

    public void addArgument(Value v) {
        this.arguments.add(v);
    }
}
