package cn.fensadex.download;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * Attached to dialogs so that the back button and other keys cannot close them.
 */
class KeyBlockListener implements DialogInterface.OnKeyListener
{
	final WebViewChromeClient host;
	
	KeyBlockListener(WebViewChromeClient owner)
	{
		host = owner;
	}
	
	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
	{
		//Consumes every key event so none reaches the dialog
		return true;
	}
}
