/*
 * Collects a device name and, when the device needs it, Wi-Fi credentials, stores them in the
 * shared static Param fields, then opens DeviceBleBindNow to do the binding. onCreate styles the
 * title bar and calls initView. initView decides from the first character of Param.cid whether the
 * Wi-Fi area is shown, wires the views and fills the SSID spinner through initWifiList. The
 * spinner entries and the BSSID list are kept index-aligned so getBSSID can look up the MAC text
 * of the chosen SSID. When the bind screen returns, this activity finishes too.
 */
package www.glinkwin.com.glink.BindDevice;

import ObveRa.ObveRa_2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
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

public class DeviceBleConfig extends Activity implements View.OnClickListener {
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
     * allItemsBSSID is that network's lowercase BSSID text; getBSSID depends on this alignment.
     */
    private List<String> allItems,allItemsBSSID;
    String strpwd,strssid,strwifipwd,strcid,devicename;
    private ArrayList<String> cidArray;
    private int ssidSelectIndex;
    /**
     * Stays true until the spinner's first selection callback has been swallowed, so the initial
     * entry is not copied into the SSID field.
     */
    private boolean firstNoSelect;

    private String TAG = "DeviceBleAdd";
    Handler handler;

    private boolean run;
    private boolean configBle;
    private boolean isBle;
    private boolean reConnect;
    private boolean checkBleConfig;
    /**
     * Set in initView from Param.cid; when false, the Wi-Fi fields stay hidden and onClick skips
     * their checks.
     */
    private boolean hasWifi = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_bind);
        WindowStyleUtils.setWindowStyle(this, false, ObveRa_2.titleColor);
        RelativeLayout rl = (RelativeLayout) findViewById(R.id.layoutTitle);
        rl.setBackgroundColor(Color.parseColor(ObveRa_2.titleColor));
        initView();

    }

    private void initWifiList() {
        wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

        // Wi-Fi is switched on when it is off, so that a scan can be requested.
        if(!wifiManager.isWifiEnabled()){
            wifiManager.setWifiEnabled(true);
        }
        wifiManager.startScan();
        // getScanResults returns the results the system already holds; startScan only requests a
        // scan that finishes asynchronously, so this list may come from an earlier scan or be
        // empty.
        List<ScanResult> scanList = wifiManager.getScanResults();
        allItems = new ArrayList<String>();
        allItemsBSSID = new ArrayList<String>();
        // A fixed first entry with a matching placeholder BSSID keeps both lists the same length
        // and index-aligned with the scan results added after it.
        allItems.add("Wi-Fi");
        allItemsBSSID.add("88:88:88:88:88:88");
        for (int i = 0; i < scanList.size(); i++) {
            allItems.add(scanList.get(i).SSID);
            allItemsBSSID.add(scanList.get(i).BSSID.toLowerCase());
        }
        wifiadapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, allItems);
        wifiadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        wifiList.setAdapter(wifiadapter);
        wifiadapter.notifyDataSetChanged();
    }

    private void initView() {
        // Param.cid must be non-empty because charAt(0) is read; a 'B' prefix leaves the Wi-Fi
        // area hidden and hasWifi false.
        if(Param.cid.charAt(0) == 'B') {

            hasWifi = false;
        }
        else {
            hasWifi = true;
            LinearLayout layout = (LinearLayout) findViewById(R.id.wifiset_area);
            layout.setVisibility(View.VISIBLE);
        }

        tv_back = (TextView) findViewById(R.id.back);
        edit_name = (EditText) findViewById(R.id.edit_name);
        edit_ssid = (EditText) findViewById(R.id.edit_ssid);
        edit_wifipwd = (EditText) findViewById(R.id.edit_wifipwd);
        wifiList = (Spinner) findViewById(R.id.edit_ssidlist);

        tv_back.setOnClickListener(this);
        findViewById(R.id.btn_bind).setOnClickListener(this);

        edit_wifipwd.setInputType(0x00000010);
        edit_ssid.setInputType(0x00020000);

        firstNoSelect = true;
        wifiList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner reports its initial selection once an adapter is set, and that first
                // callback is skipped; later picks copy the chosen SSID, including the "Wi-Fi"
                // entry, into the text field.
                if(firstNoSelect == true)
                    firstNoSelect = false;
                else
                    edit_ssid.setText(allItems.get(position).toString());

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Must come after wifiList is looked up above, since initWifiList sets the spinner's
        // adapter.
        initWifiList();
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
                        // Each character becomes its hex value: digits by subtracting '0',
                        // lowercase letters by subtracting 'W' (87), so 'a' (97) becomes 10; this
                        // relies on the lowercase text stored by initWifiList.
                        if(bssidtmp[j] <= '9') bssidtmp[j] -= '0';
                        if(bssidtmp[j] >  '9') bssidtmp[j] -= 'W';
                        mac[k] = bssidtmp[j];
                        // The next character is either a second digit or a ':' that ends a
                        // one-digit group, in which case that byte keeps a single nibble.
                        j++;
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
                // Checks run in this order: name, then (with Wi-Fi) password and SSID; the first
                // failure shows a toast and returns without opening the bind screen.
                if(devicename.length() < 1) {
                    Toast.makeText(this, getString(R.string.str_devicename_null), Toast.LENGTH_LONG).show();
                    return;
                }

                if(hasWifi) {
                    if(strwifipwd.length() < 1) {
                        Toast.makeText(this, getString(R.string.str_userpwd_lens_err), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if(strssid.length() < 1) {
                        Toast.makeText(this, "SSID empty", Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        // Values reach the bind screen through static Param fields, not intent
                        // extras.
                        Param.ssid = edit_ssid.getText().toString();
                        Param.psk = strwifipwd;
                        Param.bssid = getBSSID(edit_ssid.getText().toString());
                    }
                } else {
                    // Without Wi-Fi, only the SSID is cleared; Param.psk and Param.bssid keep
                    // whatever they held before.
                    Param.ssid = "";
                }
                Param.devName = devicename;


                intent = new Intent(this, DeviceBleBindNow.class);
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
