/*
 * Collects a device name, SSID and Wi-Fi password, stores them together with the SSID's BSSID
 * bytes in the shared static Param fields, and opens Device_bind_now to do the binding. onCreate
 * calls initView to wire the views, then initWifiList. initWifiList fills the SSID spinner from
 * cached scan results and starts a background thread that polls the current connection every 500
 * ms. That thread passes the connected SSID to a Handler created on the UI thread, which writes it
 * into the SSID field. The thread stops once the field has text or when onStop clears the volatile
 * run flag.
 */
package www.glinkwin.com.glink.BindDevice;

import ObveRa.ObveRa_2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import www.doorway.com.omker.R;
import www.glinkwin.com.glink.Utils.WindowStyleUtils;
import www.glinkwin.com.glink.usrmgr.WifiMgr;

public class DeviceWifiConfig extends Activity implements View.OnClickListener {
    private EditText edit_name, edit_ssid, edit_wifipwd, edit_cid ,edit_pwd;
    private ImageView img_fresh;
    AlertDialog mAlertDialog;
    private TextView tv_back,tv_save;
    private Spinner wifiList;
    private ListView mListView;
    private int isConfigPwd;
    private WifiManager wifiManager;
    private ArrayAdapter<String> wifiadapter;
    /**
     * Parallel lists: position i of allItems is the SSID shown in the spinner, and position i of
     * allItemsBSSID is its lowercase BSSID text; getBSSID relies on this alignment.
     */
    private List<String> allItems,allItemsBSSID;
    String strpwd,strssid,strwifipwd,strcid,devicename;
    private ArrayList<String> cidArray;
    private int ssidSelectIndex;
    private boolean firstNoSelect;

    private String TAG = "DeviceBleAdd";
    Handler handler;

    /**
     * Volatile because onStop clears it on the UI thread while the polling thread reads it.
     */
    private volatile boolean run;
    private boolean configBle;
    private boolean isBle;
    private boolean reConnect;
    private boolean checkBleConfig;
    /**
     * Written by the polling thread just before it signals the Handler, which reads it on the UI
     * thread.
     */
    private String linkssid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_bind);
        WindowStyleUtils.setWindowStyle(this, false, ObveRa_2.titleColor);
        RelativeLayout rl = (RelativeLayout) findViewById(R.id.layoutTitle);
        rl.setBackgroundColor(Color.parseColor(ObveRa_2.titleColor));
        initView();
        // Must follow initView, because initWifiList uses wifiList, edit_ssid and firstNoSelect,
        // which are set there.
        initWifiList();

    }




    private void scanWifi() {
        // Reads the scan results the system already holds; the startScan request in initWifiList
        // completes asynchronously and does not refresh this list in time.
        List<ScanResult> scanList = wifiManager.getScanResults();
        allItems = new ArrayList<String>();
        allItemsBSSID = new ArrayList<String>();
        // A fixed first entry with a placeholder BSSID keeps both lists the same length and
        // index-aligned.
        allItems.add("Wi-Fi");
        allItemsBSSID.add("88:88:88:88:88:88");
        for (int i = 0; i < scanList.size(); i++) {
            allItems.add(scanList.get(i).SSID);
            allItemsBSSID.add(scanList.get(i).BSSID.toLowerCase());
        }
    }
    @SuppressLint("WifiManagerLeak")
    private void initWifiList() {

        wifiManager = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);

        wifiManager.startScan();
        scanWifi();
        wifiadapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, allItems);
        wifiadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        wifiList.setAdapter(wifiadapter);
        wifiadapter.notifyDataSetChanged();
        wifiList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner's initial selection callback is skipped; later picks copy the chosen
                // SSID, including the "Wi-Fi" entry, into the text field.
                if(firstNoSelect == true)
                    firstNoSelect = false;
                else
                    edit_ssid.setText(allItems.get(position).toString());

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        final Activity config = this;

        // Created on the UI thread during onCreate, so handleMessage runs there and may change
        // views; message 0 is the only one acted on.
        Handler handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                switch (msg.what) {
                    case 0:


                        // Filling the field also ends the polling loop, whose next check sees
                        // non-empty text.
                        edit_ssid.setText(linkssid);

                        break;
                    default:
                        break;
                }
            }
        };
        // Polls the connected network and fills in its SSID until the field has text
        run = true;
        new Thread() {

            public void run() {
                String ssid;
                while (run) {
                    try {

                        // Any text in the field, whether typed or filled by the handler, stops the
                        // loop, so the user's entry is not overwritten.
                        if(edit_ssid.getText().length() > 0) {
                            run = false;
                            return;
                        }

                            // Connection info is only read when a network is reported available.
                            if (WifiMgr.isNetworkAvailable(config)) {
                                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                                ssid = wifiInfo.getSSID().toString();
                                // getConnectionInfo reports "<unknown ssid>" when no SSID is
                                // available; that value and "0x" are skipped, and a quoted name
                                // such as "\"Home\"" has its quotes stripped to Home.
                                if (!ssid.equals("<unknown ssid>") && !ssid.equals("0x")) {
                                    if (ssid.charAt(0) == '\"')
                                        ssid = ssid.substring(1, ssid.length() - 1);
                                    linkssid = ssid;
                                    handler.sendEmptyMessage(0);
                                }
                            }

                    }catch (Exception e) {

                    }
                    // Exceptions in the poll above are ignored; the loop waits 500 ms and tries
                    // again while run is true.
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();

    }

    private void initView() {
        // The Wi-Fi area is always shown here, unlike the BLE form, which hides it for some cids.
        LinearLayout layout = (LinearLayout) findViewById(R.id.wifiset_area);
        layout.setVisibility(View.VISIBLE);

        tv_back = (TextView) findViewById(R.id.back);
        edit_name = (EditText) findViewById(R.id.edit_name);
        edit_ssid = (EditText) findViewById(R.id.edit_ssid);
        edit_wifipwd = (EditText) findViewById(R.id.edit_wifipwd);
        wifiList = (Spinner) findViewById(R.id.edit_ssidlist);

        tv_back.setOnClickListener(this);
        findViewById(R.id.btn_bind).setOnClickListener(this);

        edit_wifipwd.setInputType(0x00000010);
        edit_ssid.setInputType(0x00020000);

        // Reset before initWifiList gives the spinner its adapter, so the spinner's first
        // selection callback is skipped.
        firstNoSelect = true;

    }

    // Converts the scanned BSSID text ("aa:bb:cc:dd:ee:ff") of the given SSID into 6 bytes
    private byte[] getBSSID(String ssid) {
        byte[] mac = new byte[6];
        int i, j, k=0;

        // Uses the first entry whose SSID matches; if none matches, the array is returned as it
        // was created.
        for(i=0;i< allItems.size(); i++){
            if(allItems.get(i).equals(ssid)) {
                byte[] bssidtmp = allItemsBSSID.get(i).getBytes();
                for (j = 0; j <bssidtmp.length; j++) {
                    if(bssidtmp[j] == ':') {
                        continue;

                    } else {
                        // Digits lose '0' and lowercase letters lose 'W' (87), so 'a' (97) becomes
                        // 10; this relies on the lowercase BSSID text stored by scanWifi.
                        if(bssidtmp[j] <= '9') bssidtmp[j] -= '0';
                        if(bssidtmp[j] >  '9') bssidtmp[j] -= 'W';
                        mac[k] = bssidtmp[j];
                        j++;
                        // The next character is either a second digit or a ':' that ends a
                        // one-digit group, in which case that byte keeps a single nibble.
                        if(j>=bssidtmp.length) return mac;

                        if(bssidtmp[j] == ':') {
                            k++;
                            if(k==6) return mac;
                        } else {
                            if(bssidtmp[j] <= '9') bssidtmp[j] -= '0';
                            if(bssidtmp[j] >  '9') bssidtmp[j] -= 'W';
                            // Example: "3f" gives 3 first, then (3 << 4) | 15 = 0x3F stored in
                            // mac[k].
                            mac[k] <<= 4;
                            mac[k] |= (bssidtmp[j] & 0x0F);
                            k++;
                            if(k==6) return mac;
                        }
                    }
                }
                break;
            }
        }
        return mac;
    }

    @Override
    public void onStop() {
        // Stops the polling thread at its next loop check, about 500 ms later at most.
        run = false;
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.btn_bind:


                strssid = edit_ssid.getText().toString();
                strwifipwd = edit_wifipwd.getText().toString();
                devicename = edit_name.getText().toString();

                // Checks run in this order: SSID of at least 2 characters, password of at least 6,
                // then a non-empty name; the first failure shows a toast and returns.
                if(strssid.length() < 2) {
                    Toast.makeText(this, getString(R.string.str_netssid_input), Toast.LENGTH_LONG).show();
                    return;
                }
                if(strwifipwd.length() < 6) {
                    Toast.makeText(this, getString(R.string.str_netwifipwd_input), Toast.LENGTH_LONG).show();
                    return;
                }
                if(devicename.length() < 1) {
                    Toast.makeText(this, getString(R.string.str_devicename_null), Toast.LENGTH_LONG).show();
                    return;
                }

                Param.devName = devicename;
                Param.ssid = strssid;
                Param.psk = strwifipwd;
                // Uses the SSID as typed; if it matches no scanned entry, getBSSID returns its
                // array unfilled.
                Param.bssid = getBSSID(strssid);

                intent = new Intent(this, Device_bind_now.class);
                // The request code is never checked, because onActivityResult finishes on any
                // result.
                startActivityForResult(intent, 0x80);
                break;

        }
    }
    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Closing here takes the user past this form once the bind screen ends, whatever its
        // outcome.
        finish();
    }
}
