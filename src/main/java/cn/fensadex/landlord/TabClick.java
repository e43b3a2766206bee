/*
 * Tab bar handler for the camera screen's three thumbnail categories. Tapping a new tab shows that
 * category's thumbnails and gives its icon the _q image while resetting the other two. Tapping the
 * same tab again only toggles the thumbnail strip's visibility.
 */
package cn.fensadex.landlord;

import android.view.View;
import android.widget.ImageView;

class TabClick implements View.OnClickListener {
	final CameraActivity activity;
	final ImageView personsTab,toolsTab,othersTab;
	private int lastTabId;
	TabClick(CameraActivity _activity,ImageView _personsTab,ImageView _toolsTab,ImageView _othersTab) {
		activity= _activity;
		personsTab=_personsTab;
		toolsTab=_toolsTab;
		othersTab=_othersTab;
		// Starting at -1 means the first tap on any tab with an id is treated as a switch, not a
		// repeat.
		lastTabId=-1;
	}
	@Override
	public void onClick(View v) {
		int id=v.getId();
		if (id==lastTabId) {
			if (activity.scrollView.getVisibility()!=View.GONE)
				activity.scrollView.setVisibility(View.GONE);
			else activity.scrollView.setVisibility(View.VISIBLE);
		}
		else if (id==R.id.persons) {
			activity.showThumbnails(activity.persons);
			personsTab.setImageResource(R.drawable.persons_q);
			toolsTab.setImageResource(R.drawable.tools);
			othersTab.setImageResource(R.drawable.others);
		}
		else if (id==R.id.tools) {
			activity.showThumbnails(activity.tools);
			toolsTab.setImageResource(R.drawable.tools_q);
			personsTab.setImageResource(R.drawable.persons);
			othersTab.setImageResource(R.drawable.others);
		}
		else if (id==R.id.others) {
			activity.showThumbnails(activity.others);
			othersTab.setImageResource(R.drawable.others_q);
			personsTab.setImageResource(R.drawable.persons);
			toolsTab.setImageResource(R.drawable.tools);
		}
		// Recorded even for ids that match no tab, so a later tap on the same view toggles
		// visibility.
		lastTabId=id;
	}
}
