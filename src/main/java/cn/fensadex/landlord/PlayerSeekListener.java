/*
 * Maps seek bar positions to playback time. It marks the activity as seeking so the progress task
 * stops overwriting the bar while the user drags.
 */
package cn.fensadex.landlord;

import android.widget.SeekBar;

class PlayerSeekListener implements SeekBar.OnSeekBarChangeListener {

    final PlayerActivity activity;

    PlayerSeekListener(PlayerActivity activity) {
        this.activity = activity;
    }

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser) {
			double rate = 1.0 * progress / seekBar.getMax();
        	// Example: progress 250 of max 1000 on a 200,000 ms video seeks to 50,000 ms.
        	int seek = (int) (rate * activity.mediaPlayer.getDuration());
        	activity.mediaPlayer.seekTo(seek);
        	activity.timeText.setText(activity.formatTime(seek));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		activity.seeking = true;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Seeks once more to the final position when the drag ends.
		double rate = 1.0 * seekBar.getProgress() / seekBar.getMax();
    	int seek = (int) (rate * activity.mediaPlayer.getDuration());
    	activity.mediaPlayer.seekTo(seek);
    	activity.timeText.setText(activity.formatTime(seek));
	}
}
