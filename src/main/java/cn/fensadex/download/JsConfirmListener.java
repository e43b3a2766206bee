/*
 * Dialog button handler that confirms the waiting JavaScript dialog result, so an alert returns
 * and a confirm answers true.
 */
package cn.fensadex.download;

import android.content.DialogInterface;
import android.webkit.JsResult;

class JsConfirmListener implements DialogInterface.OnClickListener
{
	final WebViewChromeClient host;
	final JsResult result;
	
	JsConfirmListener(WebViewChromeClient owner, JsResult jr)
	{
		host = owner;
		result = jr;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		result.confirm();
	}
}
