/*
 * Wraps a scroll container as a scriptable element that holds one text child. The constructor
 * turns an options query into a view id plus properties. invokeMethod dispatches on the action
 * name in items[2] and takes arguments from items[3] on. A non-null items[1] after dispatch
 * becomes the stored usage error.
 */
package cn.fensadex.database;

import android.app.Activity;
import cn.fensadex.landlord.AndroidApp;
import android.annotation.SuppressLint;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Map;

@SuppressLint("ViewConstructor")
public class ScrollViewElement extends ScrollView implements ViewPlugin {
	private String errorMessage;

	public ScrollViewElement(Activity activity, String options, ElementHost host) {
		super(activity);
		Map values = AndroidApp.parseQuery(options);
		setId(Integer.parseInt((String) values.remove("id")));
		setValues(values);
	}

	@Override
	public String getMethods() {
		return "setData "+ViewUtil.getSupportedMethods();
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

		// lastError returns before the reset below, so reading the error does not clear it.
		if (actionName.equals("lastError")) {
			result = (errorMessage == null) ? "" : errorMessage;
			return result;
		}
		errorMessage = null;
		if (actionName.equals("setEvent")) {
			result = "false";
		} else if (actionName.equals("setData")) {
			if (argc == 1) {
				setData(items[3]);
			} else
				items[1] = "setData(string)";
		} else {
			result = ViewUtil.invokeViewMethod(this, items, host);
		}

		if (result == null) result = "null";
		if (items[1] != null) errorMessage = "Usage: ScrollView." + items[1];
		return result;
	}

	private void setData(String value) {
		// The text child is added on first use and reused after that, so repeated setData calls
		// replace the text in child 0.
		if (getChildCount() == 0) addView(new TextView(getContext()));
		((TextView) getChildAt(0)).setText(value);
	}

	private void setValues(Map<String, String> arg) {
		if (arg == null || arg.size() < 1) return;
		for (String key: arg.keySet()) {
			String value = arg.get(key);
			if (key.equals("data")) setData(value);
			else ViewUtil.setViewProperty(this, key, value);
		}
	}
}
