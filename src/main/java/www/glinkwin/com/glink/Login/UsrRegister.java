/*
 * Requests a code and then submits it with a new password, for registration or for a password
 * reset. Each button runs its server calls through UsrMgr on a new thread. Each thread reports
 * back only through the handler, with a string resource id in arg1. The static checks tell the
 * caller whether an active network exists.
 */
package www.glinkwin.com.glink.Login;

import ObveRa.ObveRa_2;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import www.doorway.com.omker.R;
import www.glinkwin.com.glink.usrmgr.UsrMgr;

/**
 * 注册账号（extra "register" 为 1）或找回密码（extra "forgetpwd" 带着登录界面输入的账号）：
 * 先获取验证码，再输入验证码和新密码提交。服务器调用在工作线程里，结果经 handler 提示，
 * 成功后回到登录界面。
 */
public class UsrRegister extends Activity {
	private EditText edit_account;
	private EditText edit_code;
	private EditText edit_password;
	private boolean register;
	private Handler handler;

	// 注册和找回密码都要连服务器，没有网络时登录界面把入口变灰
	public static boolean forgetpwdIsEnable(Context ctx) {
		return networkIsConnected(ctx);
	}

	public static boolean registerIsEnable(Context ctx) {
		return networkIsConnected(ctx);
	}

	private static boolean networkIsConnected(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network gives null, which is treated as disconnected.
		return info != null && info.isConnected();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.usr_register);

		register = getIntent().getIntExtra("register", 0) == 1;
		TextView title = (TextView) findViewById(R.id.reg_title);
		title.setBackgroundColor(Color.parseColor(ObveRa_2.titleColor));
		title.setText(register ? R.string.str_register : R.string.str_forgetpwd);
		edit_account = (EditText) findViewById(R.id.reg_account);
		edit_code = (EditText) findViewById(R.id.reg_code);
		edit_password = (EditText) findViewById(R.id.reg_pwd);
		if (!register) {
			edit_account.setText(getIntent().getStringExtra("forgetpwd"));
		}

		// what 0 提示 arg1，what 1 提示 arg1 后关闭
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// arg1 is always a string resource id, so every message posted here must set one.
				Toast.makeText(UsrRegister.this, msg.arg1, Toast.LENGTH_LONG).show();
				if (msg.what == 1) {
					finish();
				}
			}
		};

		findViewById(R.id.reg_get_code).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String account = edit_account.getText().toString().trim();
				if (account.isEmpty()) {
					handler.obtainMessage(0, R.string.account_is_empty, 0).sendToTarget();
					return;
				}
				new Thread() {
					public void run() {
						// 验证码按账号发出，此时还没有新密码
						UsrMgr usrMgr = UsrMgr.getInstance(UsrRegister.this);
						usrMgr.newClient(account, "");
						// Registration asks for a registration code, otherwise a password-change
						// code. A result of 0 means the code was sent, 20018 is shown as a network
						// error, and anything else as a failed request.
						int ret = register ? usrMgr.RegisterReq() : usrMgr.ModifyUsrPwdReq();
						int text = ret == 0 ? R.string.str_code_sent
								: ret == 20018 ? R.string.login_net_error : R.string.str_code_get_fail;
						handler.obtainMessage(0, text, 0).sendToTarget();
					}
				}.start();
			}
		});

		findViewById(R.id.reg_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String account = edit_account.getText().toString().trim();
				final String code = edit_code.getText().toString().trim();
				final String pwd = edit_password.getText().toString().trim();
				// Fields are checked in order, and only the first empty one is reported. With the
				// account filled but both code and password empty, str_code_empty is shown.
				int empty = account.isEmpty() ? R.string.account_is_empty
						: code.isEmpty() ? R.string.str_code_empty
						: pwd.isEmpty() ? R.string.error_tip_password : 0;
				if (empty != 0) {
					handler.obtainMessage(0, empty, 0).sendToTarget();
					return;
				}
				new Thread() {
					public void run() {
						UsrMgr usrMgr = UsrMgr.getInstance(UsrRegister.this);
						// Unlike the code request, the client is rebuilt here with the typed
						// password before the code is submitted.
						usrMgr.newClient(account, pwd);
						int ret = register ? usrMgr.RegisterNow(code.getBytes()) : usrMgr.ModifyUsrPwd(code.getBytes());
						if (ret == 0) {
							// Success posts what 1, so the toast shows and the screen closes.
							handler.obtainMessage(1, register ? R.string.str_register_ok : R.string.str_pwd_reset_ok, 0).sendToTarget();
						} else {
							// Any failure other than 20018 is shown as a wrong code.
							handler.obtainMessage(0, ret == 20018 ? R.string.login_net_error : R.string.str_code_err, 0).sendToTarget();
						}
					}
				}.start();
			}
		});
	}
}
