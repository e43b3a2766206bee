/*
 * Long-press handler that shows the browser toolbar when it is INVISIBLE and hides it in any other
 * state.
 */
package cn.fensadex.landlord;

import android.view.View;

class ToggleLongClick implements View.OnLongClickListener {
	final BrowserActivity activity;
	ToggleLongClick(BrowserActivity _activity) {
		activity= _activity;
	}
	@Override
	public boolean onLongClick(View v) {
	    if (activity.toolbar.getVisibility()==View.INVISIBLE)
	    	activity.showToolbar();
	    else
	    	activity.hideToolbar();
		// Returning true consumes the long press, so no click follows.
		return true;
	}
}
