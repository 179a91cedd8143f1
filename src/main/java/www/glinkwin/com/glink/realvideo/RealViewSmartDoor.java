/*
 * Shows live video from one SSUDP client, chosen by the "device_position" extra, and drives a door
 * through that same client. onCreate picks a layout by ObveRa_2.type, inserts the video view,
 * holds a full wake lock, wires the buttons, and starts a thread that sends status request 0x82
 * every 1.5 s until isExit is set or a send returns -1. Messages posted to the Handler given to
 * the video view reach messageProcess. There, what 0 carries door status bytes shown by
 * updataDoorLabel, and what 1 carries a frame size used to resize the layout. Every send goes
 * through SmartDoorCtrl, which locks on the activity.
 */
package www.glinkwin.com.glink.realvideo;

import ObveRa.ObveRa_2;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Calendar;

import www.doorway.com.omker.R;
import www.glinkwin.com.glink.BleDoor.SmartDoorCtrl;
import www.glinkwin.com.glink.database.DataBase;
import www.glinkwin.com.glink.decoder.FFmpeg;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ssudp.SSUDPConst;
import www.glinkwin.com.glink.ui.FilePathManager;

public class RealViewSmartDoor extends Activity implements View.OnClickListener {
	RelativeLayout		layoutVideoView;
	private LinearLayout videoLayout;
	SYWRealVideoViewSSUDP2DGL mView;
	SSUDPClient mClient;
	FFmpeg decoder;
	private TextView labelACPowerSts;
	private TextView labelDoorSts;
	private TextView labelBTPowerSts;


	/**
	 * Copied from bytes 4 to 7 of the DOOR_READ buffer and read only by updataDoorLabel, both on
	 * the UI thread.
	 */
	private byte ac_power_sts;
	private byte bt_power_sts;
	private byte door_op_sts;
	private byte door_pos_sts;

	/**
	 * Volatile so the polling thread sees the value onDestroy writes on the UI thread.
	 */
	private volatile boolean isExit = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because requestWindowFeature throws once content has
		// been set.
		hideStatusBar();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Index into SSUDPClientGroup.clientArrayList, defaulting to 0 when the extra is absent;
		// an index past the list end throws at get.
		int clientIndex = getIntent().getIntExtra("device_position", 0);
		if(ObveRa_2.type == ObveRa_2.VSAFE){
			setContentView(R.layout.real_view_vsafe_door);
		}else if (ObveRa_2.type == ObveRa_2.JUGUANG) {
			setContentView(R.layout.real_view_juguang_door);
		}else if (ObveRa_2.type == ObveRa_2.JINSHANG) {
			setContentView(R.layout.real_view_jinshang_door);
		}else if (ObveRa_2.type == ObveRa_2.FUCHANG) {
			setContentView(R.layout.real_view_fuchang_door);
		}else {
			setContentView(R.layout.real_view_smart_door);
		}

		videoLayout = (LinearLayout) findViewById(R.id.videoview_tool_layout);
		layoutVideoView = (RelativeLayout) findViewById(R.id.videoviewsmartdoor);

		// The returned instance is not kept; only the static clientArrayList is read next.
		SSUDPClientGroup.getInstance();
		mClient = SSUDPClientGroup.clientArrayList.get(clientIndex);
		// Created on the UI thread, so messageProcess runs there and may touch views directly.
		Handler h = new Handler() {
			public void handleMessage(Message msg) {
				messageProcess(msg);
				super.handleMessage(msg);
			}
		};

		mView = new SYWRealVideoViewSSUDP2DGL(this, h, mClient, dm.widthPixels,
				dm.heightPixels, true,false);

		layoutVideoView.addView(mView, 0);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		lp.setMargins(0, 0, 0, 0);
		mView.setLayoutParams(lp);
		// Assumes a 1280x960 frame until a what 1 message reports the real size; on a 1080 px wide
		// screen the zoom is 0.84375, giving a height of 810.
		adjVideoViewFrame(1280, 960);

		// The lock taken here stays held until onDestroy releases it.
		CloseSleep();


		// 设置按钮侦听器
		findViewById(R.id.imageButtonRotate).setOnClickListener(this);
		findViewById(R.id.doorpanel_lock).setOnClickListener(this);
		findViewById(R.id.doorpanel_up).setOnClickListener(this);
		findViewById(R.id.doorpanel_dn).setOnClickListener(this);
		findViewById(R.id.doorpanel_stop).setOnClickListener(this);
		findViewById(R.id.imageButtonExit).setOnClickListener(this);
		((ImageButton) findViewById(R.id.imageButtonPhoto))
				.setOnClickListener(this);
		((ImageButton) findViewById(R.id.imageButtonRecord))
				.setOnClickListener(this);

		labelACPowerSts = (TextView)findViewById(R.id.textViewACPower);
		labelDoorSts = (TextView)findViewById(R.id.textViewDoorSts);
		labelBTPowerSts = (TextView)findViewById(R.id.textViewBattSts);



		// One immediate status request, so the labels fill before the first 1.5 s poll.
		SmartDoorCtrl((byte) 0x82);
		isExit = false;
		// poll the door status until the activity exits or sending fails
		new Thread(){
			public void run() {
				while (!isExit) {
					try {
						Thread.sleep(1500);
					} catch (InterruptedException e) {
						// An interrupt is only logged, and the loop goes on to send again.
						e.printStackTrace();
					}
					// A -1 from sendPacket ends polling for good; nothing in this class restarts
					// it.
					if(-1 == SmartDoorCtrl((byte) 0x82)) {
						break;
					}
				}
			};
		}.start();
	}

	private PowerManager powerManager;
	private PowerManager.WakeLock wakeLock;

	private void releaseSleep() {
		// Pairs with the single acquire in CloseSleep, which onCreate always calls, so wakeLock is
		// set by the time onDestroy gets here.
		wakeLock.release();
	}

	private void CloseSleep() {
		powerManager = (PowerManager) this
				.getSystemService(POWER_SERVICE);
		wakeLock = this.powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "Bklight Lock");
		wakeLock.acquire();
	}

	private void hideStatusBar() {
		int flag1 = WindowManager.LayoutParams.FLAG_FULLSCREEN;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// flag2 is FLAG_FULLSCREEN as well, and flag1 is used as the mask.
		int flag2 = WindowManager.LayoutParams.FLAG_FULLSCREEN;
		Window curWindow = this.getWindow();
		curWindow.setFlags(flag2, flag1);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Refits the video view to the new screen size; the layout height from adjVideoViewFrame
		// is not recomputed here.
		mView.viewAdjust(dm.widthPixels, dm.heightPixels);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	protected void onDestroy() {
		// The polling thread checks this only after its sleep, so it may still send one more
		// request within 1.5 s.
		isExit = true;
		super.onDestroy();
		releaseSleep();
	}

	public void onClick(View v) {
		switch (v.getId()) {
			// Each door command is followed by a 0x82 status request so the labels reflect the
			// result without waiting for the next poll.
			case R.id.doorpanel_up:
				SmartDoorCtrl((byte) 0x04);
				SmartDoorCtrl((byte) 0x82);
				break;
			case R.id.doorpanel_stop:
				SmartDoorCtrl((byte) 0x10);
				SmartDoorCtrl((byte) 0x82);
				break;
			case R.id.doorpanel_dn:
				SmartDoorCtrl((byte) 0x06);
				SmartDoorCtrl((byte) 0x82);
				break;
			case R.id.doorpanel_lock:
				SmartDoorCtrl((byte) 0x12);
				SmartDoorCtrl((byte) 0x82);
				break;
			case R.id.imageButtonExit:
				finish();
				break;
			case R.id.imageButtonPhoto:
				Calendar c = Calendar.getInstance();
				// Calendar months start at 0, hence the +1; fields after the year are not
				// zero-padded, so month 3 prints as "3", and the name contains spaces and colons.
				String photoName = String.format(
						"photo%04d-%d-%d %d:%d:%d.jpg", c.get(Calendar.YEAR),
						c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
						c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE),
						c.get(Calendar.SECOND));
				mView.SaveImage(FilePathManager.getCamPhotoPath(mClient.clientCfg.strcid)  + "/"
						+ photoName);
				Vibrator vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
				long[] pat = { 0, 50 };
				// Pattern {0, 50} starts at once and vibrates for 50 ms; -1 means it is not
				// repeated.
				vib.vibrate(pat, -1);
				break;
			case R.id.imageButtonRecord:
				// The button's selected state is the recording flag: selected means a recorder is
				// open and this tap closes it.
				if (v.isSelected()) {
					((ImageButton) v).setImageDrawable(getResources()
							.getDrawable(R.drawable.videoview_record));
					v.setSelected(false);
					mView.fileRecorderClose();
				} else {// 开始录制
					((ImageButton) v).setImageDrawable(getResources()
							.getDrawable(R.drawable.videoview_record_enable));
					v.setSelected(true);
					c = Calendar.getInstance();
					String recordName = String.format(
							"rec%04d-%d-%d %d:%d:%d.avi", c.get(Calendar.YEAR),
							c.get(Calendar.MONTH) + 1,
							c.get(Calendar.DAY_OF_MONTH),
							c.get(Calendar.HOUR_OF_DAY),
							c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
					// When the recorder cannot be opened, the button is put back to its unselected
					// look, so the flag stays false.
					if (!mView.fileRecorder(FilePathManager.getCamVideoPath(mClient.clientCfg.strcid) + "/"
							+ recordName)) {
						((ImageButton) v).setImageDrawable(getResources()
								.getDrawable(R.drawable.videoview_record));
						v.setSelected(false);
					}
				}
				break;
			case R.id.imageButtonRotate:
				// rotate toggles between 0 and 1, mapped to 0 and 180 degrees. The new value is
				// then saved through updateDevice under the key "routate", as spelled.
				if (mClient.device.rotate == 0) {
					mClient.device.rotate = 1;
					mView.setRotate(180);
				} else {
					mClient.device.rotate = 0;
					mView.setRotate(0);
				}
						DataBase.getInstance().updateDevice(mClient.clientCfg.strcid,
						String.format("routate=%d", mClient.device.rotate));
				break;
			default:
				break;
		}
	}

	void messageProcess(Message msg){
		Bundle b = msg.getData();
		switch (msg.what) {
			case 0:
				{
					// Assumes at least 8 bytes: 4 is AC power, 5 battery, 6 operation and 7
					// position status.
					byte[] buffer = b.getByteArray("DOOR_READ");
					ac_power_sts = buffer[4];
					bt_power_sts = buffer[5];
					door_op_sts = buffer[6];
					door_pos_sts = buffer[7];
					updataDoorLabel();
				}
				break;
			case 1:
				adjVideoViewFrame(msg.arg1, msg.arg2);
				break;
		}
	}

	private void adjVideoViewFrame(int w,int h) {
		// A width below 1 is ignored, which also avoids dividing by zero. The height is the frame
		// height times screen width over frame width, keeping the aspect ratio.
		if(w >= 1){
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			mView.viewAdjust(dm.widthPixels, dm.heightPixels);
			float zoom = (float)dm.widthPixels/w ;
			ViewGroup.LayoutParams param = layoutVideoView.getLayoutParams();
			param.width = dm.widthPixels;
			param.height = (int)(zoom*h);
			layoutVideoView.setLayoutParams(param);
		}
	}

	void updataDoorLabel(){
		// The cast sign-extends, so byte 0xFF becomes -1 and matches case (byte) 0xFF. Codes with
		// no case leave the label unchanged, here and in the two switches below.
		switch((int)ac_power_sts){
			case (byte) 0xFF:
				labelACPowerSts.setText(" ");
				break;
			case 0x11:
				labelACPowerSts.setText(getString(R.string.str_ble_acpower_ok));
				break;
			case 0x4D:
				labelACPowerSts.setText(getString(R.string.str_ble_acpower_ko));
				break;
			default:
				break;
		}

		switch((int)bt_power_sts){
			case (byte) 0xFF:
				labelBTPowerSts.setText(" ");
				break;
			case 0x11:
				labelBTPowerSts.setText(getString(R.string.str_ble_battery_ok));
				break;
			case 0x7D:
				labelBTPowerSts.setText(getString(R.string.str_ble_battery_ko));
				break;
			default:
				break;
		}

		switch((int)door_op_sts){
			case (byte) 0xFF:
				labelDoorSts.setText(" ");
				break;
			case 0x22:
				labelDoorSts.setText(getString(R.string.str_ble_door_opening));
				break;
			case 0x35:
				labelDoorSts.setText(getString(R.string.str_ble_door_closeing));
				break;
			case 0x4b:
				labelDoorSts.setText(getString(R.string.str_ble_door_locked));
				break;
			case (byte) 0xCC:
				labelDoorSts.setText(getString(R.string.str_ble_door_safe));
				break;
			case 0x66:
				// The position byte chooses the text only when the operation status is 0x66; any
				// position code not listed shows idle.
				switch (door_pos_sts)
				{
					case 0x64:
						labelDoorSts.setText(getString(R.string.str_ble_door_opened));
						break;
					case 0x01:
						labelDoorSts.setText(getString(R.string.str_ble_door_sts_opened));
						break;
					case 0x00:
						labelDoorSts.setText(getString(R.string.str_ble_door_closed));
						break;
					case (byte) 0xFE:
						labelDoorSts.setText(getString(R.string.str_ble_door_sts_errr_limt));
						break;
					default://idle
						labelDoorSts.setText(getString(R.string.str_ble_door_sts_idle));
						break;
				}


				break;
			default:
				break;
		}
	}

	int SmartDoorCtrl(byte opcode)
	{
		// Locks on the activity so the polling thread and UI clicks cannot interleave commands.
		// RemoteMakeCommand fills the 16-byte buffer and returns how many bytes to send, and the
		// result of sendPacket, -1 included, is passed back to the caller.
		synchronized (this) {
			byte [] sendbuf = new byte[16];
			int lens = SmartDoorCtrl.RemoteMakeCommand(opcode, sendbuf);
			return mClient.sendPacket(SSUDPConst.TAGID_TRANSMIT, sendbuf, lens);
		}
	}

}
