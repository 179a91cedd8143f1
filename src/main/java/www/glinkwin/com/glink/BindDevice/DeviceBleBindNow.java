/*
 * Binds a device over Bluetooth in steps kept in bindStep. The handler retries connect(Param.cid)
 * until SYWBle reports the control point. A worker thread then resends the new password until the
 * device confirms it, and after that it logs in and binds the CID with that password until the
 * server accepts. SYWBle messages reach messageProcess on the UI thread and move bindStep forward.
 * A disconnect before step 2 sends it back to 0 and reconnects. onStop ends the worker thread,
 * detaches the handler and drops the link.
 */
package www.glinkwin.com.glink.BindDevice;

import ObveRa.ObveRa_2;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import www.doorway.com.omker.R;
import www.glinkwin.com.glink.SYWBle.SYWBle;
import www.glinkwin.com.glink.Utils.WindowStyleUtils;
import www.glinkwin.com.glink.common.ActivityResultCode;
import www.glinkwin.com.glink.usrmgr.UsrMgr;

/**
 * 经蓝牙绑定设备 (DeviceBleConfig 打开, 读 Param): 连上名为 Param.cid 的蓝牙设备, 写入新的设备密码,
 * 有 Wi-Fi 的设备连同 SSID、Wi-Fi 密码和 BSSID, 再把设备绑定到帐号, 然后关闭。
 */
public class DeviceBleBindNow extends Activity implements View.OnClickListener {
    /**
     * These must differ from the SYWBle BLE_MSG_ codes, because both arrive at the same handler.
     */
    private final int MSG_CONNECT = 1118811;
    private final int MSG_BIND_OK = 1118812;
    private SYWBle ble;
    private Handler handler;
    private Button btnStatus;
    private String strcid, strpwd;
    private boolean hasWifi;
    private volatile boolean run;
    // 0 连接中, 1 找到写入点后写密码, 2 设备已收下密码, 绑定到帐号
    private volatile int bindStep = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_now);
        WindowStyleUtils.setWindowStyle(this, false, ObveRa_2.titleColor);
        ((RelativeLayout) findViewById(R.id.layoutTitle)).setBackgroundColor(Color.parseColor(ObveRa_2.titleColor));
        findViewById(R.id.back).setOnClickListener(this);
        btnStatus = (Button) findViewById(R.id.btnStatus);
        btnStatus.setText(getString(R.string.str_ble_linking));

        // 蓝牙名是 16 位 CID 加 '*'; 新密码和 Device_bind_now 的一样, 每次绑定重新生成
        strcid = Param.cid.substring(0, 16);
        strpwd = Device_bind_now.getRandomString(8);
        // A CID starting with 'B' marks a device without Wi-Fi, which is sent only the password.
        hasWifi = Param.cid.charAt(0) != 'B';

        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                messageProcess(msg);
                super.handleMessage(msg);
            }
        };
        ble = SYWBle.getInstance(this);
        // The handler is set before the first MSG_CONNECT so that SYWBle's connect and
        // control-point messages reach messageProcess.
        ble.setHandler(handler);
        handler.sendEmptyMessage(MSG_CONNECT);

        final UsrMgr usrMgr = UsrMgr.getInstance(this);
        // 步骤 1 每 2 秒写一次密码, 直到设备应答; 步骤 2 登录并绑定, 直到成功
        new Thread() {
            @Override
            public void run() {
                run = true;
                int ticks = 0;
                while (run) {
                    // ticks advances only in step 1, because && short-circuits. With the 400 ms
                    // sleep, every fifth pass resends: the first write goes at once, then one
                    // every 2 s.
                    if (bindStep == 1 && ticks++ % 5 == 0) {
                        if (hasWifi) {
                            ble.doorwayCommandSetPwdSSIDPWD(strpwd.getBytes(), Param.ssid.getBytes(), Param.psk.getBytes(), Param.bssid);
                        } else {
                            ble.doorwayCommandSetPwd(strpwd.getBytes());
                        }
                    } else if (bindStep == 2) {
                        // A failed login or bind waits 1 s plus the 400 ms below, so retries come
                        // about every 1.4 s.
                        if (usrMgr.Login() == 0 && usrMgr.BindDevice(strcid, strpwd, Param.devName) == 0) {
                            // The loop is stopped before MSG_BIND_OK is posted, so the bind is not
                            // repeated while the screen is closing.
                            run = false;
                            usrMgr.getUserData();
                            ActivityResultCode.setRestartMainList(1);
                            handler.sendEmptyMessage(MSG_BIND_OK);
                        } else {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    try {
                        Thread.sleep(400);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    private void messageProcess(Message msg) {
        switch (msg.what) {
            case MSG_CONNECT:
                // 设备还不在扫描结果里时, 1 秒后再试
                if (bindStep == 0 && !ble.connect(Param.cid)) {
                    handler.sendEmptyMessageDelayed(MSG_CONNECT, 1000);
                }
                break;
            case SYWBle.BLE_MSG_FIND_CTRLPOINT:
                if (bindStep == 0) {
                    bindStep = 1;
                    btnStatus.setText(getString(R.string.str_config_network));
                }
                break;
            case SYWBle.BLE_MSG_SETPWDOK:
                if (bindStep == 1) {
                    bindStep = 2;
                    // The link is dropped once the password is accepted. bindStep is already 2, so
                    // the disconnect message that follows does not restart connecting.
                    ble.disconnect();
                    btnStatus.setText(getString(R.string.str_bind_mydevice_now));
                }
                break;
            case SYWBle.BLE_MSG_DISCONNECT:
                // Losing the link during connecting or writing starts over from step 0 after 1 s,
                // and a fresh connect is then needed.
                if (bindStep < 2) {
                    bindStep = 0;
                    btnStatus.setText(getString(R.string.str_ble_linking));
                    handler.sendEmptyMessageDelayed(MSG_CONNECT, 1000);
                }
                break;
            case MSG_BIND_OK:
                btnStatus.setText(getString(R.string.str_bind_mydevice_ok));
                setResult(RESULT_OK);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onStop() {
        run = false;
        ble.setHandler(null);
        // The worker thread stops on its next pass, so leaving the screen midway abandons the
        // bind.
        ble.disconnect();
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back) {
            finish();
        }
    }
}
