/*
 * Stand-in for the phone's Wi-Fi radio and the networks in its reach, on Robolectric's WifiManager
 * shadow: the home router HomeNet, which the phone is on at start, and the access points that
 * devices open while they wait to be configured (DeviceAP). A saved network that is enabled is
 * joined if the scan shows it, with the BSSID seen there; when the phone's network is disabled or
 * removed, the phone goes back to the home router.
 */
package standin;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.ArrayList;

@Implements(WifiManager.class)
public class ShadowWifi extends ShadowWifiManager {
	public static final String HOME_SSID = "HomeNet", HOME_BSSID = "3c:46:d8:0a:1b:2c";
	private final int home;

	public ShadowWifi() {
		ArrayList<ScanResult> reach = new ArrayList<ScanResult>();
		reach.add(network(HOME_SSID, HOME_BSSID));
		setScanResults(reach);
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = "\"" + HOME_SSID + "\"";
		home = addNetwork(config);
		enableNetwork(home, true);
	}

	static ScanResult network(String ssid, String bssid) {
		ScanResult r = new ScanResult();
		r.SSID = ssid;
		r.BSSID = bssid;
		r.capabilities = "[ESS]";
		r.frequency = 2437;
		r.level = -50;
		return r;
	}

	/** Shows a network to the next scans (a device's access point coming up). */
	public synchronized void inReach(ScanResult network) {
		ArrayList<ScanResult> reach = new ArrayList<ScanResult>(getScanResults());
		reach.add(network);
		setScanResults(reach);
	}

	@Implementation
	protected boolean enableNetwork(int netId, boolean attemptConnect) {
		super.enableNetwork(netId, attemptConnect);
		WifiConfiguration saved = getWifiConfiguration(netId);
		if (saved == null) {
			return false;
		}
		for (ScanResult r : getScanResults()) {
			if (attemptConnect && saved.SSID.equals("\"" + r.SSID + "\"")) {
				WifiConfiguration join = new WifiConfiguration();
				join.SSID = saved.SSID;
				join.BSSID = r.BSSID;
				join.networkId = netId;
				connect(join, null);
			}
		}
		return true;
	}

	@Implementation
	protected boolean disableNetwork(int netId) {
		leave(netId);
		return super.disableNetwork(netId);
	}

	@Implementation
	protected boolean removeNetwork(int netId) {
		leave(netId);
		return super.removeNetwork(netId);
	}

	/** Off the phone's network: back to the home router. */
	private void leave(int netId) {
		if (netId != home && getConnectionInfo().getNetworkId() == netId) {
			enableNetwork(home, true);
		}
	}
}
