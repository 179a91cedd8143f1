/*
 * Binds the device chosen on the previous screen (Param.dev) to the user's account. onCreate joins
 * the device's access point and starts a worker thread that steps through bindStep. At step 0 it
 * waits for that AP to be up, then reads the device config through DeviceConfig. At step 2, which
 * the handler sets when the config has been read, it writes a CID, a random password and the Wi-Fi
 * credentials from Param into the device, then leaves the AP. At step 3 it logs in and binds on
 * the server until that succeeds. The handler updates the status button, advances the step and
 * shows the closing dialog.
 */
package www.glinkwin.com.glink.BindDevice;

import ObveRa.ObveRa_2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Random;

import www.doorway.com.omker.R;
import www.glinkwin.com.glink.Utils.WindowStyleUtils;
import www.glinkwin.com.glink.common.ActivityResultCode;
import www.glinkwin.com.glink.ui.DeviceConfig;
import www.glinkwin.com.glink.usrmgr.UsrMgr;
import www.glinkwin.com.glink.usrmgr.WifiMgr;

public class Device_bind_now extends Activity implements View.OnClickListener{
    private TextView tv_back,tv_save;
    private EditText edit_cid,edit_pwd,edit_name;
    private Spinner wifiList;
    private EditText edit_ssid,edit_wifipwd;
    String strcid,strpwd,devicename;
    private int isConfigPwd;
    private int ssidSelectIndex;
    private ArrayList<String> cidArray;
    private boolean configBle;
    private boolean reset;
    private boolean checkBleConfig;
    private ImageView img_fresh;
    private ListView mListView;
    AlertDialog mAlertDialog;
    private Context mctx;
    private boolean firstNoSelect;
    String strssid,strwifipwd;
    private boolean isBle;
    private boolean reConnect;
    /**
     * Written by the UI thread in onDestroy and read by the worker, hence volatile.
     */
    private volatile boolean run;
    private BindComm bindComm;
    Handler handler;
    private final int MSG_CONNECT = 1118801;
    private final int MSG_GET_CONFIG = 1118802;
    private final int MSG_BIND_NOW = 1118803;
    private final int MSG_BIND_OK = 1118804;
    private String TAG = "DeviceBleAdd";
    /**
     * 0 = waiting for the AP, 1 = waiting for the config, 2 = writing the config, 3 = binding on
     * the server. Both the worker and the handler write it.
     */
    private volatile int bindStep = 0;
    private DeviceConfig deviceConfig = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_now);
        WindowStyleUtils.setWindowStyle(this, false, ObveRa_2.titleColor);
        ((RelativeLayout) findViewById(R.id.layoutTitle)).setBackgroundColor(Color.parseColor(ObveRa_2.titleColor));
        tv_back = (TextView)findViewById(R.id.back);
        tv_back.setOnClickListener(this);
        mctx = this;
        // One dialog is reused for every message. OK opens Wi-Fi settings when reset is set, and
        // always finishes the screen.
        mAlertDialog = (new AlertDialog.Builder(this)).setTitle("").setMessage("")
                .setPositiveButton(getString(R.string.str_ok),
                        new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                configBle = false;
                                mAlertDialog.cancel();
                                if(reset)
                                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                                finish();
                            }
                        }).create();
        // Not cancelable, so only OK closes it, and closing it always ends the screen.
        mAlertDialog.setCancelable(false);

        handler = new Handler(){
            @Override
            public void handleMessage(Message msg){
                messageProcess(msg);
                super.handleMessage(msg);
            }
        };

        Log.e("ddd","dd" + Param.dev.conName);
        // If joining the AP fails, reset is set and the dialog names the AP. The worker still
        // starts and polls.
        boolean wifien = WifiMgr.apConnect(mctx,Param.dev.conName);
        reset = false;
        if(!wifien) {
            reset = true;
            dialogShowMessage("",getString(R.string.str_del_usr_ssid) + Param.dev.conName);
        }

        UsrMgr usrMgr = UsrMgr.getInstance(this);

        new Thread(){
            @Override
            public void run(){
                run = true;
                while (run) {
                    if(bindStep == 0) {
                        try {
                            // Polled every 400 ms; exceptions are swallowed, so the check repeats
                            // on the next pass. The step becomes 1 before getConfig, so a later
                            // pass cannot create a second DeviceConfig. Step 1 has no branch and
                            // idles until the handler moves it on.
                            if (WifiMgr.apIsUp(mctx, Param.dev.bssid)) {
                                handler.sendEmptyMessage(MSG_CONNECT);
                                bindStep = 1;
                                deviceConfig = new DeviceConfig(handler);
                                deviceConfig.getConfig();
                            }
                        }catch (Exception e){}
                    }
                    else if(bindStep == 2){
                        // The CID comes from the device's own config bytes; the password is a
                        // fresh 8-character random string that step 3 uses for the server bind.
                        Param.cid = new String(deviceConfig.cid);
                        Param.usrpwd = getRandomString(8);
                        deviceConfig.modifyConfig(Param.cid,Param.usrpwd,Param.ssid.getBytes(),Param.psk,Param.bssid);
                        deviceConfig.setConfig();
                        bindStep = 3;
                        handler.sendEmptyMessage(MSG_BIND_NOW);
                        // Waits up to 10 × 200 ms = 2 s. A DeviceConfig.MSG_GET_CONFIG arriving
                        // meanwhile sets loop_wait to 0 and cuts the wait short.
                        loop_wait = 10;
                        while(loop_wait > 0){
                            loop_wait--;
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                        }
                        // Leaves the device's AP before step 3 talks to the server.
                        WifiMgr.apDisconnect(mctx,Param.dev.conName);
                    }else if(bindStep == 3){
                        // Retries until the bind succeeds. A failed login waits 1 s plus the 400
                        // ms pass sleep; a failed bind after a good login waits only 400 ms. On
                        // success run is cleared, so the loop ends after this pass.
                        int retno = usrMgr.Login();
                        if(retno == 0) {
                            if (usrMgr.BindDevice(Param.cid, Param.usrpwd, Param.devName) == 0) {
                                handler.sendEmptyMessage(MSG_BIND_OK);
                                run = false;
                                usrMgr.getUserData();
                                ActivityResultCode.setRestartMainList(1);
                            }
                        }else {
                            // 登录失败，等待后重试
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
    /**
     * Requests a Wi-Fi network with internet capability on API 21+; the availability callback does
     * nothing.
     */
    private void bindWifiNetwork(Context ctx) {
        if (Build.VERSION.SDK_INT >= 21) {
            ConnectivityManager mcon = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkRequest.Builder nwBld = new NetworkRequest.Builder();
            nwBld.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            nwBld.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            NetworkRequest networkRequest = nwBld.build();
            mcon.requestNetwork(networkRequest, new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                }
            });
        }
    }
    /**
     * Each character is drawn independently with SecureRandom from a 73-character alphabet, so 8
     * characters give 73^8 possible strings.
     */
    public static String getRandomString(int length){
        String str  = "~@#$%^&*_+-ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        Random random  = new SecureRandom();
        StringBuffer sb  = new StringBuffer ();
        for (int i = 0; i < length; i++) {
            int number = random.nextInt(str.length());
            sb.append(str.charAt(number));
        }
        return sb.toString();
    }

    private void initView() {
        tv_back = (TextView)findViewById(R.id.back);
        tv_back.setOnClickListener(this);
    }
    /**
     * Relaunches the app through its launcher intent with FLAG_ACTIVITY_CLEAR_TOP.
     */
    private void restartApplication(){
        final Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName() );
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
    /**
     * Runs on the UI thread; only the DeviceConfig case changes the worker's state.
     */
    private void messageProcess(Message msg){
        msg.getData();
        switch (msg.what){
            case MSG_CONNECT:
                ((Button) findViewById(R.id.btnStatus)).setText(getString(R.string.str_config_network));
                break;
            case MSG_GET_CONFIG:
                break;
            case MSG_BIND_NOW:
                ((Button) findViewById(R.id.btnStatus)).setText(getString(R.string.str_bind_mydevice_now));
                break;
            case MSG_BIND_OK:
                ((Button) findViewById(R.id.btnStatus)).setText(getString(R.string.str_bind_mydevice_ok));
                dialogShowMessage(getString(R.string.str_bind_mydevice_ok),"");
                break;
            case DeviceConfig.MSG_GET_CONFIG: // 设备配置已读取
                // Moves bindStep forward only. At step 3, for example, a late config message
                // leaves the step at 3 but still zeroes loop_wait.
                if(bindStep < 2)
                    bindStep = 2;
                loop_wait = 0;
                break;
        }
    }

    private volatile int loop_wait;
    // Binding goes on while the screen is out of sight; it is let go only when the screen goes.
    @Override
    public void onDestroy(){
        try {
            // Removes the Wi-Fi configurations saved for the device's AP; failures are ignored.
            WifiMgr.deleteAllConfig(mctx,Param.dev.conName);
        }catch (Exception e){}
        try {
            run = false;
            // deviceConfig exists only if step 0 found the AP up.
            if (deviceConfig != null) deviceConfig.destroy();
        }catch (Exception e){}
        super.onDestroy();
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back:
                finish();
                break;
            default:
                break;
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }
    /**
     * Updates the shared dialog's text and shows it only if it is not already on screen;
     * exceptions are swallowed.
     */
    protected void dialogShowMessage(String title,String message){
        try{
            mAlertDialog.setTitle(title);
            mAlertDialog.setMessage(message);
            if(!mAlertDialog.isShowing())
                mAlertDialog.show();
        }catch (Exception e){}
    }
    private boolean isNetworkConnected(){
        return true;
    }
    /**
     * Blocks the calling thread until one ping finishes; exit code 0 means online, and I/O or
     * interrupt errors yield false.
     */
    public boolean isNetworkOnline() {
        Runtime runtime = Runtime.getRuntime();
        try {
            Process ipProcess = runtime.exec("ping -c 1 www.baidu.com");
            int exitValue = ipProcess.waitFor();
            return (exitValue == 0);
        } catch (IOException e)
        { e.printStackTrace(); }
        catch (InterruptedException e)
        { e.printStackTrace(); }
        return false;
    }

}
