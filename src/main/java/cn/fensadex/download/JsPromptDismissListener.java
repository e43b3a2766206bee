/*
 * Cancels the waiting JavaScript prompt when its dialog is closed without a button, so prompt()
 * returns null, just as with the cancel button.
 */
package cn.fensadex.download;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;

class JsPromptDismissListener implements
	DialogInterface.OnCancelListener
{
	final WebViewChromeClient host;
	final JsPromptResult result;
	
	JsPromptDismissListener(WebViewChromeClient owner, JsPromptResult jr)	
	{
		host = owner;
		result = jr;
	}
	
	@Override
	public void onCancel(DialogInterface dialog)
	{
		result.cancel();
	}
}
