/*
 * Dialog button handler that cancels the waiting JavaScript dialog result, telling the page the
 * user declined.
 */
package cn.fensadex.download;

import android.content.DialogInterface;
import android.webkit.JsResult;

class JsCancelListener implements DialogInterface.OnClickListener
{
	final WebViewChromeClient host;
	final JsResult result;
	
	JsCancelListener(WebViewChromeClient owner, JsResult jr)
	{
		host = owner;
		result = jr;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		result.cancel();
	}
}
