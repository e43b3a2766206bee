/*
 * Prompt button handler that cancels the waiting JavaScript prompt, which makes the page's
 * prompt() call return null.
 */
package cn.fensadex.download;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;

class JsPromptCancelListener implements DialogInterface.OnClickListener
{
	final WebViewChromeClient host;
	final JsPromptResult result;
	
	JsPromptCancelListener(WebViewChromeClient owner, JsPromptResult jr)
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
