/*
 * Evaluates a template condition against the current JSON row and renders its children only when
 * the condition holds. configure turns tag attributes (name, value, opcode) into a value
 * expression, an optional compare expression and a numeric opcode, and evaluate applies that
 * opcode to return 1, 0 or -1. Each render records the outcome through setMatched, which also
 * reports a match up the chain of conditions joined by linkCondition; ElseBlock reuses the same
 * evaluation with the rendering choice inverted.
 */
package cn.fensadex.download;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

class ConditionBlock implements TemplateNode {
    final TemplateEngine context;
    private TemplateNode parent;
    private Value valueSource;            // data source expression
    private Value compareSource;        // data source expression
    /**
     * Chooses the test evaluate applies; configure sets it, and the default 1 is the truthy test.
     */
    private int opcode;                 // operation code
    /**
     * Outcome of the last render, also forced true when a condition linked to this one matches.
     */
    protected boolean matched;

    /**
     * Condition this block reports its outcome to; set by linkCondition, null when unlinked.
     */
    private ConditionBlock parentCondition;
    protected final ArrayList<TemplateNode> children;

    public ConditionBlock(TemplateEngine context) {
        this.context = context;
        this.opcode = 1;
        this.children = new ArrayList<TemplateNode>();
        this.matched = false;
    }

    /**
     * Works on toString, so a JSON number 0 or boolean false counts as false, while "False" or
     * "0.0" do not.
     */
    private boolean isFalsy(Object object) {
        String text = object.toString();
        return text.length() < 1 || text.equals("0") || text.equals("false");
    }

    /**
     * @param json A JSON object as data source
     * @return -1: not work; 0: false; 1: true
     */
    protected int evaluate(final JSONObject json) {
        // An unconfigured block never passes.
        if (valueSource == null) return 0;

        // Opcodes 1 to 4 test the raw value: 1 passes on a present, non-falsy value, 2 on a
        // missing or falsy one, 3 only when it is missing and 4 only when it is present.
        if (opcode == 1) {
            Object tmp = valueSource.evaluate(json);
            if (tmp == null || isFalsy(tmp)) return 0;
        } else if (opcode == 2) {
            Object tmp = valueSource.evaluate(json);
            if (tmp != null && !isFalsy(tmp)) return 0;
        } else if (opcode == 3) {
            if (valueSource.evaluate(json) != null) return 0;
        } else if (opcode == 4) {
            if (valueSource.evaluate(json) == null) return 0;
        } else {
            // The remaining opcodes work on text; a missing value gives -1 rather than 0, so
            // ElseBlock renders nothing either.
            String leftValue = valueSource.getString(json);
            if (leftValue == null) return -1;
            if (opcode == 7) {
                // Comparing opcodes fail with 0 when there is no compare expression.
                if (compareSource == null) return 0;
                String rightValue = compareSource.getString(json);
                if (rightValue == null || !leftValue.equals(rightValue)) return 0;
            } else if (opcode == 8) {
                if (compareSource == null) return 0;
                String rightValue = compareSource.getString(json);
                // Passes when the right side is missing or differs; equality is exact text.
                if (rightValue != null && leftValue.equals(rightValue)) return 0;
            } else if (opcode == 9) {
                // Opcode 9 ("contain") passes when the value holds the compared text.
                if (compareSource == null) return 0;
                String rightValue = compareSource.getString(json);
                if (rightValue == null || leftValue.indexOf(rightValue) < 0) return 0;
            } else if (opcode == 10) {
                // Opcode 10 only checks that the text looks like a signed decimal number.
                if (!leftValue.matches("[+-]?\\d*(\\.\\d+)?")) return 0;
            } else {
                // Numeric opcodes answer -1 for text that fails the number pattern.
                if (!leftValue.matches("[+-]?\\d*(\\.\\d+)?")) return -1;
                long left = 0;
                try { left = Long.parseLong(leftValue); } catch (Exception ignored) { }

                if (opcode == 17) {                 // $first
                    if (left != 1) return 0;
                } else if (opcode == 18) {             // $later
                    if (left < 2) return 0;
                } else if (opcode == 5) {             // $odd
                    if (left % 2 == 0) return 0;
                } else if (opcode == 6) {             // $even
                    if (left % 2 != 0) return 0;
                } else if (opcode == 11) {            // $more
                    if (compareSource == null) return 0;
                    if (left <= compareSource.getInt(json)) return 0;
                } else if (opcode == 12) {            // $notmore
                    if (compareSource == null) return 0;
                    if (left > compareSource.getInt(json)) return 0;
                } else if (opcode == 13) {            // $less
                    if (compareSource == null) return 0;
                    if (left >= compareSource.getInt(json)) return 0;
                } else if (opcode == 14) {            // $notless
                    if (compareSource == null) return 0;
                    if (left < compareSource.getInt(json)) return 0;
                } else if (opcode == 15) {            // $firstof
                    if (compareSource == null) return 0;
                    int right = compareSource.getInt(json);
                    // Example: left 5 with right 4 gives 5 % 4 = 1, so it passes as the first of
                    // each group of four; right 0 fails before the modulo can divide by zero.
                    if (right == 0 || left % right != 1) return 0;
                } else if (opcode == 16) {            // $lastof
                    if (compareSource == null) return 0;
                    int right = compareSource.getInt(json);
                    // Example: left 8 with right 4 passes as the last of a group, left 6 does not.
                    if (right == 0 || left % right != 0) return 0;
                } else if (opcode == 20) {            // $bitand
                    if (compareSource == null) return 0;
                    // Passes when any bit is shared, e.g. 6 with mask 2.
                    if ((left & compareSource.getInt(json)) == 0) return 0;
                } else return -1;
            }
        }

        return 1;
    }

    /**
     * The child learns its parent before it is stored; null children are dropped.
     */
    public void addChild(TemplateNode child) {
        if (child != null) {
            child.setParent(this);
            children.add(child);
        }
    }

    public void render(JSONObject json, StringBuilder buff) {
        // Both 0 and -1 count as no match; on 1 each child renders in order against the same row
        // and buffer.
        if (evaluate(json) < 1) {
            setMatched(false);
        } else {
            setMatched(true);
            for (TemplateNode item : children) {
                item.render(json, buff);
            }
        }
    }

    public void setMatched(boolean t) {
        matched = t;
        // A match propagates up the whole linked chain, while a miss clears only the directly
        // linked condition's flag without recursing.
        if (parentCondition != null) {
            if (t) parentCondition.setMatched(true);
            else parentCondition.matched = false;
        }
    }

    @Override
    public boolean isContainer() {
        return true;
    }

    public boolean linkCondition(ConditionBlock condition) {
        parentCondition = condition;
        return true;
    }

    @SuppressWarnings("rawtypes")
    @Override
    public boolean configure(Map attr) {
        // Without a name the test reads ROWID, the default key LoopBlock stores each row's number
        // under.
        String key = attr.containsKey("name") ? (String) attr.get("name") : "ROWID";
        valueSource = context.parseExpressionDefault(key);
        if (valueSource == null) return false;

        String value = attr.containsKey("value") ? (String) attr.get("value") : null;
        String opt;
        if (attr.containsKey("opcode")) {
            opt = (String) attr.get("opcode");
            // Ordering opcodes with no value compare against 0, e.g. opcode="more" alone passes
            // for any positive number.
            if (value == null && ",more,notmore,less,notless,".contains(opt)) {
                value = "0";
            }
        } else {
            // With no opcode, a value means equality and no value means the truthy test.
            opt = value != null ? "equal" : "";
        }
        if (opt.length() < 1) {
            opcode = 1;
        } else if (opt.equals("notempty")) {
            opcode = 1;
        } else if (opt.equals("empty")) {
            opcode = 2;
        } else if (opt.equals("notexist")) {
            opcode = 3;
        } else if (opt.equals("exist")) {
            opcode = 4;
        } else if (opt.equals("number")) {
            opcode = 10;
        } else if (opt.equals("odd")) {
            opcode = 5;
        } else if (opt.equals("even")) {
            opcode = 6;
        } else if (opt.equals("first")) {
            opcode = 17;
        } else if (opt.equals("later")) {
            opcode = 18;
        } else {
            // Every opcode from here needs a value; a missing or unparsable one, or an unknown
            // opcode name, makes configure fail.
            if (value == null) return false;

            compareSource = context.parseExpression(value, false);
            if (compareSource == null) return false;

            if (opt.equals("equal")) {
                opcode = 7;
            } else if (opt.equals("notequal")) {
                opcode = 8;
            } else if (opt.equals("contain")) {
                opcode = 9;
            } else if (opt.equals("more")) {
                opcode = 11;
            } else if (opt.equals("notmore")) {
                opcode = 12;
            } else if (opt.equals("less")) {
                opcode = 13;
            } else if (opt.equals("notless")) {
                opcode = 14;
            } else if (opt.equals("firstof")) {
                opcode = 15;
            } else if (opt.equals("lastof")) {
                opcode = 16;
            } else if (opt.equals("fileof")) {
                opcode = 19;
            } else if (opt.equals("bitand")) {
                opcode = 20;
            } else return false;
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
        return 5;
    }
}
