/*
 * Plays the video whose URI comes in the launching intent, with a controls bar of play/pause
 * button, seek bar and time labels that hides after idle time. onCreate shows a non-cancelable
 * waiting dialog, inflates the layout and posts a surface sizing task; PlayerSurfaceCallback opens
 * the video when the surface is created, and onPrepared fits the surface to the display, starts
 * playback, dismisses the dialog and starts the once-a-second progress task. Seek bar positions
 * are on a 0 to 10000 scale of the duration, and the seeking flag holds progress updates back
 * until a seek completes. Completion or a video without size finishes the activity, and onDestroy
 * stops and releases the player.
 */
package cn.fensadex.landlord;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

public class PlayerActivity extends Activity implements MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener,
		MediaPlayer.OnVideoSizeChangedListener {

	MediaPlayer mediaPlayer;
	SurfaceView videoSurface;
	SurfaceHolder surfaceHolder;
	String videoUrl = null;
	LinearLayout controlsBar;
	SeekBar seekBar;
	TextView timeText;
	ImageButton playButton;
	private Dialog waitingDialog;
	/**
	 * Set when the user releases the seek bar and cleared in onSeekComplete, so progress updates
	 * cannot move the bar back during a seek.
	 */
	boolean seeking = false;
	/**
	 * Set in onPrepared for durations of an hour or more, adding an hours field to formatTime.
	 */
	private boolean longVideo = false;

	final Handler handler = new Handler();
	/**
	 * Counts progress ticks since the last touch; more than 5 hides the controls.
	 */
	int idleCounter = 0;

	/**
	 * With longVideo, 3725000 ms gives "01:02:05"; otherwise hours are dropped and 125000 ms gives
	 * "02:05".
	 */
	String formatTime(int millis) {
		StringBuilder sb = new StringBuilder();
		int seconds = millis / 1000;
		if (longVideo)
			sb.append(String.format("%02d", seconds / 3600)).append(":");
		seconds = seconds % 3600;
		sb.append(String.format("%02d", seconds / 60)).append(":").append(String.format("%02d", seconds % 60));
		return sb.toString();
	}

	void openVideo(String url) {
		mediaPlayer = new MediaPlayer();
		try {
			if (url.startsWith("file:///android_asset/")) {
				AssetFileDescriptor afd = getAssets().openFd(url.substring(22));
				mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			} else if (url.startsWith("file://")) {
				mediaPlayer.setDataSource(url.substring(7));
			} else
				mediaPlayer.setDataSource(url);
			mediaPlayer.setDisplay(surfaceHolder);
			// Preparation finishes asynchronously and continues in onPrepared.
			mediaPlayer.prepareAsync();
		} catch (Exception e) {
			e.printStackTrace();
			// Nothing will be prepared, so the waiting dialog closes with the player.
			Toast.makeText(this, R.string.str_failure, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		mediaPlayer.setScreenOnWhilePlaying(true);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnSeekCompleteListener(this);
		mediaPlayer.setOnVideoSizeChangedListener(this);
		mediaPlayer.setOnBufferingUpdateListener(this);
	}

	class PlayPauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
				playButton.setImageResource(R.drawable.play);
			} else {
				mediaPlayer.start();
				playButton.setImageResource(R.drawable.pause);
			}
		}
	}
	
	class PlayerSeekListener implements SeekBar.OnSeekBarChangeListener {
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			seeking = true;
			// Turns the 0 to 10000 position into milliseconds, e.g. 2500 of a 600000 ms video
			// seeks to 150000; the long cast keeps products like 5000 × 7200000 from overflowing
			// int.
			mediaPlayer.seekTo((int) ((long) seekBar.getProgress() * mediaPlayer.getDuration() / 10000));
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		}
	}
	
	class PlayerProgressTask implements Runnable {
		@Override
		public void run() {
			// Skipped while paused or seeking; e.g. 150000 ms of 600000 ms puts the bar at 2500.
			if (mediaPlayer.isPlaying() && !seeking) {
				int current = mediaPlayer.getCurrentPosition();
				timeText.setText(formatTime(current));
				seekBar.setProgress((int) ((long) current * 10000 / mediaPlayer.getDuration()));
			}
			// Counts every second even while paused, so six ticks without a touch hide the
			// controls.
			idleCounter++;
			if (idleCounter > 5)
				controlsBar.setVisibility(View.INVISIBLE);
			// Reposts itself every second until removed from the handler.
			handler.postDelayed(this, 1000);
		}
	}

	private final Runnable progressUpdater = new cn.fensadex.landlord.PlayerProgressTask(this);
	
	class PlayerSurfaceInitializer implements Runnable {
		@Override
		public void run() {
			// Measured sizes are 0 before layout has run, so sizing is retried every 2 seconds
			// until both are known.
			height = findViewById(R.id.layoutMain).getMeasuredHeight();
			width = findViewById(R.id.rootLayout).getMeasuredWidth();
			if (height != 0 && width != 0) {
				videoSurface.setLayoutParams(new LinearLayout.LayoutParams(width, height));
			} else {
				Log.d("player", "try again to resize surface");
				handler.postDelayed(this, 2000);
			}
		}
		
		private int height = 0, width = 0;
	}
	
	class PlayerSurfaceCallback implements SurfaceHolder.Callback {
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			openVideo(videoUrl);
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {

		}
	}
	
	final SurfaceHolder.Callback surfaceCallback = new cn.fensadex.landlord.PlayerSurfaceCallback(this);
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent e) {
		switch (e.getAction()) {
		// ACTION_DOWN falls through so it also resets the idle counter; every event still goes on
		// to super.
		case MotionEvent.ACTION_DOWN:
			controlsBar.setVisibility(View.VISIBLE);
		case MotionEvent.ACTION_UP:
			idleCounter = 0;
			break;
		}
		return super.dispatchTouchEvent(e);
	}

	@Override
	public void onBufferingUpdate(MediaPlayer player, int percent) {
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		// Clears everything pending on this handler, including the progress task, before
		// finishing.
		handler.removeCallbacksAndMessages(null);
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {
			videoUrl = getIntent().getDataString();
		} catch (Exception e) {
		}
		
		// finish only schedules closing, so the rest of onCreate still runs after it.
		if(videoUrl == null || videoUrl.length() < 1) {
			finish();
		}
		
		waitingDialog = new Dialog(this, R.style.Waiting);
		waitingDialog.setContentView(R.layout.dialog_waiting);
		waitingDialog.setCancelable(false);
		waitingDialog.show();
		
		setContentView(R.layout.activity_player);

		controlsBar = (LinearLayout) findViewById(R.id.toolbar);
		controlsBar.setVisibility(View.INVISIBLE);
		
		playButton = (ImageButton) findViewById(R.id.play);
		playButton.setOnClickListener(new cn.fensadex.landlord.PlayPauseClickListener(this));

		timeText = (TextView) findViewById(R.id.title);
		// Shows the URL while loading; onPrepared moves timeText to the current-time label used
		// from then on.
		timeText.setText(videoUrl);
		seekBar = (SeekBar) findViewById(R.id.seeker);
		seekBar.setOnSeekBarChangeListener(new cn.fensadex.landlord.PlayerSeekListener(this));

		// Posted so it runs after this call returns and the layout has had a chance to be
		// measured.
		new Handler().post(new cn.fensadex.landlord.PlayerSurfaceInitializer(this));

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeCallbacks(progressUpdater);
		
		if (waitingDialog != null) {
			waitingDialog.dismiss();
			waitingDialog = null;
		}
		
		// stop is only called while playing, then the player is released and dropped.
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying())
				mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key shows the controls and is consumed.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			controlsBar.setVisibility(View.VISIBLE);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		((AndroidApp)getApplication()).onActivityPaused(this);
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		int videoWidth = mediaPlayer.getVideoWidth();
		int videoHeight = mediaPlayer.getVideoHeight();
		// A video wider or taller than the display is shrunk by the larger ratio: 800x1200 on
		// 720x1280 gives ratios 1.11 and 0.94, so the surface becomes 720x1080; a zero size
		// finishes the activity.
		if (videoWidth > 0 && videoHeight > 0) {
			Display d = getWindowManager().getDefaultDisplay();
			if (videoWidth > d.getWidth() || videoHeight > d.getHeight()) {
				float wr = (float) videoWidth / (float) d.getWidth();
				float hr = (float) videoHeight / (float) d.getHeight();
				float ar = Math.max(wr, hr);
				videoWidth = (int) Math.ceil((float) videoWidth / ar);
				videoHeight = (int) Math.ceil((float) videoHeight / ar);
				videoSurface.setLayoutParams(new LinearLayout.LayoutParams(videoWidth, videoHeight));
			}
			controlsBar.setVisibility(View.VISIBLE);

			mediaPlayer.start();
			
			timeText = (TextView) findViewById(R.id.total);
			int duration = mediaPlayer.getDuration();
			// Must be set before formatting the duration so the total shows hours when needed.
			longVideo = duration >= 3600000;
			timeText.setText("/" + formatTime(duration));
			timeText = (TextView) findViewById(R.id.current);
			timeText.setText(formatTime(0));
			seekBar.setProgress(0);
			
			// Nulled after dismissing so onDestroy does not dismiss it again.
			waitingDialog.dismiss();
			waitingDialog = null;
			handler.postDelayed(progressUpdater, 1000);
		} else {
			finish();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		((AndroidApp)getApplication()).onActivityResumed(this);
	}
	
	@Override
	public void onSeekComplete(MediaPlayer mp) {
		seeking = false;
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mediaplayer, int width, int height) {
	}

}
