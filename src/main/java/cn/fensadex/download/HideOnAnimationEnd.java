/*
 * Animation listener that hides the owning chrome client's cover view once its animation ends. It
 * leaves the view alone when no cover is set and ignores start and repeat events.
 */
package cn.fensadex.download;

import android.view.View;
import android.view.animation.Animation;

class HideOnAnimationEnd implements Animation.AnimationListener
{
	final WebViewChromeClient host;
	
	HideOnAnimationEnd(WebViewChromeClient owner)
	{
		host = owner;
	}
	
	@Override public void onAnimationStart(Animation anim) {}
	@Override
	public void onAnimationEnd(Animation anim)
	{
		if (host.owner.cover != null)
		{
			host.owner.cover.setVisibility(View.GONE);
		}
	}
	@Override public void onAnimationRepeat(Animation anim) {}
}
