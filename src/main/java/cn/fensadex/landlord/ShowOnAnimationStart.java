package cn.fensadex.landlord;

import android.view.View;
import android.view.animation.Animation;

/**
 * Makes the toolbar visible as its show animation starts; the counterpart of HideOnAnimationEnd.
 */
class ShowOnAnimationStart implements Animation.AnimationListener {
	final BrowserActivity activity;

	ShowOnAnimationStart(BrowserActivity _activity) {
		activity= _activity;
	}

	@Override
	public void onAnimationStart(Animation animation) {
		// The toolbar is shown when the animation starts rather than when it ends, so it is drawn
		// while it animates in.
		activity.toolbar.setVisibility(View.VISIBLE);
	}

	@Override
	public void onAnimationEnd(Animation arg0) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
