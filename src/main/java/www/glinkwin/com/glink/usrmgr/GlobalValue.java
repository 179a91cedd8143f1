package www.glinkwin.com.glink.usrmgr;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String values kept in the preferences file "GlobalValue". Read returns "" for a key never
 * written, so callers may call equals on the result.
 */
public class GlobalValue {

	private static final String PREFS_NAME = "GlobalValue";

	public static String Read(Context ctx, String key) {
		SharedPreferences preferences = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return preferences.getString(key, "");
	}

	public static void Write(Context ctx, String key, String value) {
		SharedPreferences preferences = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		preferences.edit().putString(key, value).commit();
	}
}
