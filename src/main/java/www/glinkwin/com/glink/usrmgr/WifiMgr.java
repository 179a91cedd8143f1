package www.glinkwin.com.glink.usrmgr;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * 手机Wi-Fi: 扫描、设备热点的识别、连接和断开设备热点。
 * A device waiting to be configured opens an access point named by its CID (16 upper-case letters
 * or digits, as its BLE name is the CID with '*'). WifiInfo gives names in quotes, scan results
 * without; both are taken.
 */
public class WifiMgr {

	private static WifiManager wifi(Context ctx) {
		return (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	/** The name as a WifiConfiguration holds it: in quotes. */
	private static String quoted(String ssid) {
		return "\"" + ssid.replace("\"", "") + "\"";
	}

	public static void enableWifi(Context ctx) {
		if (!wifi(ctx).isWifiEnabled()) {
			wifi(ctx).setWifiEnabled(true);
		}
	}

	/** Starts a scan; SCAN_RESULTS_AVAILABLE_ACTION follows and getScanResults reads it. */
	public static void wifiScan(Context ctx) {
		wifi(ctx).startScan();
	}

	public static boolean wifiAPFilter(String ssid) {
		return ssid != null && ssid.matches("\"?[0-9A-Z]{16}\"?");
	}

	public static WifiInfo currentConnection(Context ctx) {
		return wifi(ctx).getConnectionInfo();
	}

	public static boolean isNetworkAvailable(Context ctx) {
		NetworkInfo info = ((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** At start: leaves a device's access point that the phone is still on (a bind that broke off). */
	public static void disconnectAP(Context ctx) {
		WifiInfo info = currentConnection(ctx);
		if (info != null && wifiAPFilter(info.getSSID())) {
			apDisconnect(ctx, info.getSSID());
			deleteAllConfig(ctx, info.getSSID());
		}
	}

	/**
	 * Saves the device's open access point and joins it. False when the phone refuses the network
	 * (one of that name saved by another app): it must be deleted in the system's settings.
	 */
	public static boolean apConnect(Context ctx, String ssid) {
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = quoted(ssid);
		config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		int id = wifi(ctx).addNetwork(config);
		return id >= 0 && wifi(ctx).enableNetwork(id, true);
	}

	/** Whether the phone is on the access point with this BSSID. */
	public static boolean apIsUp(Context ctx, String bssid) {
		WifiInfo info = currentConnection(ctx);
		return info != null && bssid.equalsIgnoreCase(info.getBSSID());
	}

	/** Leaves the access point; the phone goes back to its other saved networks. */
	public static void apDisconnect(Context ctx, String ssid) {
		for (WifiConfiguration config : wifi(ctx).getConfiguredNetworks()) {
			if (quoted(ssid).equals(config.SSID)) {
				wifi(ctx).disableNetwork(config.networkId);
			}
		}
	}

	public static void deleteAllConfig(Context ctx, String ssid) {
		for (WifiConfiguration config : wifi(ctx).getConfiguredNetworks()) {
			if (quoted(ssid).equals(config.SSID)) {
				wifi(ctx).removeNetwork(config.networkId);
			}
		}
	}
}
