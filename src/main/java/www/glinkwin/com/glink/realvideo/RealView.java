/*
 * Full-screen activity showing one client's live video in a GL view, with photo, record, rotate
 * and exit buttons. onCreate picks the 2D or 3D layout and view through is3D(), which subclasses
 * override, and holds a full wake lock until onDestroy. The view reports frame sizes through a
 * handler, and adjVideoViewFrame then sizes the video layout to the screen width at that aspect
 * ratio. A configuration change only refits the view to the new display size.
 */
package www.glinkwin.com.glink.realvideo;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import java.util.Calendar;

import www.doorway.com.omker.R;
import www.glinkwin.com.glink.database.DataBase;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ui.FilePathManager;

/**
 * 摄像机实时视频：拍照、录像、旋转、退出。客户端由 "device_position" 给出。
 * RealView3D 和 RealView3DJetway 在此基础上用 3D 画面。
 */
public class RealView extends Activity implements View.OnClickListener {
	RelativeLayout layoutVideoView;
	SYWRealVideoViewSSUDP2DGL mView;
	SSUDPClient mClient;

	private PowerManager.WakeLock wakeLock;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because requestWindowFeature fails once the content has
		// been set.
		hideStatusBar();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int clientIndex = getIntent().getIntExtra("device_position", 0);
		// An index outside the list throws IndexOutOfBoundsException, and a missing extra picks
		// the first client.
		mClient = SSUDPClientGroup.getInstance().clientArrayList.get(clientIndex);
		// is3D is called here, after mClient is set, so an override that reads mClient (as
		// RealView3DJetway does) finds it ready.
		setContentView(is3D() ? R.layout.real_view_3d : R.layout.real_view);

		layoutVideoView = (RelativeLayout) findViewById(R.id.videoviewlayout);
		Handler h = new Handler() {
			public void handleMessage(Message msg) {
				// 1: 画面大小 arg1 x arg2
				if (msg.what == 1) {
					adjVideoViewFrame(msg.arg1, msg.arg2);
				}
				super.handleMessage(msg);
			}
		};
		mView = new SYWRealVideoViewSSUDP2DGL(this, h, mClient, dm.widthPixels, dm.heightPixels, true, is3D());
		// Index 0 draws the video beneath any children the layout already holds.
		layoutVideoView.addView(mView, 0);
		mView.setLayoutParams(new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Sizes the area for a 4:3 frame until the view reports the real size; on a
		// 1080-pixel-wide screen the height becomes 1080 / 1280 * 960 = 810.
		adjVideoViewFrame(1280, 960);

		// 看视频时屏幕常亮，onDestroy 释放
		wakeLock = ((PowerManager) getSystemService(POWER_SERVICE))
				.newWakeLock(PowerManager.FULL_WAKE_LOCK, "Bklight Lock");
		// Acquired without a timeout, so it is held until the release in onDestroy.
		wakeLock.acquire();

		findViewById(R.id.imageButtonRotate).setOnClickListener(this);
		findViewById(R.id.imageButtonExit).setOnClickListener(this);
		findViewById(R.id.imageButtonPhoto).setOnClickListener(this);
		findViewById(R.id.imageButtonRecord).setOnClickListener(this);
	}

	/** The 3D view for wide lenses; this screen is for the others. */
	boolean is3D() {
		return false;
	}

	private void hideStatusBar() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		int flag = WindowManager.LayoutParams.FLAG_FULLSCREEN;
		getWindow().setFlags(flag, flag);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mView.viewAdjust(dm.widthPixels, dm.heightPixels);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		wakeLock.release();
	}

	public void onClick(View v) {
		Calendar c = Calendar.getInstance();
		switch (v.getId()) {
			case R.id.imageButtonExit:
				finish();
				break;
			case R.id.imageButtonPhoto:
				// Calendar months are 0-based, hence the +1; only the year is zero-padded, so
				// 9:05:03 comes out as "9:5:3".
				String photoName = String.format("photo%04d-%d-%d %d:%d:%d.jpg", c.get(Calendar.YEAR),
						c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
						c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
				mView.SaveImage(FilePathManager.getCamPhotoPath(mClient.clientCfg.strcid) + "/" + photoName);
				((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(new long[] { 0, 50 }, -1);
				break;
			case R.id.imageButtonRecord:
				// The selected state tracks whether recording is on, and it is set only when
				// fileRecorder returns true, so a failed start leaves the button unchanged.
				if (v.isSelected()) {
					((ImageButton) v).setImageResource(R.drawable.videoview_record);
					v.setSelected(false);
					mView.fileRecorderClose();
				} else {// 开始录制
					String recordName = String.format("rec%04d-%d-%d %d:%d:%d.avi", c.get(Calendar.YEAR),
							c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
							c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
					if (mView.fileRecorder(FilePathManager.getCamVideoPath(mClient.clientCfg.strcid) + "/" + recordName)) {
						((ImageButton) v).setImageResource(R.drawable.videoview_record_enable);
						v.setSelected(true);
					}
				}
				break;
			case R.id.imageButtonRotate:
				// 0 或 1（180 度），存为 "routate"
				mClient.device.rotate = mClient.device.rotate == 0 ? 1 : 0;
				mView.setRotate(mClient.device.rotate == 1 ? 180 : 0);
				DataBase.getInstance().updateDevice(mClient.clientCfg.strcid,
						String.format("routate=%d", mClient.device.rotate));
				break;
			default:
				break;
		}
	}

	/** The video area takes the screen's width and the frame's aspect ratio. */
	private void adjVideoViewFrame(int w, int h) {
		// A width below 1 is ignored, which also keeps the height calculation from dividing by
		// zero.
		if (w >= 1) {
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			mView.viewAdjust(dm.widthPixels, dm.heightPixels);
			ViewGroup.LayoutParams param = layoutVideoView.getLayoutParams();
			param.width = dm.widthPixels;
			// Float division keeps the ratio: a 640x480 frame on a 720-pixel-wide screen gives 720
			// / 640 * 480 = 540.
			param.height = (int) ((float) dm.widthPixels / w * h);
			layoutVideoView.setLayoutParams(param);
		}
	}
}
