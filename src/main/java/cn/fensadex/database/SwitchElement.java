/*
 * Exposes a toggle button to script, with on and off labels and a checked state. Options set the
 * id, labels and state, and invokeMethod reads and writes them by name. setEvent can turn on a
 * click callback and a change callback, and each forwards to script through the host stored at
 * that time.
 */
package cn.fensadex.database;

import android.app.Activity;
import android.annotation.SuppressLint;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import cn.fensadex.landlord.AndroidApp;

import java.util.Map;

@SuppressLint("ViewConstructor")
public class SwitchElement extends ToggleButton implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, ViewPlugin {
	private String errorMessage;
	private ElementHost host;

	@Override
	public String getMethods() {
		return "setTextOff setTextOn getTextOff getTextOn isChecked setChecked "+ViewUtil.getSupportedMethods();
	}

	@Override
	public String getError() {
		return errorMessage;
	}

	@Override
	public String invokeMethod(int id, String[] items, ElementHost host) {
		String actionName = items[2];
		String result = "void";

		int argc = items.length - 3;

		if (actionName.equals("lastError")) {
			result = (errorMessage == null) ? "" : errorMessage;
			return result;
		}
		errorMessage = null;
		if (actionName.equals("setEvent")) {
			// The flag in items[4] is parsed before the event name is looked at, so any setEvent
			// call needs both arguments.
			boolean enabled = !AndroidApp.isFalsy(items[4]);
			if (items[3].equals("click")) { // click
				this.host = host;
				setOnClickListener(enabled ? this : null);
				result = "true";
			} else if (items[3].equals("change")) {
				this.host = host;
				// Click and change listeners are separate, so enabling one leaves the other as it
				// was.
				setOnCheckedChangeListener(enabled ? this : null);
				result = "true";
			} else result = "false";
		} else if (actionName.equals("setTextOff")) {
			if (argc == 1) {
				setTextOff(items[3]);
			} else
				items[1] = "setTextOff(string)";
		} else if (actionName.equals("setTextOn")) {
			if (argc == 1) {
				setTextOn(items[3]);
			} else
				items[1] = "setTextOn(string)";
		} else if (actionName.equals("getTextOff")) {
			result = ""+getTextOff();
		} else if (actionName.equals("getTextOn")) {
			result = ""+getTextOn();
		} else if (actionName.equals("isChecked")) {
			result = ""+isChecked();
		} else if (actionName.equals("setChecked")) { // change checked state
			if (argc == 1) {
				// With a change listener installed, a setChecked that alters the state also fires
				// onchange, so script sees its own updates.
				setChecked(!AndroidApp.isFalsy(items[3]));
			} else
				items[1] = "setChecked(boolean)";
		} else {
			result = ViewUtil.invokeViewMethod(this, items, host);
		}

		if (result == null) result = "null";
		if (items[1] != null) errorMessage = "Usage: Switch." + items[1];
		return result;
	}

	@Override
	public void onClick(View v) {
		String objectName = AndroidApp.objectKey(this.getId());
		if(host != null) host.runScript(objectName + ".onclick()");
	}

	@Override
	public void onCheckedChanged(CompoundButton v, boolean isChecked) {
		String objectName = AndroidApp.objectKey(this.getId());
		// Checking the switch runs key.onchange(true), where key is the objectKey of this id;
		// unchecking passes false.
		if(host != null) host.runScript(objectName + ".onchange(" + isChecked + ")");
	}

	public SwitchElement(Activity activity, String options, ElementHost host) {
		super(activity);
		this.host = host;
		Map values = AndroidApp.parseQuery(options);
		// Removing id first keeps it out of the property loop; a missing or non-numeric id throws
		// NumberFormatException.
		setId(Integer.parseInt((String) values.remove("id")));
		setValues(values);
	}

	private void setValues(Map<String, String> arg) {
		if (arg == null || arg.size() < 1) return;
		for (String key: arg.keySet()) {
			String value = arg.get(key);
			// Keys not matched here fall through to ViewUtil.setViewProperty, so generic view
			// options share this same query.
			if (key.equals("texton")) setTextOn(value);
			else if (key.equals("textoff")) setTextOff(value);
			else if (key.equals("checked")) setChecked(!AndroidApp.isFalsy(value));
			else ViewUtil.setViewProperty(this, key, value);
		}
	}
}
