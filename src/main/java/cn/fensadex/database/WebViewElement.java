/*
 * Hosts a browser view as a scriptable element. Each call other than setEvent is wrapped in a
 * WebViewCommand and executed on the UI thread. The caller then reads back the result field that
 * the command wrote.
 */
package cn.fensadex.database;

import android.app.Activity;
import cn.fensadex.landlord.AndroidApp;
import android.annotation.SuppressLint;

import cn.fensadex.download.BrowserView;

import java.util.Map;

@SuppressLint("ViewConstructor")
public class WebViewElement extends BrowserView implements ViewPlugin {
	/**
	 * These fields are package-visible because WebViewCommand writes result and errorMessage and
	 * reads charset and host.
	 */
	String errorMessage;
	ElementHost host;
	String result;
	String charset;

	public WebViewElement(Activity activity, String options, ElementHost host) {
		super(activity);
		this.host = host;
		Map values = AndroidApp.parseQuery(options);
		setId(Integer.parseInt((String) values.remove("id")));
		setValues(values);
	}

	@Override
	public String getMethods() {
		return "loadHtml navigate setCharset "+ViewUtil.getSupportedMethods();
	}

	@Override
	public String getError() {
		return errorMessage;
	}

	@Override
	public String invokeMethod(int id, String[] items, ElementHost host) {
		String actionName = items[2];
		String result = "void";

		// setEvent is answered directly with false; no events are supported.
		if (actionName.equals("setEvent")) {
			result = "false";
			return result;
		}
		// run the command on the UI thread and wait for its result
		WebViewCommand command = new WebViewCommand(this, actionName, items, this);
		// Locking the command before posting it ensures its notify cannot fire before this thread
		// reaches wait.
		synchronized (command) {
			// Called on the UI thread, the command runs at once and there is nothing to wait for.
			if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
				command.run();
				return this.result;
			}
			host.getActivity().runOnUiThread(command);
			try {
				command.wait();
			} catch (Exception ex) {
			}
		}

		return this.result;
	}

	@Override
	public BrowserView getView() {
		return this;
	}

	private void setValues(Map<String, String> arg) {
		if (arg == null || arg.size() < 1) return;
		String data = null;
		String baseurl = null;
		for (String key: arg.keySet()) {
			if (key.equals("charset")) charset = arg.get(key);
			else if (key.equals("base") || key.equals("baseurl")) baseurl = arg.get(key);
			else if (key.equals("data") || key.equals("html")) data = arg.get(key);
			else if (key.equals("source") || key.equals("url")) loadUrl(arg.get(key));
			else ViewUtil.setViewProperty(this, key, arg.get(key));
		}
		// The markup is loaded after the loop so the base URL and charset apply whatever order the
		// keys came in.
		if (data != null) loadDataWithBaseURL(baseurl, data, "text/html", charset, null);
	}
}
