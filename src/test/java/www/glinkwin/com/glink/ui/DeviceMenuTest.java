/*
 * Logs in with one device, waits until it is online with its info loaded, and raises one alarm so
 * its name shows an unread count. It then opens the device's menu from the name bar. The voice,
 * cloud and settings buttons must each start their screen with device_position 0. The message
 * button opens PushMessageList, whose back button sets result code 32768. Passing that code back
 * through the menu to the main screen must clear the count from the name.
 */
package www.glinkwin.com.glink.ui;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.TestRun;
import standin.World;
import www.doorway.com.omker.R;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.usrmgr.CSCommOuterClass;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static www.glinkwin.com.glink.ui.DeviceListTest.cell;

/** A tap on a device's name bar opens its menu, which reaches its four screens. */
@RunWith(RobolectricTestRunner.class)
public class DeviceMenuTest {

	@Before
	public void setUp() {
		TestRun.reset();
	}

	/**
	 * Clicks the button and returns the started screen's class name. The default of -1 makes a
	 * missing device_position extra fail the check.
	 */
	private static String opened(Activity screen, int id) {
		screen.findViewById(id).performClick();
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(0, next.getIntExtra("device_position", -1));
		return next.getComponent().getClassName();
	}

	@Test
	public void menuReachesItsScreensAndTheAlarmListClearsTheUnreadCount() throws Exception {
		TestRun.loggedIn(CSCommOuterClass.Account.newBuilder()
				.addOwnDev(TestRun.own("D1OMK00000000001", "123456", "门口")).build());
		Activity main = Robolectric.buildActivity(SmartDoorMainActivity.class).setup().get();
		final GridView grid = (GridView) main.findViewById(R.id.camGridView);
		// online, and the device's info (with its message id) taken in by the grid
		TestRun.until(() -> cell(grid, 0, R.id.camera_sts).equals("在线")
				&& SSUDPClientGroup.objectOfIndex(0).device.version.length() > 0, 15000);
		World.get().device("D1OMK00000000001").raiseAlarm();
		TestRun.until(() -> cell(grid, 0, R.id.device_name).equals("门口 新报警[1]"), 15000);

		grid.getAdapter().getView(0, null, grid).findViewById(R.id.layout_device_name).performClick();
		// The menu starts after the tap; peeking leaves the intent queued for the next line to
		// take.
		TestRun.until(() -> shadowOf(main).peekNextStartedActivity() != null, 1000);
		// The menu is started for a result, so its intent is taken from the for-result queue.
		Intent menuIntent = shadowOf(main).getNextStartedActivityForResult().intent;
		Activity menu = Robolectric.buildActivity(SmartDoorFunctionDlg.class, menuIntent).setup().get();

		assertEquals(Voice_call.class.getName(), opened(menu, R.id.function_voice));
		assertEquals(Cloud_disk.class.getName(), opened(menu, R.id.function_cloud));
		assertEquals(Device_Setting.class.getName(), opened(menu, R.id.function_setting));
		menu.findViewById(R.id.function_msg).performClick();
		Intent msgIntent = shadowOf(menu).getNextStartedActivity();
		Activity messages = Robolectric.buildActivity(PushMessageList.class, msgIntent).setup().get();
		messages.findViewById(R.id.textViewBack).performClick();
		assertEquals(32768, shadowOf(messages).getResultCode());

		// Results are delivered by hand: first from the message list to the menu, then from the
		// menu to the main screen.
		shadowOf(menu).receiveResult(msgIntent, 32768, null);
		// The menu passes the same code on as its own result.
		assertEquals(32768, shadowOf(menu).getResultCode());
		shadowOf(main).receiveResult(menuIntent, 32768, null);
		// The unread suffix is gone once the main screen receives the code.
		assertEquals("门口", cell(grid, 0, R.id.device_name));
	}
}
