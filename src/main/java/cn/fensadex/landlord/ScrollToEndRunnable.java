/*
 * Clicks and scrolls to the last list item, so the adapter must hold at least one item when this
 * runs.
 */
package cn.fensadex.landlord;

class ScrollToEndRunnable implements Runnable {

    final CameraAddClickListener owner;

    ScrollToEndRunnable(CameraAddClickListener owner) {
        this.owner = owner;
    }

	@Override
	public void run() {
        int count = owner.activity.itemAdapter.getCount();
        long last = owner.activity.itemAdapter.getItemId(count - 1);
        owner.activity.itemList.performItemClick(null, count - 1, last);
        owner.activity.itemList.smoothScrollToPosition(count - 1);
	}
}
