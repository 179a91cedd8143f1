package www.glinkwin.com.glink.Login;

import android.app.Activity;
import android.content.Context;

public class UsrRegister extends Activity {
	public static boolean forgetpwdIsEnable(Context ctx) { return true; }
	public static boolean registerIsEnable(Context ctx) { return true; }
}
