/*
 * Registers a friend account in the cloud, befriends it from demo, logs in as demo and opens the
 * settings of device D1OMK00000000001 through its menu. The test checks the shown name, CID tail
 * and version. It then toggles sharing with the friend from the friend list, checking the cloud's
 * shared count each time and that a share made while the cloud is unreachable leaves the box
 * unchecked. Next it removes the device and checks that it is gone from the client group, the
 * cloud account and the local database. Finally, RESULT_CANCELED passed back through the menu
 * makes the main screen start itself again.
 */
package www.glinkwin.com.glink.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Cloud;
import standin.TestRun;
import standin.World;
import www.doorway.com.omker.R;
import www.glinkwin.com.glink.Login.PasswdLoginTest;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.usrmgr.CSCommOuterClass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static www.glinkwin.com.glink.ui.DeviceListTest.cell;

/** The device settings from the device menu show the device, share it and remove it. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingTest {

	@Before
	public void setUp() {
		TestRun.reset();
	}

	/**
	 * Counts the devices the cloud records as shared to the account, parsed from its stored
	 * account data.
	 */
	private static int sharedTo(String account) throws Exception {
		return CSCommOuterClass.Account.parseFrom(World.get().cloud.accountData(account)).getShareDevFromCount();
	}

	/** The first friend's box as the list draws it again. */
	private static boolean shares(ListView friends) {
		// Passes the current child as convertView so the adapter redraws row 0 from its present
		// state.
		return ((CheckBox) friends.getAdapter().getView(0, friends.getChildAt(0), friends).findViewById(R.id.item_cb)).isChecked();
	}

	@Test
	public void settingsShowTheDeviceShareItWithAFriendAndRemoveIt() throws Exception {
		Cloud cloud = World.get().cloud;
		// register needs the code the cloud issued for that account, so the code is requested
		// first.
		cloud.requestRegisterCode("friend");
		cloud.register("friend", "111111", cloud.lastCode("friend"));
		cloud.addFriend("demo", "friend");
		Intent mainIntent = PasswdLoginTest.logInOpensNext("demo", "123456");
		Activity main = Robolectric.buildActivity(SmartDoorMainActivity.class, mainIntent).setup().get();
		final GridView grid = (GridView) main.findViewById(R.id.camGridView);
		// The device's grid position is looked up by CID rather than assumed.
		final int d1 = SSUDPClientGroup.indexOf(SSUDPClientGroup.objectOfCID("D1OMK00000000001"));
		TestRun.until(() -> cell(grid, d1, R.id.camera_sts).equals("在线"), 15000);

		grid.getAdapter().getView(d1, null, grid).findViewById(R.id.layout_device_name).performClick();
		TestRun.until(() -> shadowOf(main).peekNextStartedActivity() != null, 1000);
		Intent menuIntent = shadowOf(main).getNextStartedActivityForResult().intent;
		Activity menu = Robolectric.buildActivity(SmartDoorFunctionDlg.class, menuIntent).setup().get();
		menu.findViewById(R.id.function_setting).performClick();
		Intent settingIntent = shadowOf(menu).getNextStartedActivity();
		Activity setting = Robolectric.buildActivity(Device_Setting.class, settingIntent).setup().visible().get();

		assertEquals(SSUDPClientGroup.objectOfIndex(d1).device.name, ((EditText) setting.findViewById(R.id.device_name)).getText().toString());
		// Only the last six characters of the CID are shown: D1OMK00000000001 shows as 000001.
		assertEquals("000001", ((EditText) setting.findViewById(R.id.device_cid)).getText().toString());
		assertEquals("20200101", ((TextView) setting.findViewById(R.id.textViewVersion)).getText().toString());

		ListView friends = (ListView) setting.findViewById(R.id.list);
		// The first tap shares the device: the friend's account gains one shared device.
		shadowOf(friends).performItemClick(0);
		assertEquals(1, sharedTo("friend"));
		assertTrue(shares(friends));
		// A second tap withdraws the share, so the count drops back to 0.
		shadowOf(friends).performItemClick(0);
		assertEquals(0, sharedTo("friend"));
		// With the cloud unreachable, a tap must leave the box unchecked; reachability is restored
		// afterwards.
		cloud.reachable = false;
		shadowOf(friends).performItemClick(0);
		assertFalse(((CheckBox) friends.getChildAt(0).findViewById(R.id.item_cb)).isChecked());
		cloud.reachable = true;

		setting.findViewById(R.id.device_remove).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Removal completes asynchronously, so the test waits up to 3000 ms for the client to
		// leave the group.
		TestRun.until(() -> !SSUDPClientGroup.containsCID("D1OMK00000000001"), 3000);
		// The cloud account must drop the device, leaving demo with three owned devices.
		assertEquals(3, CSCommOuterClass.Account.parseFrom(cloud.accountData("demo")).getOwnDevCount());
		// The local device table must no longer have a row for the CID either.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(FilePathManager.deviceDatabaseName, null, SQLiteDatabase.OPEN_READONLY);
		assertEquals(0, db.rawQuery("SELECT cid FROM device WHERE cid=?", new String[] {"D1OMK00000000001"}).getCount());
		db.close();

		// The cancelled results are passed back by hand; the main screen answers by starting
		// itself again.
		shadowOf(menu).receiveResult(settingIntent, Activity.RESULT_CANCELED, null);
		shadowOf(main).receiveResult(menuIntent, Activity.RESULT_CANCELED, null);
		assertEquals(SmartDoorMainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
