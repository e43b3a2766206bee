/*
 * Exposes an EditText to script as a text view with plain or HTML content, whose editing can be
 * switched off and back on. The constructor keeps the original key listener before applying
 * options, so both the editable option and setEditable can restore it. invokeMethod otherwise
 * mirrors the text field's text, color, alignment and padding calls and forwards unknown names to
 * ViewUtil.
 */
package cn.fensadex.database;

import android.app.Activity;
import android.annotation.SuppressLint;
import android.graphics.Color;
import android.text.Html;
import android.text.method.KeyListener;
import android.view.View;
import android.widget.EditText;

import cn.fensadex.landlord.AndroidApp;

import java.util.Map;

@SuppressLint("ViewConstructor")
public class TextViewElement extends EditText implements View.OnClickListener, ViewPlugin {
	private String errorMessage;
	private ElementHost host;

	/**
	 * Holds the key listener the view had when it was built; editing is toggled by swapping
	 * between it and null.
	 */
	private KeyListener keyListener;
	/**
	 * Passed to Html.fromHtml to supply drawables for img tags; this class never assigns it.
	 */
	Html.ImageGetter imageGetter;

	public TextViewElement(Activity activity, String options, ElementHost host) {
		super(activity);
		this.host = host;
		Map values = AndroidApp.parseQuery(options);
		setId(Integer.parseInt((String) values.remove("id")));
		// Captured before setValues, since an editable=false option would otherwise leave only
		// null to restore.
		keyListener = getKeyListener();
		setValues(values);
	}

	@Override
	public String getMethods() {
		return "setBorder setHtml setText getText setColor getColor setAlign getAlign setEditable isEditable "+ViewUtil.getSupportedMethods();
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
		// Only click can be enabled; other event names report false and leave the listeners
		// unchanged.
		if (actionName.equals("setEvent")) {
			if (items[3].equals("click")) { // click
				this.host = host;
				setOnClickListener(!AndroidApp.isFalsy(items[4]) ? this : null);
				result = "true";
			} else result = "false";
		} else if (actionName.equals("setBorder")) {
			result = "false";
		} else if (actionName.equals("setText")) {
			if (argc == 1) {
				setText(items[3]);
			} else
				items[1] = "setText(string)";
		} else if (actionName.equals("setHtml")) {
			if (argc == 1) {
				setHtml(items[3]);
			} else
				items[1] = "setHtml(string)";
		} else if (actionName.equals("getText")) {
			// Concatenation flattens the Editable to plain characters, so content set with setHtml
			// comes back without its markup.
			result = ""+(getText());
		} else if (actionName.equals("setColor")) {
			if (argc == 1) {
				int color = Color.parseColor(items[3]);
				setTextColor(color);
			} else
				items[1] = "setColor(string)";
		} else if (actionName.equals("getColor")) {
			result = ""+getCurrentTextColor();
		} else if (actionName.equals("setAlign")) {
			if (argc == 1) {
				setGravity(ViewUtil.parseGravity(items[3]));
			} else
				items[1] = "setAlign(string)";
		} else if (actionName.equals("getAlign")) {
			result = ViewUtil.gravityToString(getGravity());
		} else if (actionName.equals("setEditable")) { // true means editable
			if (argc == 1) {
				// Restoring uses the view's own key listener, kept by the constructor.
				if (AndroidApp.isFalsy(items[3])) {
					setKeyListener(null);
				} else {
					setKeyListener(keyListener);
				}
			} else
				items[1] = "setEditable(boolean)";
		} else if (actionName.equals("isEditable")) { // true means editable
			// Reflects the listener currently installed, so it follows setEditable.
			if (getKeyListener() == null) result = "false";
			else result = "true";
		} else if (actionName.equals("setPadding")) {
			if (argc > 0) {
				int left, right;
				int top, bottom;
				if (argc == 1) {
					// For example setPadding(12) pads every side by 12 pixels, while setPadding(2,
					// 4, 6, 8) sets top 2, right 4, bottom 6 and left 8.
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
		if (items[1] != null) errorMessage = "Usage: TextView." + items[1];
		return result;
	}

	@Override
	public void onClick(View v) {
		String objectName = AndroidApp.objectKey(this.getId());
		if(host != null) host.runScript(objectName + ".onclick()");
	}

	public void setHtml(String text) {
		// The HTML is parsed into styled text before display, with no custom tag handler.
		setText(Html.fromHtml(text, imageGetter, null));
	}

	private void setValues(Map<String, String> arg) {
		if (arg == null || arg.size() < 1) return;
		for (String key: arg.keySet()) {
			String value = arg.get(key);
			// The editable option uses the same swap as setEditable, so options and later calls
			// agree.
			if (key.equals("editable")) {
				if (AndroidApp.isFalsy(value)) {
					setKeyListener(null);
				} else {
					setKeyListener(keyListener);
				}
			} else if (key.equals("text")) setText(value);
			else if (key.equals("color")) setTextColor(Color.parseColor(value));
			else if (key.equals("align")) setGravity(ViewUtil.parseGravity(value));
			else ViewUtil.setViewProperty(this, key, value);
		}
	}
}
