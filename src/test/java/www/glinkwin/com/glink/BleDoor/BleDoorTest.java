/*
 * Drives the BLE door screen against a device from World. open() adds the door to SSUDPClientGroup
 * under CID with a password, turns on SYWBle scanning and waits until the scan has an address for
 * it, then starts BleDoor on position 0. A password that matches the device's lets the link finish
 * the key exchange and fill the status labels; a different password ends on an error text.
 * BleRun.until polls each label or device state with a time limit.
 */
package www.glinkwin.com.glink.BleDoor;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.BleLock;
import standin.BleRun;
import standin.TestRun;
import standin.World;
import www.doorway.com.omker.R;
import www.glinkwin.com.glink.SYWBle.SYWBle;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;

import static org.junit.Assert.assertEquals;

/** The BLE door screen links, exchanges the key with the device password and runs the door. */
@RunWith(RobolectricTestRunner.class)
public class BleDoorTest {
	/**
	 * One id serves for the group entry, the scan lookup and the World device, so all three refer
	 * to the same door.
	 */
	private static final String CID = "BHBLE00000000001";

	@Before
	public void setUp() throws Exception {
		TestRun.reset();
	}

	/** The account's BH door, found by the device list's BLE scan, tapped. */
	private ActivityController<BleDoor> open(String pwd) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The intent's device_position 0 is meant to point at this entry.
		SSUDPClientGroup.getInstance().add(app, "大门", CID, pwd, "", 0, 0, 0, "", 0);
		final SYWBle ble = SYWBle.getInstance(app);
		ble.scanEnable(true);
		// The screen is started only after the scan has reported an address, waiting up to 5000
		// ms.
		BleRun.until(() -> ble.getAddress(CID + "*") != null, 5000);
		Intent tap = new Intent(app, BleDoor.class).putExtra("device_position", 0);
		return Robolectric.buildActivity(BleDoor.class, tap).setup();
	}

	private static void waitText(final TextView view, final String text) throws Exception {
		BleRun.until(() -> view.getText().toString().equals(text), 5000);
	}

	@Test
	public void linksExchangesKeyAndLabelsFollowTheDoor() throws Exception {
		ActivityController<BleDoor> screen = open("123456");
		BleDoor door = screen.get();
		TextView state = door.findViewById(R.id.textViewDoorSts);
		// The closed state shows only after linking and the key exchange, and the power and
		// battery labels are already filled by then.
		waitText(state, door.getString(R.string.str_ble_door_closed));
		assertEquals(door.getString(R.string.str_ble_acpower_ok), ((TextView) door.findViewById(R.id.textViewACPower)).getText().toString());
		assertEquals(door.getString(R.string.str_ble_battery_ok), ((TextView) door.findViewById(R.id.textViewBattSts)).getText().toString());

		door.findViewById(R.id.doorpanel_up).performClick();
		waitText(state, door.getString(R.string.str_ble_door_opening));
		final BleLock lock = World.get().device(CID).ble;
		// Waiting until the lock reports position 10 or more shows the door has really started
		// moving before stop is pressed.
		BleRun.until(() -> lock.position() >= 10, 3000);
		door.findViewById(R.id.doorpanel_stop).performClick();
		waitText(state, door.getString(R.string.str_ble_door_sts_idle));
		door.findViewById(R.id.doorpanel_dn).performClick();
		waitText(state, door.getString(R.string.str_ble_door_closeing));
		door.findViewById(R.id.doorpanel_lock).performClick();
		waitText(state, door.getString(R.string.str_ble_door_locked));
		screen.pause().stop().destroy();
	}

	@Test
	public void passwordOtherThanTheDevicesShowsPasswordError() throws Exception {
		ActivityController<BleDoor> screen = open("654321");
		BleDoor door = screen.get();
		// A password other than the device's ends on the error text, shown in the AC power label.
		waitText((TextView) door.findViewById(R.id.textViewACPower), door.getString(R.string.str_connect_pwd_err));
		screen.pause().stop().destroy();
	}

	@Test
	public void keyTakenOnALaterAskKeepsTheLink() throws Exception {
		ActivityController<BleDoor> screen = open("123456");
		BleDoor door = screen.get();
		TextView ac = door.findViewById(R.id.textViewACPower);
		standin.Device lock = World.get().device(CID);
		waitText(ac, door.getString(R.string.str_get_status));
		// Taking the device offline leaves the first key request unanswered, so the screen must go
		// on to ask again.
		lock.setOnline(false); // the first ask goes unheard
		waitText(ac, door.getString(R.string.str_ble_get_pwding));
		lock.setOnline(true);
		// Once the device is back, a later request is answered and the link carries on to the door
		// state, without dropping the link.
		waitText((TextView) door.findViewById(R.id.textViewDoorSts), door.getString(R.string.str_ble_door_closed));
		screen.pause().stop().destroy();
	}
}
