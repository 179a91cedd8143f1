/*
 * Runs the add-by-CID path from the device list: log in as demo, open Device_add from the add
 * icon, and fill and save the form. The test checks the cloud account and SSUDPClientGroup for the
 * result. listAfter and status read the list rebuilt after the add screen returns. Other tests
 * reuse the static helpers.
 */
package www.glinkwin.com.glink.BindDevice;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.Device;
import standin.TestRun;
import standin.World;
import www.doorway.com.omker.R;
import www.glinkwin.com.glink.Login.PasswdLoginTest;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ui.SmartDoorMainActivity;
import www.glinkwin.com.glink.usrmgr.CSCommOuterClass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A device added by CID and password on Device_add, from the device list's add icon. */
@RunWith(RobolectricTestRunner.class)
public class Device_addTest {

	@Before
	public void setUp() {
		TestRun.reset();
	}

	/** The device list as the login screen opens it for demo. */
	static ActivityController<SmartDoorMainActivity> deviceList() throws Exception {
		// logInOpensNext returns the intent the login screen starts; building the list from it
		// gives the list the same extras a real login would.
		Intent list = PasswdLoginTest.logInOpensNext("demo", "123456");
		return Robolectric.buildActivity(SmartDoorMainActivity.class, list).setup();
	}

	/** The list's add icon: Device_add as the list starts it. */
	static ActivityController<Device_add> addIcon(Activity list) {
		// Device_add is built from the intent the list actually started, so it receives the same
		// extras and request as in the app.
		list.findViewById(R.id.device_add).performClick();
		return Robolectric.buildActivity(Device_add.class, shadowOf(list).getNextStartedActivity()).setup();
	}

	/** The list once the add screens have closed: it gets their result and starts itself anew. */
	static Activity listAfter(Activity list, Activity add) {
		// Hands the list a cancelled result for the add screen. The list reacts by starting a new
		// copy of itself, which is built and returned.
		shadowOf(list).receiveResult(add.getIntent(), Activity.RESULT_CANCELED, null);
		return Robolectric.buildActivity(SmartDoorMainActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
	}

	/** The status text of the listed device of this name, or null. */
	static String status(Activity list, String name) {
		GridView grid = list.findViewById(R.id.camGridView);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// Each cell is built fresh with a null convertView, so its name and status come from
			// the adapter's current data.
			View cell = grid.getAdapter().getView(i, null, grid);
			if (((TextView) cell.findViewById(R.id.device_name)).getText().toString().equals(name)) {
				return ((TextView) cell.findViewById(R.id.camera_sts)).getText().toString();
			}
		}
		return null;
	}

	/** The device of this CID on demo's account at the cloud, or null. */
	static CSCommOuterClass.OwnDev own(String cid) throws Exception {
		for (CSCommOuterClass.OwnDev d : CSCommOuterClass.Account.parseFrom(World.get().cloud.accountData("demo")).getOwnDevList()) {
			if (d.getCid().toStringUtf8().equals(cid)) {
				return d;
			}
		}
		return null;
	}

	private static void save(Device_add add, String cid, String pwd, String name) {
		((EditText) add.findViewById(R.id.edit_cid)).setText(cid);
		((EditText) add.findViewById(R.id.edit_pwd)).setText(pwd);
		((EditText) add.findViewById(R.id.edit_name)).setText(name);
		add.findViewById(R.id.device_save).performClick();
	}

	@Test
	public void deviceIsBoundStoredAndListedWithItsStatus() throws Exception {
		ActivityController<SmartDoorMainActivity> list = deviceList();
		ActivityController<Device_add> add = addIcon(list.get());
		// The CID is typed in lower case; the cloud and client group are then looked up with
		// IZTG000000000001, so the stored CID is upper case.
		save(add.get(), "iztg000000000001", "123456", "车库");
		assertTrue(add.get().isFinishing());
		add.pause().stop();
		assertEquals("车库", own("IZTG000000000001").getName().toStringUtf8());
		assertTrue(SSUDPClientGroup.containsCID("IZTG000000000001"));

		final Activity again = listAfter(list.get(), add.get());
		// The new device's client has to connect before its status shows 在线, so the main looper is
		// run until then, for up to 5 seconds.
		TestRun.until(() -> "在线".equals(status(again, "车库")), 5000);
	}

	@Test
	public void formChecksAndAListedCidBindNothing() throws Exception {
		ActivityController<Device_add> add = addIcon(deviceList().get());
		// A CID of 15 characters is rejected for its length.
		save(add.get(), "IZTG00000000001", "123456", "车库");
		assertEquals(add.get().getString(R.string.str_cid_lens_err), ShadowToast.getTextOfLatestToast());
		// A 4-character password is rejected for its length.
		save(add.get(), "IZTG000000000001", "1234", "车库");
		assertEquals(add.get().getString(R.string.str_userpwd_lens_err), ShadowToast.getTextOfLatestToast());
		// An empty name is rejected, and the screen stays open with nothing bound.
		save(add.get(), "IZTG000000000001", "123456", "");
		assertEquals(add.get().getString(R.string.str_devicename_null), ShadowToast.getTextOfLatestToast());
		assertFalse(add.get().isFinishing());
		assertNull(own("IZTG000000000001"));

		// This CID is already on the list, so saving only shows the exists toast, and its cloud
		// name stays 门口机.
		save(add.get(), "D1OMK00000000001", "123456", "新名字");
		assertEquals(add.get().getString(R.string.str_cid_exist), ShadowToast.getTextOfLatestToast());
		assertEquals("门口机", own("D1OMK00000000001").getName().toStringUtf8());
		add.pause().stop();
	}

	@Test
	public void listFillsAgainWhenTheUserComesBack() throws Exception {
		Device lock = World.get().device("BHBLE00000000001");
		// The lock is offline when the screen first opens, so the first scan cannot find it.
		lock.setOnline(false);
		final ActivityController<Device_add> add = addIcon(deviceList().get());
		// Leaving and returning to the screen must start a new scan, which now sees the lock once
		// it is back online.
		add.pause().stop().restart().resume();
		lock.setOnline(true);
		TestRun.until(() -> {
			ListView rows = add.get().findViewById(R.id.scanListView);
			boolean listed = false;
			for (int i = 0; i < rows.getAdapter().getCount(); i++) {
				View row = rows.getAdapter().getView(i, null, rows);
				// |= keeps the flag true once any row matches.
				listed |= ((Button) row.findViewById(R.id.add_cid)).getText().toString().equals("BHBLE00000000001*");
			}
			return listed;
		}, 5000);
		add.pause().stop();
	}
}
