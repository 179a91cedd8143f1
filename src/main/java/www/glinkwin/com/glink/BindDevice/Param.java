package www.glinkwin.com.glink.BindDevice;

/**
 * Carries the device being bound from one bind screen to the next: Device_add picks the device,
 * the Wi-Fi or BLE config screen adds the network and name, Device_bind_now adds cid and password.
 */
public class Param {

	public static Device_add.Device dev;
	public static String cid;
	public static String usrpwd;
	public static String ssid;
	public static String psk;
	public static byte[] bssid;
	public static String devName;
}
