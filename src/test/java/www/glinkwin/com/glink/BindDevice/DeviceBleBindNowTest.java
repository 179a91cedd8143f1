package www.glinkwin.com.glink.BindDevice;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import standin.BleLock;
import standin.BleRun;
import standin.Device;
import standin.TestRun;
import standin.World;
import www.doorway.com.omker.R;
import www.glinkwin.com.glink.Login.PasswdLoginTest;
import www.glinkwin.com.glink.usrmgr.CSCommOuterClass;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

/** A BLE door found by Device_add's scan is named, given a new password over BLE and bound to the account. */
@RunWith(RobolectricTestRunner.class)
public class DeviceBleBindNowTest {

	@Before
	public void setUp() throws Exception {
		// Clears earlier tests' clients, BLE singleton, push threads and account so each test
		// starts alike.
		TestRun.reset();
		// the phone's Wi-Fi sees the home network
		ScanResult home = new ScanResult();
		// This scan result is the network later typed into the form. Its BSSID is what the Wi-Fi
		// device should receive over BLE.
		home.SSID = "HomeNet";
		home.BSSID = "3C:46:D8:0A:1B:2C";
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setScanResults(Collections.singletonList(home));
		// logged in, the two BLE devices not yet on the account
		World.get().cloud.unbindDevice("demo", "BHBLE00000000001");
		World.get().cloud.unbindDevice("demo", "D1OMK00000000001");
		PasswdLoginTest.logInOpensNext("demo", "123456");
	}

	/** The password that the account holds for its device cid, or null when it has no such device. */
	private static String boundPassword(String cid) throws Exception {
		// Parses demo's account data at the cloud and matches on the UTF-8 CID.
		for (CSCommOuterClass.OwnDev dev : CSCommOuterClass.Account.parseFrom(World.get().cloud.accountData("demo")).getOwnDevList()) {
			if (dev.getCid().toStringUtf8().equals(cid)) {
				return dev.getPwd().toStringUtf8();
			}
		}
		return null;
	}

	/** Device_add until its list shows the BLE device, then that row chosen: DeviceBleConfig's intent. */
	private Intent choose(final String bleName) throws Exception {
		ActivityController<Device_add> add = Robolectric.buildActivity(Device_add.class).setup();
		final ListView list = add.get().findViewById(R.id.scanListView);
		final Button[] row = new Button[1];
		// BLE scan results reach the list through main-looper posts and real-time delays, so
		// BleRun.until runs tasks one by one rather than idling the looper. A row matches when its
		// button text equals the BLE name.
		BleRun.until(() -> {
			for (int i = 0; i < list.getChildCount(); i++) {
				Button b = list.getChildAt(i).findViewById(R.id.add_cid);
				if (b.getText().toString().equals(bleName)) {
					row[0] = b;
				}
			}
			return row[0] != null;
		}, 5000);
		// Clears the queue so the next started activity is the one the row click launches.
		shadowOf(add.get()).clearNextStartedActivities();
		row[0].performClick();
		Intent config = shadowOf(add.get()).getNextStartedActivity();
		assertEquals(DeviceBleConfig.class.getName(), config.getComponent().getClassName());
		add.pause().stop();
		return config;
	}

	/** DeviceBleConfig's bind button, then DeviceBleBindNow until it has bound the device and closes. */
	private void bind(ActivityController<DeviceBleConfig> config) throws Exception {
		// After the click, the next started activity is DeviceBleBindNow's intent, which carries
		// the form's values.
		config.get().findViewById(R.id.btn_bind).performClick();
		Intent next = shadowOf(config.get()).getNextStartedActivity();
		config.pause().stop();
		final ActivityController<DeviceBleBindNow> now = Robolectric.buildActivity(DeviceBleBindNow.class, next).setup();
		final Button status = now.get().findViewById(R.id.btnStatus);
		// Binding runs over BLE and the cloud, so the test allows 15 seconds. The screen finishing
		// is the sign that it is done, and its status must then read the bind-ok text.
		BleRun.until(() -> now.get().isFinishing(), 15000);
		assertEquals(now.get().getString(R.string.str_bind_mydevice_ok), status.getText().toString());
		now.pause().stop().destroy();
	}

	@Test
	public void bleDoorFoundNamedAndGivenNewPassword() throws Exception {
		ActivityController<DeviceBleConfig> config = Robolectric.buildActivity(DeviceBleConfig.class, choose("BHBLE00000000001*")).setup();
		// With the name still empty, the click only shows the empty-name toast; binding waits
		// until a name is typed.
		config.get().findViewById(R.id.btn_bind).performClick();
		assertEquals(config.get().getString(R.string.str_devicename_null), ShadowToast.getTextOfLatestToast());

		((EditText) config.get().findViewById(R.id.edit_name)).setText("大门");
		bind(config);
		String pwd = World.get().device("BHBLE00000000001").pwd;
		// The bind gives the device a new 8-character password, different from 123456, and the
		// cloud account stores that same password.
		assertEquals(8, pwd.length());
		assertNotEquals("123456", pwd);
		assertEquals(pwd, boundPassword("BHBLE00000000001"));
	}

	@Test
	public void wifiDeviceGetsItsWifiSettingsOverBle() throws Exception {
		ActivityController<DeviceBleConfig> config = Robolectric.buildActivity(DeviceBleConfig.class, choose("D1OMK00000000001*")).setup();
		((EditText) config.get().findViewById(R.id.edit_name)).setText("门铃");
		((EditText) config.get().findViewById(R.id.edit_ssid)).setText("HomeNet");
		((EditText) config.get().findViewById(R.id.edit_wifipwd)).setText("wifi-secret");
		bind(config);
		Device d1 = World.get().device("D1OMK00000000001");
		BleLock lock = d1.ble;
		assertEquals("HomeNet", lock.ssid);
		assertEquals("wifi-secret", lock.psk);
		// The six bytes are the home scan result's BSSID, 3C:46:D8:0A:1B:2C, parsed from text.
		assertArrayEquals(new byte[] { 0x3C, 0x46, (byte) 0xD8, 0x0A, 0x1B, 0x2C }, lock.bssid);
		assertEquals(8, d1.pwd.length());
		assertEquals(d1.pwd, boundPassword("D1OMK00000000001"));
	}
}
