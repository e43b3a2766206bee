package cn.fensadex.download;

import android.view.View;
import android.webkit.WebChromeClient;

/**
 * Callbacks that a page host implements to show and hide a full-screen custom view and to leave
 * full-screen mode.
 */
public interface FullscreenController
{
	void showCustomView(View view, int reqOrientation, WebChromeClient.CustomViewCallback callback);
	void hideCustomView();
	void beforeTopFront(View page);
	void exitFullscreen();
}
