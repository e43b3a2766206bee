/*
 * Exposes a seek bar to script. Options set the id and the max, progress and secondary values, and
 * invokeMethod reads and writes those values by name. An enabled change event forwards progress
 * changes to the element's onchange handler through the host.
 */
package cn.fensadex.database;

import android.app.Activity;
import android.annotation.SuppressLint;
import android.widget.SeekBar;

import cn.fensadex.landlord.AndroidApp;

import java.util.Map;

@SuppressLint("ViewConstructor")
public class SeekBarElement extends SeekBar implements SeekBar.OnSeekBarChangeListener, ViewPlugin {
	private String errorMessage;
	private ElementHost host;

	public SeekBarElement(Activity activity, String options, ElementHost host) {
		super(activity);
		this.host = host;
		Map values = AndroidApp.parseQuery(options);
		// The id is removed before setValues so it is not also applied as a view property; a
		// missing or non-numeric id makes parseInt throw.
		setId(Integer.parseInt((String) values.remove("id")));
		setValues(values);
	}

	@Override
	public String getMethods() {
		return "getMax setMax getProgress setProgress getSecondary setSecondary "+ViewUtil.getSupportedMethods();
	}

	@Override
	public String getError() {
		return errorMessage;
	}

	@Override
	public String invokeMethod(int id, String[] items, ElementHost host) {
		String actionName = items[2];
		String result = "void";

		// argc counts the arguments after the action name; items of length 4 give argc 1, with the
		// argument in items[3].
		int argc = items.length - 3;

		if (actionName.equals("lastError")) {
			result = (errorMessage == null) ? "" : errorMessage;
			return result;
		}
		errorMessage = null;
		if (actionName.equals("setEvent")) {
			// items[4] is read before the event name is checked, so setEvent needs a flag argument
			// even for unsupported events.
			boolean enabled = !AndroidApp.isFalsy(items[4]);
			if (items[3].equals("change")) { // change
				this.host = host;
				setOnSeekBarChangeListener(enabled ? this : null);
				result = "true";
			} else result = "false";
		} else if (actionName.equals("getMax")) {
			result = ""+getMax();
		} else if (actionName.equals("setMax")) {
			if (argc == 1) {
				setMax(Integer.parseInt(items[3]));
			} else
				items[1] = "setMax(int)";
		} else if (actionName.equals("getProgress")) {
			result = ""+getProgress();
		} else if (actionName.equals("setProgress")) {
			if (argc == 1) {
				setProgress(Integer.parseInt(items[3]));
			} else
				items[1] = "setProgress(int)";
		} else if (actionName.equals("getSecondary")) {
			result = ""+getSecondaryProgress();
		} else if (actionName.equals("setSecondary")) {
			if (argc == 1) {
				setSecondaryProgress(Integer.parseInt(items[3]));
			} else
				items[1] = "setSecondary(int)";
		} else {
			result = ViewUtil.invokeViewMethod(this, items, host);
		}

		if (result == null) result = "null";
		if (items[1] != null) errorMessage = "Usage: SeekBar." + items[1];
		return result;
	}

	@Override
	public void onProgressChanged(SeekBar v, int progress, boolean fromUser) {
		String objectName = AndroidApp.objectKey(this.getId());
		// For progress 40 moved by the user this runs key.onchange(40, true), where key comes from
		// objectKey for this id; with no host the change is dropped.
		if(host != null) host.runScript(objectName + ".onchange(" + progress + ", " + fromUser +")");
	}
	@Override
	public void onStartTrackingTouch(SeekBar v) {
	}
	@Override
	public void onStopTrackingTouch(SeekBar v) {
	}

	private void setValues(Map<String, String> arg) {
		if (arg == null || arg.size() < 1) return;
		for (String key: arg.keySet()) {
			String value = arg.get(key);
			// Keys apply in the map's iteration order, so a progress value that comes before max
			// is checked against the max in force at that moment.
			if (key.equals("max")) setMax(Integer.parseInt(value));
			else if (key.equals("progress") || key.equals("first")) setProgress(Integer.parseInt(value));
			else if (key.equals("secondary") || key.equals("second")) setSecondaryProgress(Integer.parseInt(value));
			else ViewUtil.setViewProperty(this, key, value);
		}
	}
}
