/*
 * Wires the settings screen's rows to their actions. Back only closes it; the friends,
 * gesture-password and gesture-login rows each start their own screen through open; logout records
 * a code in ActivityResultCode and then closes. No result is set with setResult, so whoever opened
 * this screen has to read that static code to notice the logout.
 */
package www.glinkwin.com.glink.ui;

import ObveRa.ObveRa_2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import www.doorway.com.omker.R;
import www.glinkwin.com.glink.Login.LockPatternLogin;
import www.glinkwin.com.glink.Login.SetLockPattern;
import www.glinkwin.com.glink.common.ActivityResultCode;
import www.glinkwin.com.glink.usrmgr.FriendsMgr;

/**
 * 设置：好友管理、设置手势密码、手势密码登录、退出登录。退出登录把 ActivityResultCode.logout
 * 设为 88 后关闭，由打开它的主界面回到登录界面。
 */
public class Setting extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		// Color.parseColor throws IllegalArgumentException if the brand's titleColor string is not
		// a valid colour.
		findViewById(R.id.title).setBackgroundColor(Color.parseColor(ObveRa_2.titleColor));

		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		open(R.id.setting_friends, FriendsMgr.class);
		open(R.id.setting_lockpattern, SetLockPattern.class);
		open(R.id.setting_lockpattern_login, LockPatternLogin.class);
		findViewById(R.id.setting_logout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The code is stored before finish(), so it is already in place when the opening
				// screen comes back to the front.
				ActivityResultCode.setLogout(88);
				finish();
			}
		});
	}

	/**
	 * Binds a row to an explicit Intent for the given activity class; screen is final so the
	 * anonymous listener can capture it.
	 */
	private void open(int id, final Class<?> screen) {
		findViewById(id).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Setting.this, screen));
			}
		});
	}
}
