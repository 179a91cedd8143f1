/*
 * Connects over BLE to the door controller picked from SSUDPClientGroup by the "device_position"
 * extra, fetches a key, then polls and shows AC power, battery and door status and sends door
 * commands from four buttons. All control passes through one Handler: SYWBle posts link events
 * into messageProcess, a background thread posts a tick every 100 ms, and delayed posts drive
 * retries. The flags connectOk, getPwdOk and connect_ok_ret plus the connect_timeout countdown
 * hold the link state shared by these paths. onResume starts the first connect and the ticker;
 * onStop clears run and drops the link.
 */
package www.glinkwin.com.glink.BleDoor;

import ObveRa.ObveRa_2;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.readystatesoftware.systembartint.SystemBarTintManager;

import www.doorway.com.omker.R;
import www.glinkwin.com.glink.SYWBle.SYWBle;
import www.glinkwin.com.glink.Utils.WindowStyleUtils;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;

public class BleDoor extends Activity implements View.OnClickListener {
	
	final String TAG="BleDoor";

	private SSUDPClient mClient;
	private TextView labelDoorSts;
	private TextView labelACPowerSts;
	private TextView labelBTPowerSts;
	private TextView tv_back;
	
	private ImageView image_video, image_mute,image_mic,image_ring;
	private SYWBle ble;
	private Handler mHandler;
	
	/**
	 * Set only by BLE_MSG_GETPWDOK and cleared on every link loss; the door buttons and the status
	 * poll act only while it is true.
	 */
	private boolean getPwdOk;
	private boolean connectOk;
	/**
	 * Volatile because the ticker thread reads it while the UI thread clears it.
	 */
	private volatile boolean run;
	/**
	 * The ticker loop also checks ticker == this, so a thread replaced by a newer one stops after
	 * its current sleep.
	 */
	private volatile Thread ticker;
	/**
	 * Key requests still allowed in the current attempt, counted down by the retry runnable in
	 * messageProcess.
	 */
	private int sendcnt;
	private int pwderror;
	private int linkTicks = 0;
	//ble status
	private byte ac_power_sts,bt_power_sts,door_op_sts,door_pos_sts;
	private boolean readyLink;

	private boolean isMic = false;
	private boolean isMute = false;
	private boolean isRing = false;


	/**
	 * Handler codes of this activity, handled in messageProcess next to the codes SYWBle posts.
	 */
	private final int MSG_CONNECT_TIMEOUT = 99999;
	private final int MSG_CONNECT = 99998;

	private final int MSG_TICKS_100 = 99997;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout depends on the build type; the others share activity_ble_door.
		if(ObveRa_2.type == ObveRa_2.SMARTDOOR){
			setContentView(R.layout.activity_ble_door);
		}else if(ObveRa_2.type == ObveRa_2.YINGLONG){
			setContentView(R.layout.activity_ble_door_yinglong);
		}else if(ObveRa_2.type == ObveRa_2.OMKER){
			setContentView(R.layout.activity_ble_door_omker);
		}else if(ObveRa_2.type == ObveRa_2.VSAFE){
			setContentView(R.layout.activity_ble_door_vsafe);
		}else if(ObveRa_2.type == ObveRa_2.JUGUANG){
			setContentView(R.layout.activity_ble_door_juguang);
		}else if(ObveRa_2.type == ObveRa_2.JINSHANG){
			setContentView(R.layout.activity_ble_door_jinshang);
		}
		else if(ObveRa_2.type == ObveRa_2.FUCHANG){
			setContentView(R.layout.activity_ble_door_fuchang);
		}
		else if(ObveRa_2.type == ObveRa_2.AIDOOR){
			setContentView(R.layout.activity_ble_door);
		}
		else {
			setContentView(R.layout.activity_ble_door);
		}
		WindowStyleUtils.setWindowStyle(this, true, "#aa5a5c59");
		initView();

		// Detaches any earlier handler and stops scanning before this activity's state and Handler
		// exist; the handler is attached once mHandler is built below.
		ble = SYWBle.getInstance(this);
		ble.setHandler(null);
		ble.scanEnable(false);

		
		getPwdOk = false;
		connectOk=false;
		run = false;
		// Falls back to index 0 when the extra is missing; the list must hold an entry at that
		// index.
		int pos = getIntent().getIntExtra("device_position", 0);
		mClient = SSUDPClientGroup.clientArrayList.get(pos);
		sendcnt=0;
		// Created on the UI thread, so messageProcess and every posted runnable run there and can
		// touch the views.
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				messageProcess(msg);
			}
		};
		
		ble = SYWBle.getInstance(this);
		ble.setHandler(mHandler);
		
		
		SmartDoorCtrl.initPwd(mClient.clientCfg.strpwd.getBytes());
	}

	@Override
	public void onStop(){
		run = false;
		ble.setHandler(null);
		ble.mBluetoothAdapter.cancelDiscovery();
		ble.disconnect();
		super.onStop();
	}
	@Override
	public void onPause(){
		super.onPause();
	}
	/**
	 * Counts ticks between status polls: it climbs 0 to 6 over six ticks and the seventh resets it
	 * and polls, about every 700 ms.
	 */
	int get_status_ticks=0;

	@Override
	public void onResume(){
		super.onResume();
		getPwdOk = false;
		connectOk=false;
		
		labelACPowerSts.setText(getString(R.string.str_ble_linking));
		labelDoorSts.setText(" ");
		labelBTPowerSts.setText(" ");

		ble.setHandler(mHandler);
		ble.scanEnable(false);
		// Waits 200 ms after resume before the first MSG_CONNECT; MSG_CONNECT then sets
		// connect_timeout to 0 or 1000 by its result.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				connect_timeout = 3000;
				mHandler.sendEmptyMessage(MSG_CONNECT);
			}
		}, 200);
		// Starts the tick thread only if none is running. onStop clears run, which ends the
		// thread, so a later resume starts a fresh one; an older thread still asleep then ends
		// too, as it is no longer the ticker.
		if(!run){
			run = true;
			ticker = new Thread(){
				public void run(){
					while(run && ticker == this){
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						mHandler.sendEmptyMessage(MSG_TICKS_100);
					}
				}
			};
			ticker.start();
		}
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			 // Clearing run stops the ticker, and the 40 ms sleep on the UI thread gives it time
			 // to see the flag before finish.
			 run = false;
			 try {Thread.sleep(40);} catch (InterruptedException e) {
					e.printStackTrace();
			}
			finish();
			break;
		case R.id.doorpanel_lock:
			// Each door button sends its own command byte only after the key is received, then
			// asks for status so the labels follow the change.
			if(getPwdOk){
				ble.doorwayCommand((byte)0x12);
				ble.doorwayCommandGetStatus();
			}
			break;
		case R.id.doorpanel_up:
			if(getPwdOk ){
				ble.doorwayCommand((byte)0x04);
				ble.doorwayCommandGetStatus();
			}
			break;
		case R.id.doorpanel_stop:
			if(getPwdOk ){
				ble.doorwayCommand((byte)0x10);
				ble.doorwayCommandGetStatus();
			}
			break;
		case R.id.doorpanel_dn:
			if(getPwdOk ){
				ble.doorwayCommand((byte)0x06);
				ble.doorwayCommandGetStatus();
			}
			break;
		
		default:
			break;
		}
	}

	private void initView() {
		SystemBarTintManager tintManager = new SystemBarTintManager(this);
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setTintColor(Color.parseColor("#399DFA"));

		findViewById(R.id.doorpanel_lock).setOnClickListener(this);
		findViewById(R.id.doorpanel_up).setOnClickListener(this);
		findViewById(R.id.doorpanel_dn).setOnClickListener(this);
		findViewById(R.id.doorpanel_stop).setOnClickListener(this);
		
		labelACPowerSts = (TextView) findViewById(R.id.textViewACPower);
		labelDoorSts = (TextView) findViewById(R.id.textViewDoorSts);
		labelBTPowerSts = (TextView) findViewById(R.id.textViewBattSts);
		tv_back = (TextView)findViewById(R.id.back);
		tv_back.setOnClickListener(this);
		labelACPowerSts.setText(getString(R.string.str_ble_linking));

	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	boolean connect_ok_ret=false;
	int connect_timeout=0;

	/**
	 * Runs on the UI thread for both SYWBle events and this activity's own connect and tick
	 * messages.
	 */
	void messageProcess(Message msg){
		Bundle bundle = msg.getData();
		switch (msg.what) {
		//正在发送帐号
		case SYWBle.BLE_MSG_FIND_CTRLPOINT:
			labelACPowerSts.setText(getString(R.string.str_ble_get_pwding));
			// If even the first key request fails, the link is dropped and MSG_CONNECT is sent
			// again after 200 ms.
			if(ble.doorwayGetkeyCommand() != 0){
				connectOk = false;
				ble.disconnect();
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mHandler.sendEmptyMessage(MSG_CONNECT);
					}
				}, 200);
			}else {
				// Asks for the key up to 10 times, 500 ms apart: each try posts the next one, so the
				// UI thread handles the key (107) in between. It stops early if the link drops or
				// getPwdOk is set. Only after all 10 tries are used up without the key does it
				// disconnect and set a 1500 ms reconnect countdown.
				sendcnt = 10;
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						while (sendcnt > 0 ) {
							sendcnt--;
							if(!connectOk){
								break;
							}
							if (getPwdOk) {
								return;
							} else if (!getPwdOk) {
								labelACPowerSts.setText(getString(R.string.str_ble_get_pwding));
								if(ble.doorwayGetkeyCommand() != 0){
									connect_timeout = 1500;
									connect_ok_ret=false;
									getPwdOk = false;
									connectOk = false;
									ble.disconnect();
									return;
								}
								mHandler.postDelayed(this, 500);
								return;
							}
						}
						// Reached when the loop breaks on a lost link or finds no tries left; it
						// disconnects only once the count is spent. Example: the tenth run takes
						// sendcnt from 1 to 0 and reposts, the next run skips the loop and
						// disconnects with a 1500 ms countdown, which is 15 ticks.
						if (sendcnt < 1 && !getPwdOk) {
							connect_timeout = 1500;
							connect_ok_ret=false;
							getPwdOk = false;
							connectOk = false;
							ble.disconnect();
						}

					}
				}, 200);
			}
			break;

		// connected
		case SYWBle.BLE_MSG_CONNECTED:
			// Setting connectOk lets the key retry loop and the status poll proceed.
			connectOk = true;
			labelACPowerSts.setText(getString(R.string.str_get_status));
			break;

		// disconnected
		case SYWBle.BLE_MSG_DISCONNECT:
			Log.e("TAG","BLE_MSG_DISCONNECT");
			connectOk = false;
			labelACPowerSts.setText(getString(R.string.str_linking));
			labelDoorSts.setText(" ");
			labelBTPowerSts.setText(" ");
			linkTicks =0;
			getPwdOk = false;
			connectOk = false;

			// Reconnects after one second only while run is still true, so no reconnect starts
			// after onStop or the back button.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if(run){
						mHandler.sendEmptyMessage(MSG_CONNECT);
					}
				}
			}, 1000);
			break;
			
		// received data
		case SYWBle.BLE_MSG_DATA_RECVED:
			byte[] data = bundle.getByteArray("bledata");
			break;
			//接收帐号
		case SYWBle.BLE_MSG_GETPWDOK:
			// Zeroing the countdown stops tick-driven reconnects, and the first status request
			// goes out 100 ms later.
			connect_timeout = 0;
			labelACPowerSts.setText(getString(R.string.str_ble_get_door_sts));
			getPwdOk = true;
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					ble.doorwayCommandGetStatus();
				}
			}, 100);
			break;

		//接收门锁信息
		case SYWBle.BLE_MSG_SMARTDOOR_DATA:
			// The buffer must hold at least 8 bytes; bytes 4 to 7 carry the four status values
			// shown by updataDoorLabel.
			byte[] buffer = bundle.getByteArray("DOOR_READ");
			ac_power_sts = buffer[4];
			bt_power_sts = buffer[5];
			door_op_sts = buffer[6];
			door_pos_sts = buffer[7];
			updataDoorLabel();
			break;

		// wrong password
		case SYWBle.BLE_MSG_PWDERR:
			connectOk = false;
			labelACPowerSts.setText(getString(R.string.str_connect_pwd_err));
			labelDoorSts.setText(" ");
			labelBTPowerSts.setText(" ");
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					ble.disconnect();
				}
			}, 5);
			break;

		case MSG_CONNECT:
			// Success clears the countdown; failure sets 1000 ms, so the tick retries MSG_CONNECT
			// after 10 ticks.
			if(ble.connect(mClient.clientCfg.strcid)){
				connect_ok_ret = true;
				connect_timeout = 0;
			}else {
				connect_ok_ret = false;
				connect_timeout=1000;
			}

			break;


		case MSG_TICKS_100:

			if(connectOk && getPwdOk){
				if(get_status_ticks < 6){
					get_status_ticks ++;
				}else{
					get_status_ticks = 0;
					// A failed status request is handled as a lost link: flags cleared,
					// disconnect, and a reconnect 1500 ms later.
					if(ble.doorwayCommandGetStatus() !=0){
						connectOk = false;
						getPwdOk = false;
						ble.disconnect();
						connect_timeout = 1500;
						connect_ok_ret=false;
					}else
						connect_timeout=0;
				}
			}
			// Counts down only while no connect is pending success. Example: 1500 falls by 100 per
			// tick, reaches 0 on the fifteenth tick, and MSG_CONNECT is sent, which sets the
			// countdown again.
			if(!connect_ok_ret && connect_timeout > 0){
				connect_timeout -= 100;
				if(connect_timeout < 1){
					Log.e("MSG_CONNECT","re MSG_CONNECT");
					mHandler.sendEmptyMessage(MSG_CONNECT);
				}
			}

			break;

		default:
			break;
		}
	}
	

	
	/**
	 * Maps each status byte to its label; values with no case leave that label as it was, and -1
	 * blanks it.
	 */
	void updataDoorLabel(){

		switch(ac_power_sts){
		case 0x11:
			labelACPowerSts.setText(getString(R.string.str_ble_acpower_ok));
			break;
		case 0x4D:
			labelACPowerSts.setText(getString(R.string.str_ble_acpower_ko));
			break;
		case -1:
			labelACPowerSts.setText(" ");
			break;
		default:
			break;
		}
		switch(bt_power_sts){
		case 0x11:
			labelBTPowerSts.setText(getString(R.string.str_ble_battery_ok));
			break;
		case 0x7d:
			labelBTPowerSts.setText(getString(R.string.str_ble_battery_ko));
			break;
		case -1:
			labelBTPowerSts.setText(" ");
			break;
		default:
			break;
		}
		switch(door_op_sts){
		case 0x22://开门中
			labelDoorSts.setText(getString(R.string.str_ble_door_opening));
			break;
		case 0x35://关门中
			labelDoorSts.setText(getString(R.string.str_ble_door_closeing));
			break;
		case 0x4b:
			labelDoorSts.setText(getString(R.string.str_ble_door_locked));
			break;
		case 0x66:
			// The door position byte is read only when the operation status is 0x66; 100, 0, 1 and
			// -2 have their own text and any other value shows idle.
			switch(door_pos_sts){
			case 100:
				labelDoorSts.setText(getString(R.string.str_ble_door_opened));
				break;
			case 0:
				labelDoorSts.setText(getString(R.string.str_ble_door_closed));
				break;
			case 1:
				labelDoorSts.setText(getString(R.string.str_ble_door_sts_opened));
				break;
			case -2:
				labelDoorSts.setText(getString(R.string.str_ble_door_sts_errr_limt));
				break;
			default:
				labelDoorSts.setText(getString(R.string.str_ble_door_sts_idle));
				break;
			}
			break;
		case -52:
			labelDoorSts.setText(getString(R.string.str_ble_door_safe));
			break;
		case -1:
			labelDoorSts.setText(" ");
			
			break;
		default:
			break;
			
		}
	}
}
