/*
 * Plays an AVI file on a background thread. The thread reads one frame chunk at a time, counts it,
 * and hands it with the handler to the FFmpeg decoder. It then sleeps for one frame period before
 * reading the next. The handler shows decoder.bitmap on a picture message, and on every message it
 * refreshes the play/pause icon and the position/length time. The thread and the UI share only
 * volatile flags: playing, ended and exit. After onDestroy sets exit, the thread releases the
 * decoder and closes the file itself.
 */
package www.glinkwin.com.glink.AviFileVideo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

import www.doorway.com.omker.R;
import www.glinkwin.com.glink.decoder.FFmpeg;

/**
 * 播放 AVI 文件（extra "fileName"，AviWriter 写的格式）：按文件的帧率解码显示，播放/暂停、退出。
 * 放完后再按播放从头开始。解码在播放线程里，画面和时间由 handler 显示。
 */
public class AviFilePlayer extends Activity implements View.OnClickListener {
	private ImageView videoView;
	private ImageButton playButton;
	private TextView timeText;
	private AviReader avi;
	private FFmpeg decoder;
	private volatile boolean playing = true;
	private volatile boolean ended;
	private volatile boolean exit;
	/** 已经播放的帧数 */
	private volatile int position;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == FFmpeg.MSG_PICTURE_OK && !exit) {
				videoView.setImageBitmap(decoder.bitmap);
			}
			playButton.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
			timeText.setText(time(position) + " / " + time(avi.frames));
		}
	};

	private Thread player = new Thread() {
		@Override
		public void run() {
			while (!exit) {
				byte[] frame = null;
				if (playing) {
					try {
						frame = avi.readFrame();
					} catch (IOException e) {
					}
					if (frame == null) {
						ended = true;
						playing = false;
						handler.sendEmptyMessage(0);
					} else {
						position++;
						decoder.decoder(frame, frame.length, handler);
					}
				}
				try {
					// While paused or at the end it polls every 50 ms. At 25 fps each frame is
					// held 40 ms, plus decode time.
					Thread.sleep(frame == null ? 50 : 1000 / avi.fps);
				} catch (InterruptedException e) {
				}
			}
			decoder.destroy();
			try {
				avi.close();
			} catch (IOException e) {
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.avi_player);
		videoView = (ImageView) findViewById(R.id.imageViewVideo);
		playButton = (ImageButton) findViewById(R.id.imageButtonPlay);
		timeText = (TextView) findViewById(R.id.textViewTime);
		playButton.setOnClickListener(this);
		findViewById(R.id.imageButtonExit).setOnClickListener(this);
		try {
			avi = new AviReader(getIntent().getStringExtra("fileName"));
		} catch (IOException e) {
			Toast.makeText(getApplicationContext(), R.string.str_file_open_err, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		decoder = new FFmpeg(avi.width, avi.height);
		// The handler shows decoder.bitmap, so it must exist at the file's size before the first
		// picture message.
		decoder.bitmap = Bitmap.createBitmap(avi.width, avi.height, Bitmap.Config.ARGB_8888);
		handler.sendEmptyMessage(0);
		player.start();
	}

	private String time(int frames) {
		// Frame count to mm:ss at the file rate: 1500 frames at 25 fps is 60 s, shown as 01:00.
		int s = frames / avi.fps;
		return String.format("%02d:%02d", s / 60, s % 60);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.imageButtonExit:
				finish();
				break;
			case R.id.imageButtonPlay:
				// Pressing play after the end first rewinds to the first chunk and resets the
				// count, so playing restarts from the beginning.
				if (ended) {
					ended = false;
					avi.rewind();
					position = 0;
				}
				playing = !playing;
				handler.sendEmptyMessage(0);
				break;
			default:
				break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		exit = true;
	}
}
