package cn.fensadex.download;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.fensadex.landlord.AndroidApp;

/**
 * Keeps the page's base URL for resolveUrl, hands the query and hash of each loaded page to the
 * injected bootstrap, and shows the error page when a load fails.
 */
class BrowserWebViewClient extends WebViewClient
{
	final BrowserView owner;

	BrowserWebViewClient(BrowserView view)
	{
		owner = view;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon)
	{
		// Set as soon as loading starts, so resolveUrl during the load uses the new page.
		owner.baseUrl = stripFragment(url);
	}

	@Override
	public void onPageFinished(WebView view, String url)
	{
		owner.baseUrl = stripFragment(url);
		// navigate keeps the query and hash apart where the WebView drops them from file URLs
		String fragment = owner.fragments != null ? (String) owner.fragments.remove(url) : null;
		if (fragment == null)
			fragment = url.substring(owner.baseUrl.length());
		String search = fragment, hash = null;
		int n = fragment.indexOf('#');
		if (n >= 0)
		{
			search = fragment.substring(0, n);
			hash = fragment.substring(n);
		}
		((AndroidApp) owner.activity.getApplication()).injectPageState(view, search, hash);
		if (owner.onFinishListener != null)
			owner.onFinishListener.accept(url);
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
	{
		((AndroidApp) owner.activity.getApplication()).show404(owner, failingUrl);
	}

	/**
	 * Cuts at the first '?', or at '#' when there is no '?'.
	 */
	private static String stripFragment(String url)
	{
		int n = url.indexOf('?');
		if (n < 0)
			n = url.indexOf('#');
		return n < 0 ? url : url.substring(0, n);
	}
}
