package www.glinkwin.com.glink.common;

/**
 * Flags that a finished screen leaves for the main screen to read when it comes back.
 * logout is 88 after the settings screen logs out; restart_camera_list above 0 asks the main
 * screen to rebuild its device list, and the main screen sets it back to 0.
 */
public class ActivityResultCode {

	public static int logout = 0;
	public static int restart_camera_list = 0;

	public static void setLogout(int value) {
		logout = value;
	}

	public static void setRestartMainList(int value) {
		restart_camera_list = value;
	}
}
