/*
 * Opens each door control screen for a device the online helper has connected, then checks the
 * door that World holds. Buttons must change the door's action and position, and the screen's
 * labels, door picture and remote list must follow. A device's remotes come from its subdevice
 * notify, parsed into client.tx433 before any screen starts. addRemote and confirm drive the add
 * and delete dialogs; confirm idles the main looper so work posted by the dialog runs before the
 * asserts.
 */
package www.glinkwin.com.glink.realvideo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


import ObveRa.ObveRa_2;
import standin.DeviceDoor;
import standin.TestRun;
import standin.World;
import www.doorway.com.omker.R;
import www.glinkwin.com.glink.BleDoor.TX433;
import www.glinkwin.com.glink.common.JCType;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ssudp.SSUDPConst;
import www.glinkwin.com.glink.ui.SegmentedGroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The doors over the network, each device online as the device list has it. */
@RunWith(RobolectricTestRunner.class)
public class DoorScreensTest {

	@Before
	public void setUp() {
		TestRun.reset();
	}

	/** Up, down, stop and lock move the D1 door on the device, and the labels follow. */
	@Test
	public void smartDoorButtonsMoveTheDoorAndTheLabelsFollow() throws Exception {
		online("D1OMK00000000001");
		DeviceDoor door = World.get().device("D1OMK00000000001").door;
		ActivityController<RealViewSmartDoor> c = start(RealViewSmartDoor.class);
		final RealViewSmartDoor screen = c.get();
		try {
			final TextView doorLabel = screen.findViewById(R.id.textViewDoorSts);
			screen.findViewById(R.id.doorpanel_up).performClick();
			// The up command reaches the door at once, but the label changes only when the door is
			// fully open, hence the wait before position 100 is checked.
			assertEquals(DeviceDoor.OPENING, door.action);
			TestRun.until(() -> screen.getString(R.string.str_ble_door_opened).equals(doorLabel.getText().toString()), 5000);
			assertEquals(100, door.position);
			assertEquals(screen.getString(R.string.str_ble_acpower_ok), ((TextView) screen.findViewById(R.id.textViewACPower)).getText().toString());
			assertEquals(screen.getString(R.string.str_ble_battery_ok), ((TextView) screen.findViewById(R.id.textViewBattSts)).getText().toString());

			screen.findViewById(R.id.doorpanel_dn).performClick();
			// Also waiting for a position below 100 shows the door has left the open state before
			// stop is pressed.
			TestRun.until(() -> door.position < 100 && screen.getString(R.string.str_ble_door_closeing).equals(doorLabel.getText().toString()), 3000);
			screen.findViewById(R.id.doorpanel_stop).performClick();
			TestRun.until(() -> screen.getString(R.string.str_ble_door_sts_idle).equals(doorLabel.getText().toString()), 3000);
			assertEquals(DeviceDoor.STOPPED, door.action);
			screen.findViewById(R.id.doorpanel_lock).performClick();
			TestRun.until(() -> screen.getString(R.string.str_ble_door_locked).equals(doorLabel.getText().toString()), 3000);
			assertEquals(DeviceDoor.LOCKED, door.action);
		} finally {
			// Destroying in finally means a failed assert does not leave the screen running.
			c.destroy();
		}
	}

	/** The brand's TX433 screen lists, adds (a name is asked) and deletes remotes; the door buttons press the selected one. */
	@Test
	public void tx433ScreenKeepsTheRemotesAndDrivesTheDoorThroughTheSelectedOne() throws Exception {
		online("D2TXD00000000001");
		DeviceDoor door = World.get().device("D2TXD00000000001").door;
		ActivityController<RealViewOmkerTX433> c = start(RealViewOmkerTX433.class);
		Activity screen = c.get();
		SegmentedGroup remotes = screen.findViewById(R.id.segmented5);
		assertEquals(1, remotes.getChildCount());

		// An empty name is refused with a toast and adds nothing, so the count stays at 1.
		addRemote(screen, "");
		assertEquals(screen.getString(R.string.str_devicename_null), ShadowToast.getTextOfLatestToast());
		assertEquals(1, remotes.getChildCount());
		addRemote(screen, "车库");
		assertEquals(2, remotes.getChildCount());
		assertTrue(door.remotes.containsValue("车库"));

		((RadioButton) remotes.getChildAt(1)).setChecked(true);
		screen.findViewById(R.id.doorpanel_up).performClick();
		assertEquals(DeviceDoor.OPENING, door.action);
		screen.findViewById(R.id.doorpanel_stop).performClick();
		assertEquals(DeviceDoor.STOPPED, door.action);

		// Delete asks for confirmation, then removes the selected remote from both the screen and
		// the device.
		screen.findViewById(R.id.imageButtonDel).performClick();
		confirm();
		assertEquals(1, remotes.getChildCount());
		assertFalse(door.remotes.containsValue("车库"));
		c.destroy();
	}

	/** CheckTX433Delete's use: the first remote goes only after repeated taps on delete. */
	@Test
	public void firstRemoteIsDeletedOnlyOnRepeatedTaps() throws Exception {
		online("D2TXD00000000001");
		ActivityController<RealViewSmartDoorTX433> c = start(RealViewSmartDoorTX433.class);
		Activity screen = c.get();
		// One tap on delete opens no dialog; after five more taps there is one to confirm, and
		// confirming removes the only remote.
		screen.findViewById(R.id.imageButtonDel).performClick();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		for (int i = 0; i < 5; i++) {
			screen.findViewById(R.id.imageButtonDel).performClick();
		}
		confirm();
		assertEquals(0, ((SegmentedGroup) screen.findViewById(R.id.segmented5)).getChildCount());
		assertTrue(World.get().device("D2TXD00000000001").door.remotes.isEmpty());
		c.destroy();
	}

	/** The ZHONGTIAN IOT door moves with the picture until 100 or 0, stop halts it, remotes come and go. */
	@Test
	public void iotDoorMovesWithItsPictureStopsAndKeepsRemotes() throws Exception {
		// ObveRa_2.type is set before init() runs, ahead of bringing the device online.
		ObveRa_2.type = ObveRa_2.ZHONGTIAN;
		ObveRa_2.init();
		online("IZTG000000000001");
		DeviceDoor door = World.get().device("IZTG000000000001").door;
		ActivityController<IOTZTTX433> c = start(IOTZTTX433.class);
		IOTZTTX433 screen = c.get();
		MoveImageView picture = screen.findViewById(R.id.imageViewDoor);
		TextView doorLabel = screen.findViewById(R.id.textViewDoor);
		SegmentedGroup remotes = screen.findViewById(R.id.segmented5);
		assertEquals(4, remotes.getChildCount());
		assertEquals(4, door.remotes.size());
		// The picture needs a positive height, since the open check compares its scroll with that
		// height.
		assertTrue(picture.getHeight() > 0);

		screen.findViewById(R.id.doorpanel_up).performClick();
		// Opened means the picture is scrolled by its full height; closed means a scroll of 0.
		TestRun.until(() -> picture.getScrollY() == picture.getHeight()
				&& screen.getString(R.string.str_ble_door_sts_opened).equals(doorLabel.getText().toString()), 5000);
		assertEquals(100, door.position);
		screen.findViewById(R.id.doorpanel_dn).performClick();
		TestRun.until(() -> picture.getScrollY() == 0
				&& screen.getString(R.string.str_ble_door_closed).equals(doorLabel.getText().toString()), 5000);
		assertEquals(0, door.position);

		screen.findViewById(R.id.doorpanel_up).performClick();
		TestRun.until(() -> door.position > 0, 3000);
		// After stop, two readings 300 ms apart, each taken after idling the main looper, must
		// match, so neither the door nor its picture is still moving.
		screen.findViewById(R.id.doorpanel_stop).performClick();
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		int position = door.position;
		int scroll = picture.getScrollY();
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(position, door.position);
		assertEquals(scroll, picture.getScrollY());
		assertEquals(screen.getString(R.string.str_ble_door_sts_idle), doorLabel.getText().toString());

		addRemote(screen, "车库");
		assertEquals(5, remotes.getChildCount());
		assertTrue(door.remotes.containsValue("车库"));
		// The remote deleted is the one named A, not the one just added, which brings the count
		// back to 4.
		screen.findViewById(R.id.imageButtonDel).performClick();
		confirm();
		assertEquals(4, remotes.getChildCount());
		assertFalse(door.remotes.containsValue("A"));
		c.destroy();
	}

	/** The device added as the device list adds it, online, its remotes read from its notify as the grid reads them. */
	private static SSUDPClient online(String cid) throws Exception {
		// Reading the client back at index 0 needs the group to hold no other client, as does
		// device_position 0 in start.
		SSUDPClientGroup.getInstance().add(RuntimeEnvironment.getApplication(), "door", cid, "123456", "uuid", 0, 0, 0, "", 0);
		final SSUDPClient client = SSUDPClientGroup.objectOfIndex(0);
		client.registerMsgHandle(new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				// Only what code 2 carries a notify; its first int is the command, the int at byte
				// 8 is the body length, and the body starts at byte 12.
				byte[] notify = msg.what == 2 ? msg.getData().getByteArray("notify") : null;
				if (notify != null && JCType.byte2int(notify, 0) == SSUDPConst.MSG_NOTIFY_SUBDEV) {
					TX433 tx433 = new TX433();
					// A failed parse leaves tx433 null, so the wait below continues until a later
					// notify parses.
					client.tx433 = tx433.parseSubdeviceNotify(notify, 12, JCType.byte2int(notify, 8)) ? tx433 : null;
				}
			}
		});
		// D1 doors have no remotes, so for them being connected is enough.
		TestRun.until(() -> client.isConnected && (client.tx433 != null || cid.startsWith("D1")), 5000);
		return client;
	}

	private static <T extends Activity> ActivityController<T> start(Class<T> screen) {
		// setup() takes the activity through create, start and resume, so its views are ready when
		// this returns.
		return Robolectric.buildActivity(screen, new Intent().putExtra("device_position", 0)).setup();
	}

	private static void addRemote(Activity screen, String name) throws Exception {
		screen.findViewById(R.id.imageButtonAdd).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(ask).getView()).setText(name);
		confirm();
	}

	private static void confirm() throws Exception {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
