/*
 * Exposes an Android button to a script host through string commands. The constructor reads a
 * query-style options string, takes the required id and hands the other keys to setValues. After
 * that the host calls invokeMethod with the method name in array[2] and the arguments from
 * array[3] on. A wrong argument count puts a usage hint in array[1], and that hint becomes
 * lastError for the next "lastError" call. When click events are switched on, onClick asks the
 * host to run "<key>.onclick()".
 */
package cn.fensadex.database;

import android.app.Activity;
import android.annotation.SuppressLint;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;

import cn.fensadex.landlord.AndroidApp;

import java.util.Map;

@SuppressLint("ViewConstructor")
public class ButtonView extends Button implements View.OnClickListener, ViewPlugin {

    /**
     * Host that runs the click script; if it is null, clicks are accepted but nothing runs.
     */
    private ElementHost eventBridge;
    /**
     * Usage message from the most recent command, or null; every command except "lastError" clears
     * it first.
     */
    private String lastError;

    /**
     * Known keys go to the button setters and every other key goes to ViewUtil.setViewProperty;
     * values are cast to String, so the map must hold only strings.
     */
    private void setValues(Map values) {
        if (values != null && values.size() >= 1) {
            for (Object objectKey : values.keySet()) {
                String key = (String) objectKey;
                String value = (String) values.get(key);
                if (key.equals("enabled")) {
                    setEnabled(!AndroidApp.isFalsy(value));
                } else if (key.equals("text")) {
                    setText(value);
                } else if (key.equals("color")) {
                    setTextColor(Color.parseColor(value));
                } else if (key.equals("align")) {
                    setGravity(ViewUtil.parseGravity(value));
                } else if (key.equals("multiline")) {
                    // Inverted flag: a falsy multiline value turns single-line mode on, and any
                    // other value turns it off.
                    setSingleLine(AndroidApp.isFalsy(value));
                } else {
                    ViewUtil.setViewProperty(this, key, value);
                }
            }
        }
    }

    /**
     * The options must contain a numeric id, or parseInt throws; removing it first keeps setValues
     * from treating id as a view property.
     */
    public ButtonView(Activity activity, String options, ElementHost host) {
        super(activity);
        this.eventBridge = host;
        Map values = AndroidApp.parseQuery(options);
        setId(Integer.parseInt((String) values.remove("id")));
        setValues(values);
    }

    @Override
    public String invokeMethod(int instanceId, String[] array, final ElementHost owner) {
        String result;
        String name = array[2];

        // Answered before lastError is cleared, so reading the error does not erase it.
        if (name.equals("lastError")) {
            result = lastError == null ? "" : lastError;
            return result;
        }

        // Arguments start at index 3; for example, [x, null, "setText", "Hi"] gives argCount 1.
        int argCount = array.length - 3;
        lastError = null;

        if (name.equals("setEvent")) {
            // Only "click" is recognised: array[4] switches the listener on or off, and other
            // event names return "false".
            if (array[3].equals("click")) {
                boolean flag = !AndroidApp.isFalsy(array[4]);
                OnClickListener listener = flag ? this : null;
                setOnClickListener(listener);
                result = "true";
            } else {
                result = "false";
            }
        } else if (name.equals("setText")) {
            if (argCount == 1) {
                setText(array[3]);
                result = "void";
            } else {
                array[1] = "setText(string)";
                result = "void";
            }
        } else if (name.equals("getText")) {
            result = "" + getText();
        } else if (name.equals("setColor")) {
            if (argCount == 1) {
                setTextColor(Color.parseColor(array[3]));
                result = "void";
            } else {
                array[1] = "setColor(string)";
                result = "void";
            }
        } else if (name.equals("getColor")) {
            // The colour comes back as a signed decimal ARGB int; for example, "#FF0000" reads
            // back as -65536.
            result = "" + getCurrentTextColor();
        } else if (name.equals("setAlign")) {
            if (argCount == 1) {
                setGravity(ViewUtil.parseGravity(array[3]));
                result = "void";
            } else {
                array[1] = "setAlign(string)";
                result = "void";
            }
        } else if (name.equals("getAlign")) {
            result = ViewUtil.gravityToString(getGravity());
        } else if (name.equals("setEnabled")) {
            if (argCount == 1) {
                boolean enabled = (!AndroidApp.isFalsy(array[3]));
                setEnabled(enabled);
                result = "void";
            } else {
                array[1] = "setEnabled(boolean)";
                result = "void";
            }
        } else if (name.equals("isEnabled")) {
            result = "" + isEnabled();
        } else if (name.equals("setPadding")) {
            if (argCount > 0) {
                // Arguments follow the CSS order: all / vertical horizontal / top right bottom left
                int left;
                int right;
                int top;
                int bottom;
                // Examples: "8" sets all four sides to 8; "4","10" gives top and bottom 4, left
                // and right 10; "1","2","3" gives left 2, as in CSS; arguments past the fourth are
                // ignored.
                if (argCount == 1) {
                    bottom = Integer.parseInt(array[3]);
                    top = bottom;
                    right = bottom;
                    left = bottom;
                } else if (argCount == 2) {
                    bottom = Integer.parseInt(array[3]);
                    right = Integer.parseInt(array[4]);
                    top = bottom;
                    left = right;
                } else {
                    top = Integer.parseInt(array[3]);
                    right = Integer.parseInt(array[4]);
                    bottom = Integer.parseInt(array[5]);
                    left = argCount == 3 ? right : Integer.parseInt(array[6]);
                }
                setPadding(left, top, right, bottom);
                result = "void";
            } else {
                array[1] = "setPadding(same as css)";
                result = "void";
            }
        } else {
            result = ViewUtil.invokeViewMethod(this, array, owner);
        }

        if (result == null) {
            result = "null";
        }
        // Any usage hint placed in array[1] turns into the error text, for example "Usage:
        // Button.setText(string)".
        if (array[1] != null) {
            this.lastError = "Usage: Button." + array[1];
        }

        return result;
    }

    @Override
    public String getError() {
        return this.lastError;
    }

    @Override
    public String getMethods() {
        return "setText getText setColor getColor setAlign getAlign setEnabled isEnabled setPadding " + ViewUtil.getSupportedMethods();
    }

    @Override
    public void onClick(View v) {
        // The script object name is derived from the view id, which ties the click back to the id
        // given at construction.
        String str = AndroidApp.objectKey(getId());
        if (this.eventBridge != null) {
            eventBridge.runScript(str + ".onclick()");
        }
    }
}
