/*
 * Drives adding a device through its access point from start to finish under Robolectric. The
 * device list opens Device_add, whose scan must list the access point; that leads to
 * DeviceWifiConfig, whose bind button starts Device_bind_now. Each screen is built from the intent
 * taken off the previous screen's shadow, so the steps must run in the app's screen order.
 * Asynchronous work is waited for with TestRun.until and a time limit. Some checks read static
 * fields such as ActivityResultCode.restart_camera_list and Param, and every test starts with
 * TestRun.reset.
 */
package www.glinkwin.com.glink.BindDevice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Device;
import standin.DeviceAP;
import standin.ShadowWifi;
import standin.TestRun;
import standin.World;
import www.doorway.com.omker.R;
import www.glinkwin.com.glink.common.ActivityResultCode;
import www.glinkwin.com.glink.ui.SmartDoorMainActivity;
import www.glinkwin.com.glink.usrmgr.WifiMgr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A device added through its access point: found, given the Wi-Fi and a new password, bound, listed. */
@RunWith(RobolectricTestRunner.class)
public class Device_bind_nowTest {

	@Before
	public void setUp() {
		TestRun.reset();
	}

	/** Device_add until its scan lists the access point; the screen that it opens (by itself or on the row). */
	private static Intent chooseAP(final Device_add add, final String ssid) throws Exception {
		final ListView list = add.findViewById(R.id.scanListView);
		// A one-element array lets the polling lambda store the found button, because a lambda may
		// only capture effectively final locals.
		final Button[] row = new Button[1];
		TestRun.until(() -> {
			// Each row is built by asking the adapter for its view, so the check does not depend
			// on which rows the list has drawn.
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				Button b = list.getAdapter().getView(i, null, list).findViewById(R.id.add_cid);
				// If several rows match, the last matching row is the one kept; rows that do not
				// match leave the earlier pick in place.
				row[0] = b.getText().toString().equals(ssid) ? b : row[0];
			}
			// Polling stops once the row appears or once Device_add has already opened
			// DeviceWifiConfig by itself, with a limit of 8000 ms.
			return row[0] != null || opened(add);
		}, 8000);
		// The row is clicked only when nothing has been opened yet, so the config screen is not
		// started twice.
		if (!opened(add)) {
			row[0].performClick();
		}
		// getNextStartedActivity removes the intent from the queue, while opened only peeks at it,
		// so the polling leaves it in place for this call.
		return shadowOf(add).getNextStartedActivity();
	}

	private static boolean opened(Activity add) {
		Intent next = shadowOf(add).peekNextStartedActivity();
		// An intent without a component counts as not opened, so the getComponent null check comes
		// first.
		return next != null && next.getComponent() != null && next.getComponent().getClassName().equals(DeviceWifiConfig.class.getName());
	}

	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	@Test
	public void accessPointFoundDeviceConfiguredBoundAndListed() throws Exception {
		Device cam = World.get().device("CAM1800000000001");
		// Opening the device's access point lets the scan find it under the device id, which is
		// the ssid passed to chooseAP.
		DeviceAP ap = DeviceAP.open(cam);
		ActivityController<SmartDoorMainActivity> list = Device_addTest.deviceList();
		ActivityController<Device_add> add = Device_addTest.addIcon(list.get());
		Intent toWifi = chooseAP(add.get(), "CAM1800000000001");

		ActivityController<DeviceWifiConfig> wifi = Robolectric.buildActivity(DeviceWifiConfig.class, toWifi).setup();
		final EditText ssid = wifi.get().findViewById(R.id.edit_ssid);
		// The config screen fills in the phone's current network by itself, so the test waits for
		// ShadowWifi.HOME_SSID before typing the rest.
		TestRun.until(() -> ssid.getText().toString().equals(ShadowWifi.HOME_SSID), 5000);
		type(wifi.get(), R.id.edit_wifipwd, "wifi-secret");
		type(wifi.get(), R.id.edit_name, "车库");
		wifi.get().findViewById(R.id.btn_bind).performClick();
		Intent toBind = shadowOf(wifi.get()).getNextStartedActivity();

		// The screen is only created, not started, so the TextWatcher is attached before the bind
		// work can change the status text; attaching it after start could miss the first step.
		ActivityController<Device_bind_now> now = Robolectric.buildActivity(Device_bind_now.class, toBind).create();
		final List<String> steps = new ArrayList<String>();
		((Button) now.get().findViewById(R.id.btnStatus)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
			public void onTextChanged(CharSequence s, int a, int b, int c) {}
			public void afterTextChanged(Editable s) {
				steps.add(s.toString());
			}
		});
		now.start().resume();
		final String ok = now.get().getString(R.string.str_bind_mydevice_ok);
		// bound, and the bind thread done (the account read again, the list asked to restart)
		TestRun.until(() -> steps.contains(ok) && ActivityResultCode.restart_camera_list > 0, 15000);
		// Exactly three status texts are expected, in this order, with no repeats or extra steps.
		assertEquals(Arrays.asList(now.get().getString(R.string.str_config_network),
				now.get().getString(R.string.str_bind_mydevice_now), ok), steps);
		// The device ends up with an 8-character password, and the account's copy of the same
		// device must hold the same value.
		assertEquals(8, cam.pwd.length());
		assertEquals(cam.pwd, Device_addTest.own("CAM1800000000001").getPwd().toStringUtf8());
		// The access point must receive the home network's name, its key as typed and the home
		// network's BSSID.
		assertEquals(ShadowWifi.HOME_SSID, ap.wifiSsid);
		assertEquals("wifi-secret", ap.wifiPsk);
		assertArrayEquals(new byte[] {0x3c, 0x46, (byte) 0xd8, 0x0a, 0x1b, 0x2c}, ap.wifiBssid);
		// WifiManager reports the SSID in quotes; the phone must be back on the home network after
		// binding.
		assertEquals("\"" + ShadowWifi.HOME_SSID + "\"", WifiMgr.currentConnection(RuntimeEnvironment.getApplication()).getSSID());

		// Confirming the final dialog finishes the bind screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestRun.until(() -> now.get().isFinishing(), 1000);
		now.pause().stop().destroy();
		// Results are passed back down the chain in reverse order, as the system would deliver
		// them, and each earlier screen must then finish.
		shadowOf(wifi.get()).receiveResult(toBind, Activity.RESULT_CANCELED, null);
		shadowOf(add.get()).receiveResult(toWifi, Activity.RESULT_CANCELED, null);
		assertTrue(wifi.get().isFinishing() && add.get().isFinishing());
		add.pause().stop();
		final Activity again = Device_addTest.listAfter(list.get(), add.get());
		// The list that reappears must show the new device, under the name typed earlier, with the
		// online status text.
		TestRun.until(() -> "在线".equals(Device_addTest.status(again, "车库")), 5000);
	}

	@Test
	public void wifiFormWantsTheNetworkItsPasswordAndAName() throws Exception {
		DeviceWifiConfig wifi = Robolectric.buildActivity(DeviceWifiConfig.class).setup().get();
		final EditText ssid = wifi.findViewById(R.id.edit_ssid);
		// Waiting for the ssid to be filled in first keeps that fill from overwriting the text
		// typed next.
		TestRun.until(() -> ssid.getText().length() > 0, 5000);
		// Each press checks one rule: a one-character network name, then a five-character Wi-Fi
		// password, then an empty name. Each gets its own toast and starts no screen.
		type(wifi, R.id.edit_ssid, "H");
		type(wifi, R.id.edit_wifipwd, "123456");
		type(wifi, R.id.edit_name, "车库");
		wifi.findViewById(R.id.btn_bind).performClick();
		assertEquals(wifi.getString(R.string.str_netssid_input), ShadowToast.getTextOfLatestToast());
		type(wifi, R.id.edit_ssid, "HomeNet");
		type(wifi, R.id.edit_wifipwd, "12345");
		wifi.findViewById(R.id.btn_bind).performClick();
		assertEquals(wifi.getString(R.string.str_netwifipwd_input), ShadowToast.getTextOfLatestToast());
		type(wifi, R.id.edit_wifipwd, "123456");
		type(wifi, R.id.edit_name, "");
		wifi.findViewById(R.id.btn_bind).performClick();
		assertEquals(wifi.getString(R.string.str_devicename_null), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(wifi).getNextStartedActivity());
	}

	@Test
	public void bindingGoesOnWhileTheUserIsAway() throws Exception {
		DeviceAP.open(World.get().device("CAM1800000000001"));
		ActivityController<Device_add> add = Device_addTest.addIcon(Device_addTest.deviceList().get());
		chooseAP(add.get(), "CAM1800000000001");
		// Device_add is paused and stopped as if the config screen had covered it.
		add.pause().stop();
		// Param as DeviceWifiConfig leaves it
		Param.ssid = ShadowWifi.HOME_SSID;
		Param.psk = "wifi-secret";
		Param.bssid = new byte[6];
		Param.devName = "车库";
		final ActivityController<Device_bind_now> now = Robolectric.buildActivity(Device_bind_now.class).setup();
		final Button status = now.get().findViewById(R.id.btnStatus);
		// The screen is left only after the first step has shown, so the pause below happens while
		// binding is under way.
		TestRun.until(() -> status.getText().toString().equals(now.get().getString(R.string.str_config_network)), 5000);
		// The full pause, stop, restart and resume cycle must not end the binding.
		now.pause().stop().restart().resume();
		TestRun.until(() -> ActivityResultCode.restart_camera_list > 0, 15000);
		// The name reaches the account even though the user left and came back while binding ran.
		assertEquals("车库", Device_addTest.own("CAM1800000000001").getName().toStringUtf8());
		now.pause().stop().destroy();
	}
}
