/*
 * Animation listener that makes the browser toolbar INVISIBLE once its animation ends;
 * ToggleLongClick checks for exactly that state to decide whether to show the toolbar again.
 */
package cn.fensadex.landlord;

import android.view.View;
import android.view.animation.Animation;

class HideOnAnimationEnd implements Animation.AnimationListener {
	final BrowserActivity activity;

	HideOnAnimationEnd(BrowserActivity _activity) {
		activity= _activity;
	}

	@Override
	public void onAnimationEnd(Animation arg0) {
		activity.toolbar.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}
}
