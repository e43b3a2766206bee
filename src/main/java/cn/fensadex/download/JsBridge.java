package cn.fensadex.download;

import android.webkit.JavascriptInterface;

import cn.fensadex.database.ElementHost;
import cn.fensadex.landlord.AndroidApp;

class JsBridge implements Runnable
{
	final BrowserView webView;
	private final ElementHost handler;
	
	public JsBridge(BrowserView wv, ElementHost owner)
	{
		webView = wv;
		handler = owner;
	}
	
	@JavascriptInterface
	public String bridge(String data)
	{
		String rc = "false";
		
		if (!data.startsWith("jself://"))
		{
			return rc;
		}
		if ((data = data.substring(8)).equals("apploaded"))
		{
			if (webView.hostActivity != null)
			{
				webView.activity.runOnUiThread(this);
			}
			rc = "void";
		}
		else
		{
			rc = ((AndroidApp)webView.activity.getApplication()).executeScript(handler, data);
		}

		return rc;
	}
	
	@Override
	public void run()
	{
		//Runs on the UI thread once the page reports "apploaded"
		webView.hostActivity.exitFullscreen();
	}
}
