/*
 * Toggles playback on each tap. The button icon shows the action the next tap will take: play
 * while paused, pause while playing.
 */
package cn.fensadex.landlord;

import android.view.View;

class PlayPauseClickListener implements View.OnClickListener {

    final PlayerActivity activity;

    PlayPauseClickListener(PlayerActivity activity) {
        this.activity = activity;
    }
    
	@Override
	public void onClick(View v) {
		if (activity.mediaPlayer.isPlaying()) {
            activity.mediaPlayer.pause();
            activity.playButton.setImageResource(R.drawable.play);
        } else {
            activity.mediaPlayer.start();
            activity.playButton.setImageResource(R.drawable.pause);
        }
	}
}
