/*
 * Runs every brand type from SMARTDOOR to AIDOOR, except ZHONGTIAN, through its lock-pattern
 * screens, the main device grid and each screen a device tile opens. Each activity only has to
 * build with a content view. ZHONGTIAN has its own test: password login must lead to
 * ZTSmartDoorMainActivity, its device screens must include the garage-door ones, and the add
 * button must open Wi-Fi configuration. Every opened controller is collected in one list, and
 * close tears them all down so one brand's activities are gone before the next brand starts.
 */
package www.glinkwin.com.glink.ui;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ObveRa.ObveRa_2;
import standin.TestRun;
import standin.World;
import www.doorway.com.omker.R;
import www.glinkwin.com.glink.BindDevice.DeviceWifiConfig;
import www.glinkwin.com.glink.Login.LockPatternLogin;
import www.glinkwin.com.glink.Login.PasswdLoginTest;
import www.glinkwin.com.glink.Login.SetLockPattern;
import www.glinkwin.com.glink.realvideo.IOTZTTX433;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.usrmgr.CSCommOuterClass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each brand's screens open with its own layouts; ZHONGTIAN logs in to its own main screen. */
@RunWith(RobolectricTestRunner.class)
public class BrandScreensTest {

	/**
	 * Resets shared state before switching brand, so each brand starts from the same fresh world.
	 */
	private static void brand(int type) {
		TestRun.reset();
		ObveRa_2.type = type;
		ObveRa_2.init();
	}

	/**
	 * Builds and sets up the screen and records its controller for later teardown. If the screen
	 * has no content view, the check fails with the screen's simple name.
	 */
	private static <T extends Activity> T open(Class<T> screen, Intent intent, List<ActivityController<?>> opened) {
		ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
		opened.add(c);
		assertTrue(screen.getSimpleName(), c.get().findViewById(android.R.id.content) != null);
		return c.get();
	}

	@SuppressWarnings("unchecked")
	private static Activity openNext(Activity from, List<ActivityController<?>> opened) throws Exception {
		// Follows whatever the previous screen started. A tap that starts nothing gives null
		// rather than a failure.
		Intent next = shadowOf(from).getNextStartedActivity();
		return next == null ? null : open((Class<Activity>) Class.forName(next.getComponent().getClassName()), next, opened);
	}

	/** The main screen of the brand, the devices online, and each device's picture tapped. */
	private static Activity openDeviceScreens(Class<? extends Activity> mainScreen, List<ActivityController<?>> opened) throws Exception {
		Activity main = open(mainScreen, null, opened);
		GridView grid = (GridView) main.findViewById(R.id.camGridView);
		// Waits up to 8000 ms until every client is connected. BLE devices are not waited on.
		TestRun.until(() -> {
			for (SSUDPClient c : SSUDPClientGroup.clientArrayList) {
				if (!c.isConnected && !c.bleDevice.isBle) return false;
			}
			return true;
		}, 8000);
		// Each tile's picture is tapped on a freshly made row view, and whatever that tap starts
		// is opened and recorded.
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			grid.getAdapter().getView(i, null, grid).findViewById(R.id.image_backgroud).performClick();
			openNext(main, opened);
		}
		return main;
	}

	private static void close(List<ActivityController<?>> opened) {
		for (ActivityController<?> c : opened) {
			// Controllers are torn down in pause, stop, destroy order, and then the list is
			// emptied for the next brand.
			c.pause().stop().destroy();
		}
		opened.clear();
	}

	@Test
	public void everyBrandOpensItsLoginPatternMainAndDeviceScreens() throws Exception {
		List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();
		// Relies on the brand constants forming one contiguous range from SMARTDOOR to AIDOOR.
		for (int type = ObveRa_2.SMARTDOOR; type <= ObveRa_2.AIDOOR; type++) {
			if (type == ObveRa_2.ZHONGTIAN) continue;
			brand(type);
			PasswdLoginTest.newLogin();
			open(LockPatternLogin.class, null, opened);
			open(SetLockPattern.class, null, opened);
			// Four owned devices with different CID prefixes give the grid four tiles to tap.
			TestRun.loggedIn(CSCommOuterClass.Account.newBuilder()
					.addOwnDev(TestRun.own("D1OMK00000000001", "123456", "门口"))
					.addOwnDev(TestRun.own("D2TXD00000000001", "123456", "大门"))
					.addOwnDev(TestRun.own("BHBLE00000000001", "123456", "锁"))
					.addOwnDev(TestRun.own("CAM0000000000001", "123456", "客厅")).build());
			openDeviceScreens(SmartDoorMainActivity.class, opened);
			// Six or more screens means the two pattern screens, the main screen and at least
			// three screens reached from tiles.
			assertTrue("brand " + type, opened.size() >= 6);
			close(opened);
		}
	}

	@Test
	public void zhongtianLogsInToItsMainScreenAndReachesTheGarageDoor() throws Exception {
		brand(ObveRa_2.ZHONGTIAN);
		// The garage device is bound to the demo account in the cloud before login, so the main
		// screen can list it.
		World.get().cloud.bindDevice("demo", "IZTG000000000001", "123456", "车库");
		Intent next = PasswdLoginTest.logInOpensNext("demo", "123456");
		assertEquals(ZTSmartDoorMainActivity.class.getName(), next.getComponent().getClassName());

		List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();
		Activity main = openDeviceScreens(ZTSmartDoorMainActivity.class, opened);
		// The sound folder must hold files once the ZHONGTIAN device screens have opened.
		assertTrue(new File(FilePathManager.soundPath).list().length > 0);
		List<String> screens = new ArrayList<String>();
		for (ActivityController<?> c : opened) screens.add(c.get().getClass().getSimpleName());
		assertTrue(screens.toString(), screens.contains(IOTZTTX433.class.getSimpleName()));
		// BleDoor and RealViewZTTX433 are matched by their simple names as strings.
		assertTrue(screens.toString(), screens.contains("BleDoor"));
		assertTrue(screens.toString(), screens.contains("RealViewZTTX433"));

		// The add button on the main screen must start Wi-Fi configuration.
		main.findViewById(R.id.device_add).performClick();
		assertEquals(DeviceWifiConfig.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		close(opened);
	}
}
