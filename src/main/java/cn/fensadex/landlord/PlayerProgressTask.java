/*
 * Runs once a second while a player exists, updating the time text and the seek bar. The controls
 * bar is hidden when idleCounter reaches exactly 7.
 */
package cn.fensadex.landlord;

import android.view.View;

class PlayerProgressTask implements Runnable {

    final PlayerActivity activity;

    PlayerProgressTask(PlayerActivity activity) {
        this.activity = activity;
    }

	@Override
	public void run() {
		if (activity.mediaPlayer != null) {
			activity.idleCounter++;
			if (activity.idleCounter == 7) {
				activity.controlsBar.setVisibility(View.INVISIBLE);
			}
			int duration = activity.mediaPlayer.getDuration();
            int progress = activity.mediaPlayer.getCurrentPosition();
            activity.timeText.setText(activity.formatTime(progress));
            if (duration > 0 && !activity.seeking) {
            	// The product is computed in long so progress times max cannot overflow an int;
            	// 90,000 ms of 180,000 with max 1000 gives 500.
            	long value = (long) progress * activity.seekBar.getMax() / duration;
            	activity.seekBar.setProgress((int) value);
            }
            // The loop stops rescheduling itself once mediaPlayer is null.
            activity.handler.postDelayed(this, 1000);
		}
	}
}
