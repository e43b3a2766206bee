/*
 * Click listener that dismisses the help overlay by hiding the tapped view and removing it from
 * its parent, which must be a RelativeLayout.
 */
package cn.fensadex.landlord;

import android.view.View;
import android.widget.RelativeLayout;

class RemoveOverlayClick implements View.OnClickListener {
	final PictureTakenCallback owner;
	RemoveOverlayClick(PictureTakenCallback _owner) {
		owner= _owner;
	}
	@Override
	public void onClick(View v) {
		v.setVisibility(View.GONE);
		((RelativeLayout)v.getParent()).removeView(v);
	}
}
