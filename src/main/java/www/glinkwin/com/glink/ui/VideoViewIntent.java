/*
 * Plays the video file whose path arrives in the "fileName" extra, with five buttons for jumping
 * and pausing and a SeekBar that tracks the position in milliseconds. Once the player is prepared,
 * the bar's maximum becomes the duration and onEverySecond refreshes progress every 1000 ms by
 * reposting itself. Dragging the bar seeks there and resumes playback, and tapping the video
 * toggles pause and play.
 */
package www.glinkwin.com.glink.ui;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.VideoView;

import www.doorway.com.omker.R;

public class VideoViewIntent extends Activity implements View.OnClickListener {
	private Button bt1, bt2, bt3, bt4, bt5;
	private VideoView vid;
	private SeekBar seekbar;

	private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
		/**
		 * 已经prepare完毕
		 */
		@Override
		public void onPrepared(MediaPlayer mp) {
			// getDuration and getCurrentPosition share the millisecond scale, so bar progress maps
			// straight to seekTo; a 90 s clip gives a maximum of 90000.
			seekbar.setMax(vid.getDuration());

			seekbar.postDelayed(onEverySecond, 1000);
		}
	};

	private SeekBar.OnSeekBarChangeListener seekbarChangeListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {

			// Only user drags seek; progress set by onEverySecond also fires this callback but is
			// ignored here.
			if (fromUser) {
				vid.seekTo(progress);
				vid.start();
				// Posts a refresh with no delay so the bar jumps to the new position at once.
				seekbar.postDelayed(onEverySecond, 0);
			}
		}
	};

	private Runnable onEverySecond = new Runnable() {
		@Override
		public void run() {
			if (seekbar != null) {
				seekbar.setProgress(vid.getCurrentPosition());
			}

			// Reposting itself keeps the refresh running once a second after the first post in
			// onPrepared.
			seekbar.postDelayed(onEverySecond, 1000);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.videoview);
		bt1 = (Button) findViewById(R.id.toHead);
		bt2 = (Button) findViewById(R.id.ffleft);
		bt3 = (Button) findViewById(R.id.on_off);
		bt4 = (Button) findViewById(R.id.ffright);
		bt5 = (Button) findViewById(R.id.toEnd);

		bt1.setOnClickListener(this);
		bt2.setOnClickListener(this);
		bt3.setOnClickListener(this);
		bt4.setOnClickListener(this);
		bt5.setOnClickListener(this);
		vid = (VideoView) findViewById(R.id.video);
		seekbar = (SeekBar) findViewById(R.id.seekbar);
		seekbar.setOnSeekBarChangeListener(seekbarChangeListener);

		Intent it = getIntent();
		String fileName = it.getStringExtra("fileName");
		vid.setVideoPath(fileName);
		vid.requestFocus();
		vid.setOnClickListener(onClickListener);
		vid.setOnPreparedListener(preparedListener);
		vid.start();
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.toHead:
			vid.seekTo(0);
			break;
		case R.id.ffleft:
			// Each step is 50 ms: from a position of 12000 this seeks to 11950.
			vid.seekTo(vid.getCurrentPosition() - 50);
			break;
		case R.id.on_off:
			if (vid.isPlaying()) {
				vid.pause();
			} else {
				vid.start();
			}
			break;
		case R.id.ffright:
			vid.seekTo(vid.getCurrentPosition() + 50);
			break;
		case R.id.toEnd:
			// Seeks to the duration, which puts playback at the end of the clip.
			vid.seekTo(vid.getDuration());
			break;
		}
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (vid.isPlaying()) {
				vid.pause();
			} else {
				vid.start();
			}
		}
	};
}
