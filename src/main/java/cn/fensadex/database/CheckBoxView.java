/*
 * Wraps an Android check box for a script host. The constructor sets the id and the initial
 * properties from a query-style options string. invokeMethod runs the check state methods and
 * passes other methods to ViewUtil. A usage hint left in array[1] becomes lastError. When click
 * events are on, a click runs "<key>.onclick()" through the host.
 */
package cn.fensadex.database;

import android.app.Activity;
import android.annotation.SuppressLint;
import android.view.View;
import android.widget.CheckBox;

import cn.fensadex.landlord.AndroidApp;

import java.util.Map;

@SuppressLint("ViewConstructor")
public class CheckBoxView extends CheckBox implements View.OnClickListener, ViewPlugin {

    /**
     * Host that runs the click script; if it is null, clicks do nothing.
     */
    private ElementHost eventBridge;
    private String lastError;

    /**
     * Only "checked" is handled here; every other key goes to ViewUtil.setViewProperty.
     */
    private void setValues(Map values) {
        if (values != null && values.size() >= 1) {
            for (Object objectKey : values.keySet()) {
                String key = (String) objectKey;
                String value = (String) values.get(key);
                if (key.equals("checked")) {
                    setChecked(!AndroidApp.isFalsy(value));
                } else {
                    ViewUtil.setViewProperty(this, key, value);
                }
            }
        }
    }

    public CheckBoxView(Activity activity, String options, ElementHost host) {
        super(activity);
        this.eventBridge = host;
        Map values = AndroidApp.parseQuery(options);
        // The id is required, and it is removed so setValues does not apply it as a property.
        setId(Integer.parseInt((String) values.remove("id")));
        setValues(values);
    }

    @Override
    public String invokeMethod(int instanceId, String[] array, final ElementHost owner) {
        String result;
        String name = array[2];

        if (name.equals("lastError")) {
            result = lastError == null ? "" : lastError;
            return result;
        }

        int argCount = array.length - 3;
        lastError = null;

        if (name.equals("setEvent")) {
            // array[4] is read before the event name is checked, so setEvent always needs both
            // arguments.
            boolean flag = !AndroidApp.isFalsy(array[4]);
            if (array[3].equals("click")) {
                OnClickListener listener = flag ? this : null;
                setOnClickListener(listener);
                result = "true";
            } else {
                result = "false";
            }
        } else if (name.equals("isChecked")) {
            result = "" + isChecked();
        } else if (name.equals("setChecked")) {
            // Exactly one argument is needed; any other count leaves the state unchanged and sets
            // the usage hint.
            if (argCount == 1) {
                boolean checked = (!AndroidApp.isFalsy(array[3]));
                setChecked(checked);
                result = "void";
            } else {
                array[1] = "setChecked(boolean)";
                result = "void";
            }
        } else {
            result = ViewUtil.invokeViewMethod(this, array, owner);
        }

        if (result == null) {
            result = "null";
        }
        // Turns a hint such as "setChecked(boolean)" into "Usage: CheckBox.setChecked(boolean)".
        if (array[1] != null) {
            this.lastError = "Usage: CheckBox." + array[1];
        }

        return result;
    }

    @Override
    public String getError() {
        return this.lastError;
    }

    @Override
    public String getMethods() {
        return "isChecked setChecked " + ViewUtil.getSupportedMethods();
    }

    @Override
    public void onClick(View v) {
        // The script object is found from the view id.
        String str = AndroidApp.objectKey(getId());
        if (this.eventBridge != null) {
            eventBridge.runScript(str + ".onclick()");
        }
    }
}
