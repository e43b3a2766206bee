/*
 * Exposes an editable text field to script. The constructor reads an options query into an id and
 * properties such as text, color, alignment and hint. invokeMethod then handles text, color,
 * alignment, enabled state, hint and CSS-style padding by name and passes anything else to
 * ViewUtil. A click event can forward taps to script through the host.
 */
package cn.fensadex.database;

import android.app.Activity;
import android.annotation.SuppressLint;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;

import cn.fensadex.landlord.AndroidApp;

import java.util.Map;

@SuppressLint("ViewConstructor")
public class TextFieldElement extends EditText implements View.OnClickListener, ViewPlugin {
	private String errorMessage;
	private ElementHost host;

	public TextFieldElement(Activity activity, String options, ElementHost host) {
		super(activity);
		this.host = host;
		Map values = AndroidApp.parseQuery(options);
		setId(Integer.parseInt((String) values.remove("id")));
		setValues(values);
	}

	@Override
	public String getMethods() {
		return "setBorder setText getText setColor getColor setAlign getAlign setEnabled isEnabled setHint getHint "+ViewUtil.getSupportedMethods();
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
			// Only click is supported; the enable flag in items[4] is read just in this branch, so
			// other event names need no flag.
			if (items[3].equals("click")) { // click
				this.host = host;
				setOnClickListener(!AndroidApp.isFalsy(items[4]) ? this : null);
				result = "true";
			} else result = "false";

		} else if (actionName.equals("setBorder")) {
			// Borders are not supported, so this reports false and changes nothing.
			result = "false";
		} else if (actionName.equals("setText")) {
			if (argc == 1) {
				setText(items[3]);
			} else
				items[1] = "setText(string)";
		} else if (actionName.equals("getText")) {
			// getText returns an Editable, and concatenation with an empty string yields its plain
			// characters.
			result = ""+(getText());
		} else if (actionName.equals("setColor")) {
			if (argc == 1) {
				// Color.parseColor accepts forms such as #RRGGBB or a color name and throws
				// IllegalArgumentException for anything else.
				int color = Color.parseColor(items[3]);
				setTextColor(color);
			} else
				items[1] = "setColor(string)";
		} else if (actionName.equals("getColor")) {
			// The color comes back as a signed decimal ARGB int, so opaque black reads as
			// -16777216.
			result = ""+getCurrentTextColor();
		} else if (actionName.equals("setAlign")) {
			if (argc == 1) {
				setGravity(ViewUtil.parseGravity(items[3]));
			} else
				items[1] = "setAlign(string)";
		} else if (actionName.equals("getAlign")) {
			result = ViewUtil.gravityToString(getGravity());
		} else if (actionName.equals("setEnabled")) {
			if (argc == 1) {
				setEnabled(!AndroidApp.isFalsy(items[3]));
			} else
				items[1] = "setEnabled(boolean)";
		} else if (actionName.equals("isEnabled")) {
			result = ""+isEnabled();
		} else if (actionName.equals("setHint")) {
			if (argc == 1) {
				setHint(items[3]);
			} else
				items[1] = "setHint(string)";
		} else if (actionName.equals("getHint")) {
			result = ""+getHint();
		} else if (actionName.equals("setPadding")) {
			// Arguments follow CSS shorthand. 8 gives every side 8. 4 8 gives top and bottom 4,
			// left and right 8. 5 10 15 gives top 5, right and left 10, bottom 15. A fourth value
			// sets left, and any further values are ignored.
			if (argc > 0) {
				int left, right;
				int top, bottom;
				if (argc == 1) {
					left = top = right = bottom = Integer.parseInt(items[3]);
				} else if (argc == 2) {
					top = bottom = Integer.parseInt(items[3]);
					left = right = Integer.parseInt(items[4]);
				} else {
					top = Integer.parseInt(items[3]);
					right = Integer.parseInt(items[4]);
					bottom = Integer.parseInt(items[5]);
					left = argc == 3 ? right : Integer.parseInt(items[6]);
				}
				setPadding(left, top, right, bottom);
			} else
				items[1] = "setPadding(same as css)";
		} else {
			result = ViewUtil.invokeViewMethod(this, items, host);
		}

		if (result == null) result = "null";
		if (items[1] != null) errorMessage = "Usage: TextField." + items[1];
		return result;
	}

	@Override
	public void onClick(View v) {
		String objectName = AndroidApp.objectKey(this.getId());
		if(host != null) host.runScript(objectName + ".onclick()");
	}

	private void setValues(Map<String, String> arg) {
		if (arg == null || arg.size() < 1) return;
		for (String key: arg.keySet()) {
			String value = arg.get(key);
			// Keys must match exactly; enabled, text, color, align and hint go to setters, and the
			// rest go to ViewUtil.
			if (key.equals("enabled")) setEnabled(!AndroidApp.isFalsy(value));
			else if (key.equals("text")) setText(value);
			else if (key.equals("color")) setTextColor(Color.parseColor(value));
			else if (key.equals("align")) setGravity(ViewUtil.parseGravity(value));
			else if (key.equals("hint")) setHint(value);
			else ViewUtil.setViewProperty(this, key, value);
		}
	}
}
