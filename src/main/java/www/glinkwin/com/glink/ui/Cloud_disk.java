/*
 * Shows one device's files in a two-page ViewPager: a remote file list on page 0 and a local file
 * list on page 1. Both pages share one SSUDPFtp for the client at the intent's "device_position".
 * A radio group above the pager switches pages, and the back text finishes the activity.
 */
package www.glinkwin.com.glink.ui;

import ObveRa.ObveRa_2;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.util.ArrayList;

import www.doorway.com.omker.R;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ssudp.SSUDPFtp;
import www.glinkwin.com.glink.ui_adapter.MyFragmentPageAdapter;

public class Cloud_disk extends FragmentActivity {

    private TextView tv_back;
    private ViewPager pager;
    private MyFragmentPageAdapter pageAdapter;
    private RadioGroup rg;
    private ArrayList<Fragment> mFragList;
    private Fragment mFileFrag,mDownLoadMgr;
    private String camera_name;
    private int device_position;
    private RadioButton radio_cloud,radio_local;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_disk);

        camera_name = getIntent().getStringExtra("camera_name");
        // Falls back to 0 when the extra is missing. camera_name stays null if the caller didn't
        // put it, and is passed to both pages as it is.
        device_position = getIntent().getIntExtra("device_position",0);
        initView();
    }

    private void initView() {
        //状态栏染色
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        // Color.parseColor throws IllegalArgumentException if ObveRa_2.titleColor is not a valid
        // color string.
        tintManager.setTintColor(Color.parseColor(ObveRa_2.titleColor));
        findViewById(R.id.layoutTitle).setBackgroundColor(Color.parseColor(ObveRa_2.titleColor));

        FragmentManager fm = getSupportFragmentManager();
        rg = (RadioGroup) findViewById(R.id.radio_group);
        tv_back = (TextView) findViewById(R.id.tv_back);
        radio_cloud = (RadioButton) findViewById(R.id.radio_cloud);
        radio_local = (RadioButton) findViewById(R.id.radio_local);

        tv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Must run before the adapter is built, because the adapter is handed mFragList.
        setData();

        pageAdapter = new MyFragmentPageAdapter(fm, mFragList);
        pager = (ViewPager) findViewById(R.id.vPager);
        pager.setAdapter(pageAdapter);

        // Swipes and radio taps keep each other in sync. A page change checks and restyles its
        // tab, and a checked change moves the pager.
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset,int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                if (position == 0) {
                    // setChecked fires onCheckedChanged, which asks the pager for the page it
                    // already shows.
                    radio_cloud.setChecked(true);
                    rg.setBackgroundResource(R.drawable.radiobtn_cloud_file);
                    radio_cloud.setTextColor(0xff399dfa);
                    radio_local.setTextColor(0xffffffff);
                } else {
                    radio_local.setChecked(true);
                    rg.setBackgroundResource(R.drawable.radiobtn_local_file);
                    radio_cloud.setTextColor(0xffffffff);
                    radio_local.setTextColor(0xff399dfa);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any id other than the cloud button maps to page 1.
                if (checkedId == radio_cloud.getId()) {
                    pager.setCurrentItem(0, true);
                } else {
                    pager.setCurrentItem(1, true);
                }
            }
        });
    }

    /**
     * The null checks stop a second call from adding duplicate pages. The order of the adds fixes
     * the page indexes: remote first, local second, which matches the radio mapping.
     */
    private void setData() {
        if(mFragList==null){
            mFragList = new ArrayList<>();
        }
        // One SSUDPFtp is shared by both pages, so they work on the same connection object.
        SSUDPFtp ssudpFtp = new SSUDPFtp(SSUDPClientGroup.objectOfIndex(device_position));

        if(mFileFrag==null){
            mFileFrag = new RemoteFileListMgr(SSUDPClientGroup.objectOfIndex(device_position),
                                                    ssudpFtp);
            Bundle bundle = new Bundle();
            bundle.putString("camera_name",camera_name);
            mFileFrag.setArguments(bundle);
            mFragList.add(mFileFrag);
        }

        if(mDownLoadMgr == null){
            mDownLoadMgr = new LocalFileListMgr(SSUDPClientGroup.objectOfIndex(device_position),
                    ssudpFtp);
            Bundle bundle = new Bundle();
            bundle.putString("camera_name",camera_name);
            mDownLoadMgr.setArguments(bundle);
            mFragList.add(mDownLoadMgr);
        }

    }
}
