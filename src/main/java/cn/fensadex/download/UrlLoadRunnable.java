/*
 * Loads one URL into the browser view, passing along the application's web pages, each time it is
 * run.
 */
package cn.fensadex.download;

import cn.fensadex.landlord.AndroidApp;

class UrlLoadRunnable implements Runnable
{
	final BrowserView webView;
	final AndroidApp app;
	final String url;
	
	UrlLoadRunnable(BrowserView wv, String address, AndroidApp owner)
	{
		webView = wv;
		url = address;
		app = owner;
	}
	
	@Override public void run()
	{
		webView.loadUrl(url, app.getWebPages());
	}
}
