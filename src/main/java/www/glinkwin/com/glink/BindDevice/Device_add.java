/*
 * Lists devices that can be bound, found by Wi-Fi scan and BLE scan, and lets the user either pick
 * one to configure or type a CID, password and name to bind directly. onCreate asks for location
 * permissions, registers a scan-results receiver and starts a background thread that calls
 * wifiScan about once a second. wifiScan posts each accepted access point to the UI-thread handler
 * as message 136, and SYWBle posts its devices to the same handler. messageProcess adds entries to
 * MyAdapter. Tapping an entry stores it in Param and opens DeviceWifiConfig or DeviceBleConfig.
 * Any activity result then finishes this screen.
 */
package www.glinkwin.com.glink.BindDevice;

import ObveRa.ObveRa_2;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import www.doorway.com.omker.R;
import www.glinkwin.com.glink.SYWBle.SYWBle;
import www.glinkwin.com.glink.Utils.WindowStyleUtils;
import www.glinkwin.com.glink.database.DataBase;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.usrmgr.UsrMgr;
import www.glinkwin.com.glink.usrmgr.WifiMgr;

public class Device_add extends Activity implements View.OnClickListener{
    private TextView tv_back,tv_cancelpwd,tv_cancel,tv_save,tv_savepwd,tv_setpicpwd;
    private EditText edit_cid,edit_pwd,edit_name;
    String strcid,strpwd,devicename;
    private ImageView img_fresh,img_scan;
    private ListView mListView;
    private MyAdapter adapter;
    SYWBle ble;
    private PopupWindow mpop;
    private Context mctx;
    private WiFiScanReceiver scanReceiver;
    /**
     * Loop flag for the scan thread; onStop and both button actions clear it so the thread exits
     * after its current pass.
     */
    private boolean run;
    private ArrayAdapter<String> wifiadapter;
    private List<String> allItems, allItemsBSSID;

    Handler handler;
    /**
     * Set by the receiver on the main thread and polled by the scan thread; wifiScan clears it
     * right after requesting a scan, then waits for the receiver to set it.
     */
    private boolean isScanOK = false;
    /**
     * Any SCAN_RESULTS_AVAILABLE broadcast sets the flag; the intent's extras are not inspected,
     * so a failed scan also ends the wait.
     */
    protected class WiFiScanReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isScanOK = true;
        }
    }
    private static final int WIFI_SCAN_PERMISSION_CODE = 1;
    @Override//权限询问结果
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){}

    /**
     * Offers a shortcut to this app's details page in system settings; Cancel just dismisses.
     */
    private void AskForPermission(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Need Permission!");
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        });
        builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.parse("package:" + getPackageName());
                intent.setData(uri);
                startActivity(intent);
            }
        });
        builder.create().show();
    }

    public static final void openGPS(Context context){
        Intent GPSIntent = new Intent();
        Log.e("dd","+++++++++++");
        GPSIntent.setClassName("com.android.settings","com.android.settings.widget.SettingsAppWidgetProvider");
        GPSIntent.addCategory("android.intent.category.ALTERNATIVE");
        GPSIntent.setData(Uri.parse("custom:3"));
        try{
            PendingIntent.getBroadcast(context,0,GPSIntent,0).send();
        }catch(PendingIntent.CanceledException e1){
            e1.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_add);
        WindowStyleUtils.setWindowStyle(this, false, ObveRa_2.titleColor);
        // Runtime permissions exist only from API 23. The GPS prompt appears only when fine
        // location is not yet granted and the GPS provider is off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            LocationManager locManager=(LocationManager) getSystemService(LOCATION_SERVICE);
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE}, WIFI_SCAN_PERMISSION_CODE);
                if (!locManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                    dialog.setMessage("Please Open GPS");
                    dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            try {
                                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                // Request code 0; onActivityResult finishes this activity for any
                                // result, so coming back from location settings closes the screen.
                                startActivityForResult(intent, 0);
                            } catch (Exception e) {}
                        }
                    });
                    dialog.create().show();
                }
            }
        }

        initView();
        ((RelativeLayout) findViewById(R.id.layoutTitle)).setBackgroundColor(Color.parseColor(ObveRa_2.titleColor));
        // Created on the main thread, so messages from the scan thread and from SYWBle are handled
        // on the UI thread. It must exist before the scan thread starts, because wifiScan posts to
        // it.
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg){
                messageProcess(msg);
                super.handleMessage(msg);
            }
        };
        scanReceiver = new WiFiScanReceiver();
        mctx = this;
        try{
            // A registration failure is swallowed; each scan pass then simply waits out its full
            // 2-second timeout.
            mctx.registerReceiver(scanReceiver,new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        }catch (Exception ex){}

        // Each pass takes up to 2 s waiting for results plus a 1 s sleep, so the list refreshes
        // roughly every 1–3 s until run is cleared.
        new Thread(){
            @Override
            public void run(){
                run = true;
                WifiMgr.enableWifi(mctx);
                while (run){
                    wifiScan();
                    try {
                        Thread.sleep(1000);
                    }catch (InterruptedException e1) {e1.printStackTrace();}
                }
            }
        }.start();
        ble = SYWBle.getInstance(this);
        // BLE_MSG_RELOAD lists the devices SYWBle already holds, before the handler is attached.
        // Devices found later arrive one by one as BLE_MSG_FIND_DEVICE.
        handler.sendEmptyMessage(SYWBle.BLE_MSG_RELOAD);
        ble.setHandler(handler);
        ble.scanEnable(true);
    }

    /**
     * Runs on the UI thread. Apart from construction, every change to adapter.arr happens here, so
     * the list and its data stay in step.
     */
    private void messageProcess(Message msg){
        Bundle b = msg.getData();
        switch (msg.what){
            case SYWBle.BLE_MSG_RELOAD: // 列出已扫描到的BLE设备
                for(int t=0;t<ble.mLeDevices.size();t++) {
                    String blename = ble.mLeDevices.get(t).device.getName();
                    // Only names of exactly 17 characters whose last character is '*' are listed.
                    // BLE entries carry an empty BSSID, so addDevice tells them apart by name.
                    if ((blename.length() == 17) && (blename.charAt(16) == '*')) {
                        adapter.addDevice(blename,"",Device.BLE_DEV);
                    }
                }
                adapter.notifyDataSetChanged();
                break;
            case SYWBle.BLE_MSG_FIND_DEVICE: // 新扫描到的BLE设备
                // The name arrives as raw bytes in the message Bundle and is decoded with the
                // platform default charset.
                String blename = new String(b.getByteArray("BLE_NAME"));
                if ((blename.length() == 17) && (blename.charAt(16) == '*')) {
                    adapter.addDevice(blename,"",Device.BLE_DEV);
                    adapter.notifyDataSetChanged();
                }
                break;
            case 119:
                // Hides the "scanning" hint and redraws the list without changing its contents.
                findViewById(R.id.scanHint).setVisibility(View.INVISIBLE);
                adapter.notifyDataSetChanged();
                break;
            case 136: // 发现新的设备热点
                // The scan thread only reports the access point; it is added here, on the UI
                // thread that draws the list, and a BSSID already listed ends the case.
                Device ap = (Device) msg.obj;
                if(!adapter.addDevice(ap.conName,ap.bssid,ap.type))
                    break;
                findViewById(R.id.scanHint).setVisibility(View.INVISIBLE);
                adapter.notifyDataSetChanged();
                // The list is not empty here. With a single entry, entry 0 is opened directly
                // without waiting for a tap.
                if(adapter.arr.size() < 2) {
                    deviceWifiButtonAction(0);
                }
                break;
            default:
                break;
        }
    }
    @Override
    public void onStop(){
        try {
            mctx.unregisterReceiver(scanReceiver);
        }catch (Exception ex){}
        run = false;
        ble.scanEnable(false);
        ble.setHandler(null);
        ble.disconnect();
        super.onStop();
        Log.e("pause","exit");
    }
    /**
     * onStop stopped the receiver, the scan thread and the BLE updates, which onCreate sets up:
     * coming back (not from a config screen, which closes this one) builds the screen anew.
     */
    @Override
    protected void onRestart(){
        super.onRestart();
        if(!isFinishing())
            recreate();
    }
    @Override
    public void onResume(){
        super.onResume();
    }
    /**
     * Must run before any message is handled, because messageProcess uses adapter; onCreate calls
     * it before the handler and scan thread exist.
     */
    private void initView() {
        tv_back = (TextView)findViewById(R.id.back);
        tv_save = (TextView)findViewById(R.id.device_save);
        edit_cid = (EditText) findViewById(R.id.edit_cid);
        edit_pwd = (EditText) findViewById(R.id.edit_pwd);
        edit_name = (EditText) findViewById(R.id.edit_name);
        img_fresh = (ImageView)findViewById(R.id.image_fresh);

        tv_back.setOnClickListener(this);
        tv_save.setOnClickListener(this);
        mListView = (ListView)findViewById(R.id.scanListView);
        adapter = new MyAdapter(this);
        mListView.setAdapter(adapter);
    }

    /**
     * Runs on the scan thread. The wait is at most 20 × 100 ms = 2 s and ends early once the
     * receiver fires. Results are read even after a timeout, so cached results from an earlier
     * scan may be posted again; addDevice drops the repeats.
     */
    private void wifiScan(){
        WifiMgr.wifiScan(this);
        isScanOK = false;
        // 最多等待2秒扫描结果
        for (int i=0;(i < 20) && (!isScanOK);i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        List<ScanResult> scanList;
        WifiManager wifiManager = (WifiManager) mctx.getSystemService(Context.WIFI_SERVICE);
        scanList = wifiManager.getScanResults();
        // Each accepted AP goes to the UI thread as 136, which adds it once per BSSID. A failure
        // on one entry is swallowed so the rest are still checked.
        for(int t=0;t<scanList.size();t++){
            try {
                String apname = scanList.get(t).SSID;
                if(WifiMgr.wifiAPFilter(apname)) {
                    Message msg = Message.obtain();
                    msg.what = 136;
                    msg.obj = new Device(Device.AP_DEV,apname,scanList.get(t).BSSID);
                    handler.sendMessage(msg);
                }
            }catch (Exception e){}
        }
        // The AP the phone is currently joined to is also offered, so it shows up even when
        // missing from the scan list. Any exception here is ignored.
        try{
            WifiInfo winfo = WifiMgr.currentConnection(this);
            if(WifiMgr.wifiAPFilter(winfo.getSSID())) {
                Message msg = Message.obtain();
                msg.what = 136;
                msg.obj = new Device(Device.AP_DEV,winfo.getSSID(),winfo.getBSSID());
                handler.sendMessage(msg);
            }
        }catch (Exception e){}
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back:
                finish();
                break;
            case R.id.device_save:

                strpwd = edit_pwd.getText().toString();
                strcid = edit_cid.getText().toString();
                devicename = edit_name.getText().toString();
                strcid = strcid.toUpperCase();
                if(strcid.length() != 16){
                    Toast.makeText(this, getString(R.string.str_cid_lens_err), Toast.LENGTH_LONG).show();
                    break;
                }
                if(strpwd.length() < 5){
                    Toast.makeText(this, getString(R.string.str_userpwd_lens_err), Toast.LENGTH_LONG).show();
                    break;
                }
                if(devicename.length() < 1){
                    Toast.makeText(this, getString(R.string.str_devicename_null), Toast.LENGTH_LONG).show();
                    break;
                }
                strcid = strcid.substring(0,16);
                SaveDecice(devicename,strcid,strpwd);
                finish();
                break;

            default:
                break;
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        finish();
    }

    /**
     * A CID already in SSUDPClientGroup only produces a toast. Otherwise the user logs in and
     * binds on the server, and the device is written to the local database only when both calls
     * return 0.
     */
    private void SaveDecice(String devicename,String strcid,String strpwd){
        strcid = strcid.substring(0,16);
        if (SSUDPClientGroup.containsCID(strcid)) // CID已经绑定到用户下
            Toast.makeText(this, getString(R.string.str_cid_exist), Toast.LENGTH_LONG).show();
        UsrMgr usrMgr = UsrMgr.getInstance(this);
        if(!SSUDPClientGroup.containsCID(strcid) && usrMgr.Login() == 0) {
            if(usrMgr.BindDevice(strcid, strpwd, devicename) == 0) {
                DataBase.getInstance().addDevice(this, strcid, devicename, strpwd);
            }
        }
    }

    /**
     * Stops the scan loop first, then hands the chosen entry to the config screen through
     * Param.dev.
     */
    private void deviceWifiButtonAction(int pos){
        run = false;
        Param.dev = adapter.arr.get(pos);
        startActivityForResult(new Intent(this, DeviceWifiConfig.class),128);
    }

    /**
     * For BLE entries the listed name, not a BSSID, is handed over as Param.cid.
     */
    private void deviceBleButtonAction(int pos){
        run = false;
        Param.cid = adapter.arr.get(pos).conName;
        startActivityForResult(new Intent(this, DeviceBleConfig.class),128);
    }

    private void ShowLoginType(){
        LayoutInflater.from(getBaseContext());
    };

    /**
     * Backs the list with arr; the position in arr is also the list row.
     */
    private class MyAdapter extends BaseAdapter{
        private LayoutInflater inflater;
        private Context context;
        public ArrayList<Device> arr;

        public MyAdapter (Context context){
            this.context = context;
            inflater = LayoutInflater.from(context);
            arr = new ArrayList<>();
        }
        /**
         * Removes only the first entry whose name matches.
         */
        public void deleteDevice(String cid){
            for(int t=0;t<arr.size();t++){
                if(arr.get(t).conName.equals(cid)){
                    arr.remove(t);
                    break;
                }
            }
        }
        /**
         * Duplicates are detected by BSSID, BLE entries (no BSSID) by name. Returns true only when a
         * new entry was appended.
         */
        public boolean addDevice(String cid,String bssid,int type){
            Device dev;
            for(int t=0;t<arr.size();t++)
                if(arr.get(t).bssid.equals(bssid) && (type != Device.BLE_DEV || arr.get(t).conName.equals(cid)))
                    return false;
            dev = new Device(type,cid,bssid);
            arr.add(dev);
            return true;
        }
        @Override
        public int getCount() {
            return arr.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the Device.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) { //刷新每项View的显示内容
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.ble_add_list, null);
            }
            Button addbtn = (Button) convertView.findViewById(R.id.add_cid);
            addbtn.setText(arr.get(position).conName);
            addbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Param.dev is set for both kinds before branching; the BLE path additionally
                    // sets Param.cid.
                    Param.dev = adapter.arr.get(position);
                    if(Param.dev.type == Device.BLE_DEV) {
                        deviceBleButtonAction(position);
                    }else{
                        deviceWifiButtonAction(position);
                    }
                }
            });
            return convertView;
        }
    }
    /**
     * Inner class, so each instance belongs to a Device_add instance. type takes one of the
     * constants below; bssid is empty for BLE entries.
     */
    public class Device{
        public static final int BLE_DEV = 1;
        public static final int AP_DEV = 2;
        public static final int NET_DEV = 3;
        public String conName;
        public String deviceName;   //设备名
        public String bssid;
        public int type;
        public Device(int type,String conName, String bssid){
            this.type =type;
            this.conName = conName;
            this.bssid = bssid;
        }
    }
}
