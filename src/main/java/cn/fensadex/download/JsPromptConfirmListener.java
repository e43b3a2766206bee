/*
 * Prompt button handler that confirms the waiting JavaScript prompt with the edit field's current
 * text. The text is read at click time, so the page's prompt() call returns what the user typed.
 */
package cn.fensadex.download;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.widget.EditText;

class JsPromptConfirmListener implements DialogInterface.OnClickListener
{
	final WebViewChromeClient host;
	final JsPromptResult result;
	final EditText input;
	
	JsPromptConfirmListener(WebViewChromeClient owner, JsPromptResult jr, EditText editor)
	{
		host = owner;
		result = jr;
		input = editor;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		result.confirm(input.getText().toString());
	}
}
