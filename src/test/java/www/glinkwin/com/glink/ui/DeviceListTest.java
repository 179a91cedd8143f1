/*
 * Logs in with three owned devices and one shared from another account, then takes one device
 * offline. The test checks each grid cell's status text, the names and the shared device's
 * customer. It then raises two alarms and checks the unread count shown in the name. cell is also
 * used by other tests: it asks the adapter for a fresh view at a position and reads one TextView,
 * so it reflects the adapter's current data.
 */
package www.glinkwin.com.glink.ui;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.google.protobuf.ByteString;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.TestRun;
import standin.World;
import www.doorway.com.omker.R;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.usrmgr.CSCommOuterClass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The device list after login shows the account's devices as their device stand-ins are. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {

	@Before
	public void setUp() {
		TestRun.reset();
	}

	static String cell(GridView grid, int position, int id) {
		View cell = grid.getAdapter().getView(position, null, grid);
		return ((TextView) cell.findViewById(id)).getText().toString();
	}

	@Test
	public void listShowsEachDeviceWithItsLinkAndAlarms() throws Exception {
		// Grid order follows the account: the three owned devices at 0 to 2, then the shared one
		// at 3.
		TestRun.loggedIn(CSCommOuterClass.Account.newBuilder()
				.addOwnDev(TestRun.own("D1OMK00000000001", "123456", "门口"))
				.addOwnDev(TestRun.own("CAM0000000000001", "654321", "客厅"))
				.addOwnDev(TestRun.own("CAM1800000000001", "123456", "车库"))
				.addShareDevFrom(CSCommOuterClass.ShareDev.newBuilder().setCid(ByteString.copyFromUtf8("D2TXD00000000001"))
						.setPwd(ByteString.copyFromUtf8("123456")).setName(ByteString.copyFromUtf8("大门"))
						.setCustomer(ByteString.copyFromUtf8("13900000002")))
				.build());
		// Taken offline before the screen is built, so cell 2 is expected to read offline.
		World.get().device("CAM1800000000001").setOnline(false);

		Activity main = Robolectric.buildActivity(SmartDoorMainActivity.class).setup().get();
		final GridView grid = (GridView) main.findViewById(R.id.camGridView);

		assertEquals(4, grid.getAdapter().getCount());
		// Polls up to 15 s until every status matches and device 0 has reported a version, which
		// arrives only after it connects.
		TestRun.until(() -> cell(grid, 0, R.id.camera_sts).equals("在线")
				&& cell(grid, 1, R.id.camera_sts).equals("密码错误")
				&& cell(grid, 2, R.id.camera_sts).equals("离线")
				&& cell(grid, 3, R.id.camera_sts).equals("在线")
				&& SSUDPClientGroup.objectOfIndex(0).device.version.length() > 0, 15000);
		assertEquals("门口", cell(grid, 0, R.id.device_name));
		assertEquals("大门", cell(grid, 3, R.id.device_name));
		// The sharing account's number is kept as the shared device's customer.
		assertEquals("13900000002", SSUDPClientGroup.objectOfIndex(3).device.customer);

		World.get().device("D1OMK00000000001").raiseAlarm();
		World.get().device("D1OMK00000000001").raiseAlarm();
		// Two alarms make the name end in a count of 2.
		TestRun.until(() -> cell(grid, 0, R.id.device_name).equals("门口 新报警[2]"), 15000);

		// The first back press only shows a toast and leaves the screen running.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
	}
}
