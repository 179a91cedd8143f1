/*
 * Hosts the main screen. On creation it opens the device database, unpacks the bundled sound
 * archive on first run, styles the window and shows a ViewPager whose single page is
 * ZTCameraGridViewList. Two top-bar icons open the DeviceWifiConfig and Setting screens. When
 * ObveRa_2.PUSH_ENABLE is 1 it also starts MyService. With PUSH_ENABLE at 0, Back must be pressed
 * twice within two seconds to stop all clients' live video and end the process. With any other
 * value, every Back press stops the video and sends the task to the background.
 */
package www.glinkwin.com.glink.ui;

import ObveRa.ObveRa_2;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import www.doorway.com.omker.R;
import www.glinkwin.com.glink.BindDevice.DeviceWifiConfig;
import www.glinkwin.com.glink.Utils.WindowStyleUtils;
import www.glinkwin.com.glink.database.DataBase;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ui_adapter.MyFragmentPageAdapter;
import www.glinkwin.com.glink.zip.Unzip;
import www.push.MyService;

public class ZTSmartDoorMainActivity extends FragmentActivity {

    private Context context = this;
    private ViewPager pager;
    private ArrayList<Fragment> mFragList;
    private ZTCameraGridViewList CamFrag;
    private ImageView img_setting;
    private ImageView device_add;
    private MyFragmentPageAdapter pageAdapter;
    /**
     * True for two seconds after a first Back press when PUSH_ENABLE is 0, and the handler below
     * clears it. With push on, the first press sets it and nothing here clears it.
     */
    private boolean Exit = false;
    private RadioButton radio_play;
    private RadioButton radio_camera;
    private RadioGroup rg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Paths are set up before the unzip below, which extracts into FilePathManager.soundPath.
        FilePathManager.getInstance();
        FilePathManager.initGlobalPath("SmartDoorBH");
        if (DataBase.getInstance().deviceInit(this)) {
        }
        //判断是否第一次运行,解压声音文件
        SharedPreferences setting = getSharedPreferences("SmartDoorBH", 0);
        // The FIRST flag is cleared only after the unzip succeeds, so a failed extraction is tried
        // again on the next launch.
        Boolean user_first = setting.getBoolean("FIRST", true);

        if (user_first) {
            try {
                Unzip.unZip(context, "SoundFile.zip", FilePathManager.soundPath, true);
                setting.edit().putBoolean("FIRST", false).commit();
            } catch (IOException e) {
            }
        }
        WindowStyleUtils.setWindowStyle(this, true, ObveRa_2.titleColor);
        setContentView(R.layout.zt_activity_main);
        initView();

        if (ObveRa_2.PUSH_ENABLE == 1) {
            Intent intent = new Intent(getBaseContext(), MyService.class);
            getBaseContext().startService(intent);
        }

    }

    /**
     * Resolves an implicit service intent through the PackageManager and returns null unless
     * exactly one service matches, so zero or several matches both give null. The returned copy
     * keeps the original's action and extras and adds the resolved component.
     */
    public static Intent getExplicitIntent(Context context, Intent implicitIntent) {
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolveInfo = pm.queryIntentServices(implicitIntent, 0);
        if (resolveInfo == null || resolveInfo.size() != 1) {
            return null;
        }
        ResolveInfo serviceInfo = resolveInfo.get(0);
        String packageName = serviceInfo.serviceInfo.packageName;
        String className = serviceInfo.serviceInfo.name;
        ComponentName component = new ComponentName(packageName, className);
        Intent explicitIntent = new Intent(implicitIntent);
        explicitIntent.setComponent(component);
        return explicitIntent;
    }

    private void initView() {
        // setData must run first because the page adapter below is built from mFragList, which
        // setData creates.
        setData();
        FragmentManager fm = getSupportFragmentManager();

        img_setting = (ImageView) findViewById(R.id.image_setting);
        device_add  = (ImageView) findViewById(R.id.device_add);

        device_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(context, DeviceWifiConfig.class));
            }
        });

        pageAdapter = new MyFragmentPageAdapter(fm, mFragList);
        pager = (ViewPager) findViewById(R.id.vPager);
        //为ViewPager指定适配器
        pager.setAdapter(pageAdapter);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                 if(i==0) {
                     rg.setBackgroundResource(R.drawable.radiobtn_camera);
                 }else {
                     rg.setBackgroundResource(R.drawable.radiobtn_play);
                 }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        img_setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getApplication(), Setting.class));
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void setData() {
        mFragList = new ArrayList<Fragment>();
        CamFrag = new ZTCameraGridViewList();
        mFragList.add(CamFrag);
    }

    /**
     * Runs on the main thread. The delayed message queued on the first Back press arrives here
     * after 2000 ms and clears Exit, which closes the double-press window.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Exit = false;
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back never reaches super.onKeyDown, so the default back handling does not run and the
        // branches below decide what happens instead.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (Exit == true) {
                for (int i = 0; i < SSUDPClientGroup.clientArrayList.size(); i++) {
                    SSUDPClient bleClient1 = SSUDPClientGroup.clientArrayList.get(i);
                    bleClient1.realVideoStop();
                }
                if (ObveRa_2.PUSH_ENABLE == 0) {
                    // System.exit follows finish and ends the whole process.
                    finish();
                    System.exit(0);
                } else {
                    moveTaskToBack(true);
                }
            } else {
                Exit = true;
                if (ObveRa_2.PUSH_ENABLE == 0) {
                    Toast.makeText(getApplicationContext(), "再按一次退出程序",
                            Toast.LENGTH_SHORT).show();
                    // This 2000 ms message is the timeout. If Back comes again before it arrives,
                    // Exit is still true and the app exits.
                    handler.sendEmptyMessageDelayed(0, 2000);
                } else {
                    // With push on, each Back press stops live video and moves the task to the
                    // background instead of finishing the activity.
                    for (int i = 0; i < SSUDPClientGroup.clientArrayList.size(); i++) {
                        SSUDPClient bleClient1 = SSUDPClientGroup.clientArrayList.get(i);
                        bleClient1.realVideoStop();
                    }
                    moveTaskToBack(true);
                }
            }

            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }

    }
}
