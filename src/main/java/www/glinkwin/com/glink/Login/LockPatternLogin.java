/*
 * Unlocks the app with a drawn pattern and offers two ways out of it. The layout follows
 * ObveRa_2.type. A completed pattern is checked by LocusPassWordView.verifyPassword, and on a
 * match a UsrMgr client is built and the main screen opens. The lost-pattern link asks for
 * confirmation, wipes the device database and stored login data, and restarts at Load. The switch
 * link moves to PasswdLogin. Both links work through the "USERINFO" preferences, whose loginMode,
 * password and normal_password keys PasswdLogin and SetLockPattern also write.
 */
package www.glinkwin.com.glink.Login;

import ObveRa.ObveRa_2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.Toast;

import www.doorway.com.omker.R;
import www.glinkwin.com.glink.ui.FilePathManager;
import www.glinkwin.com.glink.ui.Load;
import www.glinkwin.com.glink.ui.SmartDoorMainActivity;
import www.glinkwin.com.glink.ui.ZTSmartDoorMainActivity;
import www.glinkwin.com.glink.usrmgr.UsrMgr;

public class LockPatternLogin extends Activity {

	private LocusPassWordView lpwv;
	private TextView tv_pwdlost;
	private TextView tv_change;

	private SharedPreferences userinfo;
	private int logined;

	// Toast提示
	private Toast toast;

	/**
	 * 显示Toast提示
	 */
	private void showToast(CharSequence text) {
		// Reuses one Toast, so repeated wrong patterns replace the shown text instead of queuing a
		// new toast per attempt.
		if (toast == null) {
			toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
		} else {
			toast.setText(text);
		}
		toast.show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is chosen by ObveRa_2.type. Every layout must hold mLocusPassWordView,
		// pwd_lost and login_type_change1, or the findViewById casts below return null.
		if(ObveRa_2.type == ObveRa_2.YINGLONG) {
			setContentView(R.layout.lockpatternlogin_yinglong);
		}
		else if(ObveRa_2.type == ObveRa_2.OMKER){
			setContentView(R.layout.lockpatternlogin_omker);
		}
		else if(ObveRa_2.type == ObveRa_2.VSAFE){
			setContentView(R.layout.lockpatternlogin_vsafe);
		}
		else if(ObveRa_2.type == ObveRa_2.JUGUANG){
			setContentView(R.layout.lockpatternlogin_juguang);
		}
		else if(ObveRa_2.type == ObveRa_2.JINSHANG){
			setContentView(R.layout.lockpatternlogin_jinshang);
		}
		else if(ObveRa_2.type == ObveRa_2.FUCHANG){
			setContentView(R.layout.lockpatternlogin_fuchang);
		}
		else if(ObveRa_2.type == ObveRa_2.ZHONGTIAN){
			// ZHONGTIAN shares the jinshang layout.
			setContentView(R.layout.lockpatternlogin_jinshang);
		}
		else {
			setContentView(R.layout.lockpatternlogin);
		}

		// Defaults to 1 when the starting intent carries no "Logined" extra.
		logined=this.getIntent().getIntExtra("Logined",1);

		lpwv = (LocusPassWordView) findViewById(R.id.mLocusPassWordView);
		tv_pwdlost = (TextView) findViewById(R.id.pwd_lost);
		
		tv_pwdlost.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(LockPatternLogin.this);
				builder.setTitle("警告！");
				builder.setMessage("这个操作将会清除用户所有数据，确认要执行吗？");
				builder.setPositiveButton("确认清除",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// Deletes the "SmartDoorBH" database, blanks the stored password and sets
						// loginMode to "login_no" before restarting at Load. commit writes
						// synchronously, so Load sees the new values, and finish keeps Back from
						// returning to the lock.
						FilePathManager.deleteDeviceDataBase("SmartDoorBH");
						SharedPreferences userinfo = getSharedPreferences("USERINFO", 0);
						SharedPreferences.Editor infoedit = userinfo.edit();
						infoedit.putString("password", "");
						infoedit.putString("loginMode", "login_no");
						infoedit.commit();
						Intent intent = new Intent(LockPatternLogin.this, Load.class);
						startActivity(intent);
						LockPatternLogin.this.finish();
					}

					private Context getContext() {
						return null;
					}
				});
				// Cancel has no action: the dialog just closes and nothing is deleted.
				builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
					}
				});
				builder.show();
			}
			
		});
		
		tv_change = (TextView) findViewById(R.id.login_type_change1);
		tv_change.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				SharedPreferences userinfo = getSharedPreferences("USERINFO", 0);

				// PasswdLogin writes normal_password only after a successful login, so before any
				// password login the stored value is "" and a tap here does nothing.
				String normal_psw = userinfo.getString("normal_password", "");
				if (!normal_psw.isEmpty()) { 
					SharedPreferences.Editor infoedit = userinfo.edit();
					infoedit.putString("loginMode", "login_normal");
					infoedit.commit();
					
					Intent intent = new Intent(LockPatternLogin.this,PasswdLogin.class);
					startActivity(intent);
					LockPatternLogin.this.finish();
				}
			}
		});

		// 输入完成监听
		lpwv.setOnCompleteListener(new LocusPassWordView.OnCompleteListener() {

			@Override
			public void onComplete(String mPassword) {
				// On a mismatch the toast appears and markError flags the drawn path, and the
				// screen stays open for another try.
				if (lpwv.verifyPassword(mPassword)) {	
					// The account calls of the main screens need the stored account's client.
					UsrMgr usrMgr = UsrMgr.getInstance(LockPatternLogin.this);
					usrMgr.newClient(usrMgr.usrAccount(), usrMgr.usrPasswd());
					//不管何种方式进入都应该到main界面
					if (ObveRa_2.type == ObveRa_2.ZHONGTIAN) {
						startActivity(new Intent(getApplication(), ZTSmartDoorMainActivity.class));
					}else {
						startActivity(new Intent(getApplication(), SmartDoorMainActivity.class));
					}

					LockPatternLogin.this.finish();
				} else {
					showToast(getString(R.string.str_input_pwd_err));
					lpwv.markError();
				}
			}
		});
		
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Runs on every return to the foreground, so the pattern view is visible each time the
		// screen comes back.
		lpwv.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

}
