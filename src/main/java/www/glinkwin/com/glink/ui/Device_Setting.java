/*
 * Hosts a two-page device settings screen in which a ViewPager shows Device_basic_setting at index
 * 0 and Device_alarm_setting at index 1. A two-button RadioGroup mirrors the current page. The
 * device_position extra from the launching intent reaches both fragments through one shared
 * Bundle. Swiping a page updates the buttons, their colours and seting_select, and tapping a
 * button moves the pager.
 */
package www.glinkwin.com.glink.ui;

import ObveRa.ObveRa_2;

import android.content.Intent;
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

import java.util.ArrayList;

import www.doorway.com.omker.R;
import www.glinkwin.com.glink.Utils.WindowStyleUtils;
import www.glinkwin.com.glink.ui_adapter.MyFragmentPageAdapter;

public class Device_Setting extends FragmentActivity {
    public interface onSaveDeviceInfo{
        void saveDeviceInfo();
    }
    /**
     * Index of the page on screen, updated in onPageSelected; 0 is the basic page.
     */
    private int seting_select = 0;
    private ArrayList<Fragment> mFragList;
    private Fragment mAlarmFrag, mBasicFrag, mSafetyFrag;
    private ViewPager pager;
    private TextView tv_back;
    private TextView tv_save;
    private RadioGroup rg;
    private RadioButton radio_alarm,radio_basic,radio_safety;
    private MyFragmentPageAdapter pageAdapter;
    private int device_position;
    private onSaveDeviceInfo listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_setting);
        /*透明化状态栏*/
        WindowStyleUtils.setWindowStyle(Device_Setting.this, true, ObveRa_2.titleColor);
        /*设置标题栏状态栏背景颜色*/
        findViewById(R.id.layoutTitle).setBackgroundColor(Color.parseColor(ObveRa_2.titleColor));
        /*接收跳转传值*/
        Intent intent = getIntent();
        // Falls back to index 0 when the extra is absent.
        device_position= intent.getIntExtra("device_position",0);
        initView();
    }

    /*初始化*/
    private void initView(){
        FragmentManager fm = getSupportFragmentManager();
        rg = findViewById(R.id.radio_group);
        radio_basic = findViewById(R.id.radio_basic);
        radio_safety = findViewById(R.id.radio_safety);
        tv_back = findViewById(R.id.tv_back);
        tv_save = findViewById(R.id.tv_save);
        /*关闭界面*/
        tv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        /*保存按钮：在基本设置页时关闭界面*/
        tv_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Save closes the screen only on the basic page; on the other page the tap does
                // nothing.
                if(seting_select == 0){
                    finish();
                }
            }
        });
        // The fragment list must exist before the adapter is built from it.
        setData();
        pageAdapter = new MyFragmentPageAdapter(fm, mFragList);
        pager = findViewById(R.id.vPager);
        pager.setAdapter(pageAdapter);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }
            @Override
            public void onPageSelected(int i) {
                // Page 0 pairs with radio_basic and page 1 with radio_safety; the selected label
                // turns blue (0xFF399DFA) and the other white.
                if(i == 0){
                    radio_basic.setChecked(true);
                    rg.setBackgroundResource(R.drawable.device_basic_setting);
                    seting_select = i;
                    radio_basic.setTextColor(0xFF399DFA);
                    radio_safety.setTextColor(0xFFFFFFFF);
                }else if(i == 1){
                    radio_safety.setChecked(true);
                    rg.setBackgroundResource(R.drawable.device_safety_setting);
                    seting_select = i;
                    radio_safety.setTextColor(0xFF399DFA);
                    radio_basic.setTextColor(0xFFFFFFFF);
                }
            }
            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any button other than radio_basic maps to page 1, the alarm fragment.
                pager.setCurrentItem(checkedId == radio_basic.getId() ? 0 : 1, true);
            }
        });
    }

    /*fragment数据*/
    private void setData(){
        // The null checks let repeated calls add each fragment only once, basic first so that it
        // lands at index 0.
        if (mFragList == null){
            mFragList = new ArrayList<>();
        }
        if (mBasicFrag== null){
            mBasicFrag = new Device_basic_setting();
            /*传值*/
            Bundle bundle=new Bundle();
            bundle.putInt("device_position",device_position);
            mBasicFrag.setArguments(bundle);
            mFragList.add(mBasicFrag);
        }
        if (mAlarmFrag == null){
            mAlarmFrag = new Device_alarm_setting();
            // The alarm page reuses the basic page's very Bundle, so both read the same
            // device_position.
            mAlarmFrag.setArguments(mBasicFrag.getArguments());
            mFragList.add(mAlarmFrag);
        }
    }

    public void setOnsaveDeviceInfoListener(onSaveDeviceInfo l){
        listener=l;
    }
}
