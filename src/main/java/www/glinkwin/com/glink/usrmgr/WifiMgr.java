package www.glinkwin.com.glink.usrmgr;

import android.content.Context;
import android.net.wifi.WifiInfo;

public class WifiMgr {
	public static void enableWifi(Context ctx) { }
	public static void wifiScan(Context ctx) { }
	public static boolean wifiAPFilter(String ssid) { return false; }
	public static WifiInfo currentConnection(Context ctx) { return null; }
	public static boolean isNetworkAvailable(Context ctx) { return false; }
	public static void disconnectAP(Context ctx) { }
	public static boolean apConnect(Context ctx, String ssid) { return false; }
	public static boolean apIsUp(Context ctx, String bssid) { return false; }
	public static void apDisconnect(Context ctx, String ssid) { }
	public static void deleteAllConfig(Context ctx, String ssid) { }
}
