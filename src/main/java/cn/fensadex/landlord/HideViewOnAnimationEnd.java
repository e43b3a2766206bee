/*
 * Animation listener that sets a given view to GONE when the animation finishes, so the view also
 * stops taking layout space.
 */
package cn.fensadex.landlord;

import android.view.View;
import android.view.animation.Animation;

class HideViewOnAnimationEnd implements Animation.AnimationListener {
	final BrowserActivity activity;
	private View view;
	public HideViewOnAnimationEnd(BrowserActivity _activity,View _view)
	{
		activity=_activity;
		view=_view;
	}
	@Override
	public void onAnimationEnd(Animation animation) {
		// A null view is allowed and simply leaves nothing to hide.
		if (view!=null) view.setVisibility(View.GONE);
	}
	@Override
	public void onAnimationRepeat(Animation animation) {}
	@Override
	public void onAnimationStart(Animation animation) {}
}
