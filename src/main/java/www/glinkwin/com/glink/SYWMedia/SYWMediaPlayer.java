/*
 * Looks up the client by the "device_position" extra (0 when it is absent) in SSUDPClientGroup and
 * builds the video view from the screen size in pixels. The view is inserted at index 0 of the
 * video layout, beneath any children already there. When the view reports message 1, the handler
 * refits it to that same screen size, and the exit button closes the activity.
 */
package www.glinkwin.com.glink.SYWMedia;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import www.doorway.com.omker.R;
import www.glinkwin.com.glink.realvideo.SYWRealVideoViewSSUDP2DGL;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;

/**
 * CALIMET 设备表的播放画面（"device_position"）：设备的实时视频铺满屏幕并保持画面比例，
 * 广角镜头（180 度以上）用 3D 画面；退出时视频停止。
 */
public class SYWMediaPlayer extends Activity {
	private SYWRealVideoViewSSUDP2DGL mView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.syw_media_player);
		SSUDPClient client = SSUDPClientGroup.objectOfIndex(getIntent().getIntExtra("device_position", 0));
		final DisplayMetrics dm = getResources().getDisplayMetrics();
		// Handler() binds to the looper of the thread running onCreate, the main thread, so
		// viewAdjust runs on the UI thread.
		Handler h = new Handler() {
			public void handleMessage(Message msg) {
				// 1: 画面大小变了
				if (msg.what == 1) {
					mView.viewAdjust(dm.widthPixels, dm.heightPixels);
				}
			}
		};
		mView = new SYWRealVideoViewSSUDP2DGL(this, h, client, dm.widthPixels, dm.heightPixels, true,
				client.device.lensAngle >= 180);
		((RelativeLayout) findViewById(R.id.videoviewlayout)).addView(mView, 0, new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		findViewById(R.id.imageButtonExit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
