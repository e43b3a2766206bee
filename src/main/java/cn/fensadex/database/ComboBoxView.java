/*
 * Wraps an Android auto-complete text field as a script-driven combo box. The constructor applies
 * the options and always listens for item picks. setData fills the drop-down list from a JSON
 * array. Other commands get or set drop-down sizes and the typing threshold, or are passed to
 * ViewUtil. Both item picks and plain clicks, once switched on, are sent back to the host as
 * onclick scripts.
 */
package cn.fensadex.database;

import android.app.Activity;
import android.annotation.SuppressLint;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import cn.fensadex.landlord.AndroidApp;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Map;

@SuppressLint("ViewConstructor")
public class ComboBoxView extends AutoCompleteTextView implements View.OnClickListener, AdapterView.OnItemClickListener, ViewPlugin {

    /**
     * Host that runs the onclick scripts; if it is null, events do nothing.
     */
    private ElementHost eventBridge;
    private String lastError;

    private void setValues(Map values) {
        if (values != null && values.size() >= 1) {
            for (Object objectKey : values.keySet()) {
                String key = (String) objectKey;
                String value = (String) values.get(key);
                // Numeric options are parsed with parseInt, so a non-numeric value throws out of
                // the constructor.
                if (key.equals("threshold")) {
                    setThreshold(Integer.parseInt(value));
                } else if (key.equals("dropdownanchor")) {
                    setDropDownAnchor(Integer.parseInt(value));
                } else if (key.equals("dropdownheight")) {
                    setDropDownHeight(Integer.parseInt(value));
                } else if (key.equals("dropdownwidth")) {
                    setDropDownWidth(Integer.parseInt(value));
                } else {
                    ViewUtil.setViewProperty(this, key, value);
                }
            }
        }
    }

    public ComboBoxView(Activity activity, String options, ElementHost host) {
        super(activity);
        this.eventBridge = host;
        Map values = AndroidApp.parseQuery(options);
        setId(Integer.parseInt((String) values.remove("id")));
        setValues(values);
        // Item picks are always reported, while plain clicks are reported only after setEvent
        // switches them on.
        setOnItemClickListener(this);
    }

    /**
     * Turns a JSON array into drop-down entries; for example, ["red","blue"] gives two items. If
     * parsing fails, the items read so far are still installed, which can be an empty list.
     */
    private void setData(String text) {
        ArrayList<String> items = new ArrayList<String>();
        try {
            JSONArray list = new JSONArray(text);
            for (int i = 0; i < list.length(); i++)
                items.add(list.getString(i));
        } catch (Exception x) {
        }
        setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_dropdown_item_1line, items));
    }

    @Override
    public String invokeMethod(int instanceId, String[] array, final ElementHost owner) {
        // Starts as "void", so setters that succeed return it without setting it themselves.
        String result = "void";
        String name = array[2];

        if (name.equals("lastError")) {
            result = lastError == null ? "" : lastError;
            return result;
        }

        int argCount = array.length - 3;
        lastError = null;

        if (name.equals("setEvent")) {
            // array[4] is read before the event name is checked, so setEvent needs both arguments.
            boolean flag = !AndroidApp.isFalsy(array[4]);
            if (array[3].equals("click")) {
                OnClickListener listener = flag ? this : null;
                setOnClickListener(listener);
                result = "true";
            } else {
                result = "false";
            }
        } else if (name.equals("setData")) {
            if (argCount == 1) {
                setData(array[3]);
            } else {
                array[1] = "setData(json)";
            }
        } else if (name.equals("setThreshold")) {
            if (argCount == 1) {
                // A non-numeric argument throws out of invokeMethod instead of producing a usage
                // hint.
                setThreshold(Integer.parseInt(array[3]));
            } else {
                array[1] = "setThreshold(json)";
            }
        } else if (name.equals("getThreshold")) {
            result = "" + getThreshold();
        } else if (name.equals("setDropDownAnchor")) {
            if (argCount == 1) {
                setDropDownAnchor(Integer.parseInt(array[3]));
            } else {
                array[1] = "setDropDownAnchor(json)";
            }
        } else if (name.equals("getDropDownAnchor")) {
            result = "" + getDropDownAnchor();
        } else if (name.equals("setDropDownHeight")) {
            if (argCount == 1) {
                setDropDownHeight(Integer.parseInt(array[3]));
            } else {
                array[1] = "setDropDownHeight(json)";
            }
        } else if (name.equals("getDropDownHeight")) {
            result = "" + getDropDownHeight();
        } else if (name.equals("setDropDownWidth")) {
            if (argCount == 1) {
                setDropDownWidth(Integer.parseInt(array[3]));
            } else {
                array[1] = "setDropDownWidth(json)";
            }
        } else if (name.equals("getDropDownWidth")) {
            result = "" + getDropDownWidth();
        } else if (name.equals("isPopuped")) {
            // Reports whether the suggestion drop-down is showing.
            result = "" + isPopupShowing();
        } else {
            // Names not handled here go to the shared view methods.
            result = ViewUtil.invokeViewMethod(this, array, owner);
        }

        if (result == null) {
            result = "null";
        }
        // A hint set by any branch becomes "Usage: ComboBox." plus that hint.
        if (array[1] != null) {
            this.lastError = "Usage: ComboBox." + array[1];
        }

        return result;
    }

    @Override
    public String getError() {
        return this.lastError;
    }

    @Override
    public String getMethods() {
        return "setData setThreshold getThreshold setDropDownAnchor getDropDownAnchor setDropDownHeight getDropDownHeight setDropDownWidth getDropDownWidth isPopuped " + ViewUtil.getSupportedMethods();
    }

    @Override
    public void onClick(View v) {
        String str = AndroidApp.objectKey(getId());
        if (this.eventBridge != null) {
            eventBridge.runScript(str + ".onclick()");
        }
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        String str = AndroidApp.objectKey(getId());
        if (this.eventBridge != null) {
            eventBridge.runScript(str + ".onclick(" + position + ")");
        }
    }
}
