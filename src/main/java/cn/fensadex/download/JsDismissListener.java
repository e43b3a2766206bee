/*
 * Handles a dialog closed without a button, such as by the back key, by cancelling the waiting
 * JavaScript result so the page stops waiting.
 */
package cn.fensadex.download;

import android.content.DialogInterface;
import android.webkit.JsResult;

class JsDismissListener implements
	DialogInterface.OnCancelListener
{
	final WebViewChromeClient host;
	final JsResult result;
	
	JsDismissListener(WebViewChromeClient owner, JsResult jr)
	{
		host = owner;
		result = jr;
	}
	
	@Override public void onCancel(DialogInterface di)
	{
		result.cancel();
	}
}
