/*
 * Main device-list screen. On creation it prepares file paths and the device database, picks a
 * branded layout from ObveRa_2.type, fills a ViewPager with one camera-list fragment, and starts
 * the push service when ObveRa_2.PUSH_ENABLE is 1. The add and settings icons open other screens
 * for a result. onActivityResult compares the SSUDPClientGroup size with the count saved at
 * creation to decide whether to drop every client and relaunch itself, while a logout result
 * clears the account and goes to password login. The back key uses the Exit flag and the handler
 * for a press-twice exit.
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

import java.util.ArrayList;
import java.util.List;

import www.doorway.com.omker.R;
import www.glinkwin.com.glink.BindDevice.Device_add;
import www.glinkwin.com.glink.Login.PasswdLogin;
import www.glinkwin.com.glink.Utils.WindowStyleUtils;
import www.glinkwin.com.glink.common.ActivityResultCode;
import www.glinkwin.com.glink.database.DataBase;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ui_adapter.MyFragmentPageAdapter;
import www.glinkwin.com.glink.usrmgr.GlobalValue;
import www.glinkwin.com.glink.usrmgr.UsrMgr;
import www.push.MyService;

/**
 * 摄像机列表界面
 */

public class SmartDoorMainActivity extends FragmentActivity {
	private RadioGroup rg;
	private RadioButton radio_camera;
	private RadioButton radio_play;

	private ViewPager pager;

	private MyFragmentPageAdapter pageAdapter;

	private ArrayList<Fragment> mFragList;

	/**
	 * Set only in the non-CALIMET branch of setData; for CALIMET the fragment lives only in
	 * mFragList.
	 */
	private CameraGridViewList CamFrag;
	private Context context = this; // 上下文

	private ImageView img_setting;
	private ImageView device_add;

	private boolean Exit = false; // 离开程序标志

	/**
	 * Size of SSUDPClientGroup when onCreate ran; onActivityResult treats any difference from the
	 * current size as a changed device list.
	 */
	private int clientcnt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FilePathManager.getInstance();
		FilePathManager.initGlobalPath("SmartDoorBH");
		DataBase.getInstance().deviceInit(this);
		// The stored login password is emptied on every start; the logout path in onActivityResult
		// writes "reset" instead.
		GlobalValue.Write(this, "LoginPwd", "");
		SharedPreferences sp = getSharedPreferences("SmartDoorBH", 0);
		Boolean user_first = sp.getBoolean("FIRST", true);
		
		WindowStyleUtils.setWindowStyle(this, true, ObveRa_2.titleColor);
		
		// Exactly one layout is chosen from ObveRa_2.type; each must contain image_setting,
		// device_add and vPager for initView.
		if (ObveRa_2.type==ObveRa_2.YINGLONG){
			setContentView(R.layout.activity_yinglong_main);
		}
		else if (ObveRa_2.type==ObveRa_2.OMKER){
			setContentView(R.layout.activity_omker_main);
			ImageView title_logo = (ImageView) findViewById(R.id.id_title_logo);
			// Not every branded layout has id_title_logo, so a missing view simply skips the logo
			// swap.
			if(title_logo != null){
				String lang = getResources().getConfiguration().locale.getCountry();	
 				// Only the exact country code "CN" swaps in the Chinese logo; every other locale
 				// keeps the layout's default image.
 				if(lang.equals("CN")){
 					title_logo.setImageDrawable(getResources().getDrawable(R.drawable.omker_logo_ch));
 				}
			}
		}
		else if (ObveRa_2.type==ObveRa_2.SMARTDOOR){
			setContentView(R.layout.activity_smartdoor_main);
			
		}else if(ObveRa_2.type == ObveRa_2.JETWAY){
			setContentView(R.layout.activity_jetway_main);
		} else if (ObveRa_2.type == ObveRa_2.VSAFE) {
			setContentView(R.layout.activity_vsafe_main);
		}else if (ObveRa_2.type == ObveRa_2.JUGUANG){
			setContentView(R.layout.activity_juguang_main);
		}else if (ObveRa_2.type == ObveRa_2.JINSHANG){
			setContentView(R.layout.activity_jinshang_main);
		}else if (ObveRa_2.type == ObveRa_2.FUCHANG){
			setContentView(R.layout.activity_fuchang_main);
		}else if (ObveRa_2.type == ObveRa_2.CALIMET){
			setContentView(R.layout.activity_calimet_main);
		}else if (ObveRa_2.type == ObveRa_2.AIDOOR){
			setContentView(R.layout.activity_aidoor_main);
		}
		
		// initView looks up views in the layout just set, so it must come after the setContentView
		// chain.
		initView();
		if(ObveRa_2.PUSH_ENABLE == 1){
			getBaseContext().startService(new Intent(getBaseContext(),MyService.class));
		}
		
		// Snapshot taken after the layout is built; it is not refreshed until the activity is
		// recreated.
		clientcnt = SSUDPClientGroup.size();
	}
    
    /**
     * Returns null unless exactly one service matches the implicit intent, for example when none
     * or two match; otherwise it returns a copy of the intent with that service's package and
     * class set as its component.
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

		// setData builds mFragList, which the page adapter below needs, so it has to run first.
		setData();
		FragmentManager fm = getSupportFragmentManager(); // 获取fragmentmanager

		img_setting = (ImageView) findViewById(R.id.image_setting);

		device_add = (ImageView) findViewById(R.id.device_add);
		device_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intentSearchCamera = new Intent(
						SmartDoorMainActivity.this.context, Device_add.class);
				// Request code 0; onActivityResult ignores the request code and relies on the
				// client count and ActivityResultCode flags instead.
				startActivityForResult(intentSearchCamera, 0);
			}
		});

		pageAdapter = new MyFragmentPageAdapter(fm, mFragList);

		pager = (ViewPager) findViewById(R.id.vPager);

		pager.setAdapter(pageAdapter);

		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				// Page 0 shows the camera background; any other index shows the play background.
				if (position == 0) {
					rg.setBackgroundResource(R.drawable.radiobtn_camera);
				} else
					rg.setBackgroundResource(R.drawable.radiobtn_play);

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		img_setting.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent it = new Intent(SmartDoorMainActivity.this
						.getApplication(), Setting.class);

				// Request code 88 matches the value onActivityResult checks in
				// ActivityResultCode.logout, but that check reads the static field, not this code.
				startActivityForResult(it, 88);
			}
		});
	}

	@Override
	protected void onResume() {

		super.onResume();
	}

	/**
	 * 填充Fragment
	 */
	private void setData() {
		mFragList = new ArrayList<Fragment>();
		// The CALIMET branch declares a local CamFrag, so the field of the same name is left unset
		// here.
		if (ObveRa_2.type == ObveRa_2.CALIMET) {
			CameraGridViewListCalimet CamFrag = new CameraGridViewListCalimet();
			mFragList.add(CamFrag);
		} else {
			CamFrag = new CameraGridViewList();
			mFragList.add(CamFrag);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		int cnt = SSUDPClientGroup.size();
		// A count change means a device was added or removed while the child screen was open.
		if (clientcnt != cnt) {
			
			// Walks from the last index down so deleting a client does not shift the indexes still
			// to be visited; with 3 clients it visits 2, 1, 0.
			for(int i=SSUDPClientGroup.size()-1;i>=0;i--){	
				SSUDPClientGroup.objectOfIndex(i).registerMsgHandle(handler);
			SSUDPClientGroup.deleteClient(SSUDPClientGroup.objectOfIndex(i));
		}		
		
	
		}

		// Logout takes priority: the account is cleared and this screen is replaced by the login
		// screen, so the restart branch below is skipped.
		if (ActivityResultCode.logout == 88) {
			UsrMgr mgr = UsrMgr.getInstance(this);
			mgr.clearAccount();

			GlobalValue.Write(this, "LoginPwd", "reset");
			
			Intent intent = new Intent(this, PasswdLogin.class);
			startActivity(intent);
			finish();
		} else if (clientcnt != cnt
				|| ActivityResultCode.restart_camera_list > 0) {
			
			// The flag is reset before relaunching so the new instance does not restart again on
			// its next result.
			ActivityResultCode.restart_camera_list = 0;
			
			// Finishing and starting the same intent rebuilds the device list from the current
			// client group.
			Intent i = getIntent();
			finish();
			startActivity(i);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			if (Exit) {
				// Second press within the window: live video on every client is stopped before the
				// process exits or the task is hidden.
				for(int i=0;i<SSUDPClientGroup.clientArrayList.size();i++){
					SSUDPClientGroup.clientArrayList.get(i).realVideoStop();					
				}
				if(ObveRa_2.PUSH_ENABLE == 0){
					finish();
					// Without push the whole process is ended; with push it stays alive in the
					// background so the service keeps running.
					System.exit(0);
				}else{
					moveTaskToBack(true);
				}
			} else {
				Exit = true;
				if(ObveRa_2.PUSH_ENABLE == 0){
					Toast.makeText(getApplicationContext(), "再按一次退出程序",
							Toast.LENGTH_SHORT).show();
					// The handler clears Exit after 2000 ms, so a second back press must come
					// within two seconds to quit.
					handler.sendEmptyMessageDelayed(0, 2000);
				}else{
					// With push enabled the first press already stops video and hides the task;
					// Exit stays true, so the next back press takes the branch above.
					for(int i=0;i<SSUDPClientGroup.clientArrayList.size();i++){
						SSUDPClientGroup.clientArrayList.get(i).realVideoStop();					
					}
					moveTaskToBack(true);
				}
			}

			// The back key never reaches super.onKeyDown, so the default back handling is not
			// triggered here.
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Any message clears Exit; the only one sent in this code is the delayed message from
	 * onKeyDown.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Exit = false;
		}

	};
}
