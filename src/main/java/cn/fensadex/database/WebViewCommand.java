/*
 * Carries one WebView call onto the UI thread. run dispatches on args[2], writes the outcome into
 * the owner's result and errorMessage fields, then wakes the thread waiting on this command.
 */
package cn.fensadex.database;

import android.view.View;

class WebViewCommand implements Runnable {
	final WebViewElement owner;
	private String[] args;
	private View view;

	public WebViewCommand(WebViewElement owner, String method, String[] args, View view) {
		this.owner = owner;
		this.args = args;
		this.view = view;
	}

	@Override
	public void run() {
		owner.result = "void";
		String actionName = args[2];
		int argc = args.length - 3;

		if (actionName.equals("loadHtml")) {
			if (argc == 1 || argc == 2) {
				// One argument loads the markup with a null base URL; a second argument is used as
				// the base, and the owner's charset applies.
				String baseUrl = (argc == 2) ? args[4] : null;
				owner.loadDataWithBaseURL(baseUrl, args[3], "text/html", owner.charset, null);
			} else
				args[1] = "loadHtml(string, baseurl=null)";
		} else if (actionName.equals("navigate")) {
			if (argc == 1) {
				args[3] = owner.resolveUrl(args[3]);
				owner.navigate(args[3], true);
			} else
				args[1] = "navigate(string)";
		} else if (actionName.equals("setCharset")) {
			if (argc == 1) {
				owner.charset = args[3];
			} else
				args[1] = "setCharset(string)";
		} else {
			owner.result = ViewUtil.invokeViewMethod(view, args, owner.host);
		}

		if (owner.result == null) owner.result = "null";
		if (args[1] != null) owner.errorMessage = "Usage: WebView." + args[1]; 
		else owner.errorMessage = null; 

		// notify needs this object's monitor. The caller holds that monitor from before posting
		// until wait releases it, so run cannot notify before the caller is waiting.
		synchronized (this) {
			notify();
		}
	}
}
