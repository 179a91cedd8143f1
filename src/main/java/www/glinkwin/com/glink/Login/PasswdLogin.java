/*
 * Logs in with an account and password, then opens the main screen. onCreate fills the fields from
 * UsrMgr and links the lost-password and register texts to UsrRegister. login() checks the input,
 * builds a UsrMgr client and runs Login on a worker thread, which reaches the UI only through
 * handler messages: 1 locks the form, 2 unlocks it, 3 shows the toast held in errmsg, and 4 opens
 * the main screen. A second thread sends message 0 once a second to count isLogin down and refresh
 * which links are enabled. errmsg and isLogin are shared between those threads and the handler.
 */
package www.glinkwin.com.glink.Login;

import ObveRa.ObveRa_2;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import www.doorway.com.omker.R;
import www.glinkwin.com.glink.common.ActivityResultCode;
import www.glinkwin.com.glink.ui.SmartDoorMainActivity;
import www.glinkwin.com.glink.ui.ZTSmartDoorMainActivity;
import www.glinkwin.com.glink.usrmgr.GlobalValue;
import www.glinkwin.com.glink.usrmgr.UsrMgr;

public class PasswdLogin extends Activity {
	private EditText edit_password;
	private EditText edit_username;
	private Button btn_ok;
	private TextView tv_pwdlost;
	private TextView reg_text;

	private String input_pwd = "";
	private String input_account = "";
	/**
	 * String resource id for message 3 to show; 0 means no toast.
	 */
	private int errmsg = 0;
	/**
	 * Countdown in one-second ticks: message 1 sets it to 6, message 2 sets it to 0, and each
	 * message 0 lowers it by one. While it is above 0, both links stay gray.
	 */
	private int isLogin = 0;
	private boolean isWXLogin = false;
	private Context mctx;
	private UsrMgr m_usrmgr;

	@Override
	protected void onPause() {
		super.onPause();
	}

	private static final int REQUEST_EXTERNAL_STORAGE = 1;
	private static String[] PERMISSIONS_STORAGE = {
			"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE" };

	public static void verifyStoragePermissions(Activity activity) {
		// Check if we have write permission
		int writePermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (writePermission != PackageManager.PERMISSION_GRANTED) {
			// We don't have permission so prompt the user
			ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
		ActivityResultCode.setLogout(0);

		if (isWXLogin == true) {
			isWXLogin = false;
		}
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// AIDOOR has its own layout and every other type uses login_calimet; both must hold the
		// ids looked up below.
		if (ObveRa_2.type == ObveRa_2.AIDOOR) {
			setContentView(R.layout.login_aidoor);
		} else {
			setContentView(R.layout.login_calimet);
		}

		mctx = this;

		edit_password = (EditText) findViewById(R.id.passwordedit);
		edit_username = (EditText) findViewById(R.id.accountedit);
		btn_ok = (Button) findViewById(R.id.btn_login);
		tv_pwdlost = (TextView) findViewById(R.id.pwd_lost);
		reg_text = (TextView) findViewById(R.id.register);
		edit_password.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// An empty field switches to visible-password input, and login() switches it back
				// to hidden once text is present. So after the field is cleared, newly typed
				// characters stay visible until the login button is pressed.
				if (edit_password.getText().toString().length() < 1) {
					edit_password.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				}
			}
		});
		final Button button = (Button) findViewById(R.id.wx_btn_login);

		try {
			// A "LoginPwd" value of "reset" leaves the password blank instead of prefilling the
			// stored one. Any exception from the read or the compare is swallowed, leaving the
			// field as the layout set it.
			if (GlobalValue.Read(this, "LoginPwd").equals("reset"))
				edit_password.setText("");
			else
				edit_password.setText(UsrMgr.getInstance(this).usrPasswd());
		} catch (Exception e) {
		}
		edit_username.setText(UsrMgr.getInstance(this).usrAccount());
		if (edit_password.getText().toString().length() < 1) {
			edit_password.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		}

		tv_pwdlost.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PasswdLogin.this, UsrRegister.class);
				// Passes the account currently typed, possibly empty, as the "forgetpwd" extra.
				intent.putExtra("forgetpwd", edit_username.getText().toString());
				startActivity(intent);
			}
		});

		reg_text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PasswdLogin.this, UsrRegister.class);
				// Register mode is marked by the int extra "register" set to 1.
				intent.putExtra("register", 1);
				startActivity(intent);
			}
		});

		btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isWXLogin = false;
				login("");
			}
		});

		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == 0) {
					// Counts isLogin down to 0 one tick at a time. For example, after message 1
					// sets 6, six ticks pass before the links leave the gray state, unless message
					// 2 clears it first.
					if (isLogin > 1)
						isLogin--;
					else if (isLogin == 1)
						isLogin = 0;
					if (isLogin > 0){
						tv_pwdlost.setTextColor(Color.GRAY);
						reg_text.setTextColor(Color.GRAY);
					}else {
						// With no countdown running, each tick re-reads the UsrRegister switches
						// and enables or grays each link.
						if (!UsrRegister.forgetpwdIsEnable(mctx)){
							tv_pwdlost.setTextColor(Color.GRAY);
							tv_pwdlost.setEnabled(false);
						}else {
							tv_pwdlost.setEnabled(true);
							tv_pwdlost.setTextColor(Color.WHITE);
						}

						if (!UsrRegister.registerIsEnable(mctx)){
							reg_text.setTextColor(Color.GRAY);
							reg_text.setEnabled(false);
						}else {
							reg_text.setEnabled(true);
							reg_text.setTextColor(Color.WHITE);
						}
					}
				} else if (msg.what == 1) { // 禁止
					isLogin = 6;
					edit_username.setEnabled(false);
					edit_password.setEnabled(false);
					reg_text.setEnabled(false);
					tv_pwdlost.setEnabled(false);

					btn_ok.setEnabled(false);
					tv_pwdlost.setTextColor(Color.GRAY);
					reg_text.setTextColor(Color.GRAY);
					btn_ok.setBackgroundColor(Color.GRAY);
				} else if (msg.what == 2) { // 开启
					edit_username.setEnabled(true);
					edit_password.setEnabled(true);

					reg_text.setEnabled(true);
					tv_pwdlost.setEnabled(true);
					btn_ok.setEnabled(true);
					tv_pwdlost.setTextColor(Color.WHITE);
					reg_text.setTextColor(Color.WHITE);
					// Restores the drawable that message 1 replaced with a flat gray color.
					btn_ok.setBackgroundResource(R.drawable.btn_log);
					isLogin = 0;
				} else if (msg.what == 3) {
					if (errmsg != 0) {
						Toast.makeText(PasswdLogin.this, errmsg, Toast.LENGTH_LONG).show();
					}
				} else if (msg.what == 4) {
					// ZHONGTIAN opens its own main activity; finish keeps Back from returning to
					// the login.
					Intent intent = new Intent(PasswdLogin.this, ObveRa_2.type == ObveRa_2.ZHONGTIAN
							? ZTSmartDoorMainActivity.class : SmartDoorMainActivity.class);
					startActivity(intent);
					PasswdLogin.this.finish();
				}
			}
		};

		// Posts a tick every 1000 ms to drive the countdown and the link refresh, until this screen
		// is destroyed.
		Thread thread = new Thread() {
			@Override
			public void run() {
				while (!PasswdLogin.this.isDestroyed()) {
					handler.sendEmptyMessage(0);
					try {
						sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		};
		thread.start();

		// 检测有无权限访问
		verifyStoragePermissions(this);
	}

	private Handler handler;

	/**
	 * Same login flow as login(), but with the account and password UsrMgr already holds.
	 * wx_openid changes no step, and the result is always true.
	 */
	private boolean wxlogin(String wx_openid) {
		m_usrmgr = UsrMgr.getInstance(mctx);
		if (wx_openid.equals(m_usrmgr.usrAccount())) {

		}
		m_usrmgr.newClient(m_usrmgr.usrAccount(), m_usrmgr.usrPasswd());
		new Thread() {
			public void run() {
				handler.sendEmptyMessage(1);
				// 登录
				int retno = m_usrmgr.Login();
				handler.sendEmptyMessage(2);
				// Result codes: 0 fetches user data, closes the client and opens the main screen;
				// 20018 shows a network error; above 1000 shows an account or password error. Any
				// other value only unlocks the form, with no toast.
				if (retno == 0) {
					// 获取用户数据
					if (!m_usrmgr.getUserData()) {
					}
					m_usrmgr.Close();
					handler.sendEmptyMessage(4);
				} else if (retno == 20018) {
					m_usrmgr.Close();
					errmsg = R.string.login_net_error;
					handler.sendEmptyMessage(3);
				} else if (retno > 1000) {
					m_usrmgr.Close();
					errmsg = R.string.str_pwd_or_account_error;
					handler.sendEmptyMessage(3);
				}
			}
		}.start();
		return true;
	}

	private boolean login(String wx_openid) {
		// Hides the password again before sending it, undoing the visible type set while the field
		// was empty.
		if (edit_password.getText().toString().length() > 0) {
			edit_password.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
		// Both inputs are trimmed, so an account of only spaces counts as empty; the account is
		// checked before the password.
		input_pwd = edit_password.getText().toString().trim();
		input_account = edit_username.getText().toString().trim();
		if (input_account.isEmpty()) {
			errmsg = R.string.account_is_empty;
			handler.sendEmptyMessage(3);
		} else if (input_pwd.isEmpty()) {
			errmsg = R.string.error_tip_password;
			handler.sendEmptyMessage(3);
		} else {
				m_usrmgr = UsrMgr.getInstance(mctx);
				// The client is built on the UI thread with the trimmed values before the worker
				// calls Login.
				m_usrmgr.newClient(input_account, input_pwd);
				new Thread() {
					public void run() {
						// Message 1 locks the form before the network call and message 2 unlocks
						// it right after, whatever the result.
						handler.sendEmptyMessage(1);
						// 登录
						int retno = m_usrmgr.Login();
						handler.sendEmptyMessage(2);
						if (retno == 0) {
							// 获取用户数据
							if (!m_usrmgr.getUserData()) {
							}
							m_usrmgr.Close();
							// Saved only after a successful login. LockPatternLogin allows
							// switching to password login only when this value is non-empty.
							mctx.getSharedPreferences("USERINFO", 0).edit().putString("normal_password", input_pwd).commit();

							handler.sendEmptyMessage(4);

						} else if (retno == 20018) {
							m_usrmgr.Close();
							errmsg = R.string.login_net_error;
							handler.sendEmptyMessage(3);
						} else if (retno > 1000) {
							m_usrmgr.Close();
							errmsg = R.string.str_pwd_or_account_error;
							handler.sendEmptyMessage(3);
						}
					}
				}.start();
		}
		return true;
	}
}
