/*
 * Runs one script in the browser view, by loading it as a javascript: URL, each time the runnable
 * is run.
 */
package cn.fensadex.download;

class JavascriptRunnable implements Runnable
{
	final BrowserView webView;
	final String script;
	
	JavascriptRunnable(BrowserView wv, String text)
	{
		webView = wv;
		script = text;
	}
	
	@Override public void run()
	{
		webView.loadUrl("javascript:"+script);
	}
}
