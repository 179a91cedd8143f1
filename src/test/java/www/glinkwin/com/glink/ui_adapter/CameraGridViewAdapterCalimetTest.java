/*
 * Sets ObveRa_2 to its CALIMET type before each test, logs in owning two cameras and builds the
 * device list. For the second grid cell, tap clicks one control, waits up to a second for a
 * started screen and checks that it was given device_position 1. The test expects play to open
 * SYWMediaPlayer, the cloud disk control Cloud_disk and the settings control Device_Setting.
 */
package www.glinkwin.com.glink.ui_adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ObveRa.ObveRa_2;
import standin.TestRun;
import www.doorway.com.omker.R;
import www.glinkwin.com.glink.SYWMedia.SYWMediaPlayer;
import www.glinkwin.com.glink.ui.Cloud_disk;
import www.glinkwin.com.glink.ui.Device_Setting;
import www.glinkwin.com.glink.ui.SmartDoorMainActivity;
import www.glinkwin.com.glink.usrmgr.CSCommOuterClass;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** CALIMET: the grid's play, cloud disk and settings controls open their screens. */
@RunWith(RobolectricTestRunner.class)
public class CameraGridViewAdapterCalimetTest {

	@Before
	public void setUp() {
		TestRun.reset();
		// The type is set first and init is called after it, so init works from CALIMET.
		ObveRa_2.type = ObveRa_2.CALIMET;
		ObveRa_2.init();
	}

	private static Intent tap(Activity main, View cell, int id) throws Exception {
		cell.findViewById(id).performClick();
		// peek leaves the intent in place for the get below, and that get takes it so the next tap
		// sees only its own start.
		TestRun.until(() -> shadowOf(main).peekNextStartedActivity() != null, 1000);
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(1, next.getIntExtra("device_position", -1));
		return next;
	}

	@Test
	public void calimetGridControlsOpenPlayCloudDiskAndSettings() throws Exception {
		TestRun.loggedIn(CSCommOuterClass.Account.newBuilder()
				.addOwnDev(TestRun.own("CAM0000000000001", "123456", "客厅"))
				.addOwnDev(TestRun.own("CAM1800000000001", "123456", "车库")).build());
		Activity main = Robolectric.buildActivity(SmartDoorMainActivity.class).setup().get();
		GridView grid = (GridView) main.findViewById(R.id.camGridView);
		// The second cell is used so that a device_position of 1 shows the cell's own index is
		// passed, not 0.
		View cell = grid.getAdapter().getView(1, null, grid);

		assertEquals(SYWMediaPlayer.class.getName(), tap(main, cell, R.id.image_play).getComponent().getClassName());
		assertEquals(Cloud_disk.class.getName(), tap(main, cell, R.id.cloud_disk).getComponent().getClassName());
		assertEquals(Device_Setting.class.getName(), tap(main, cell, R.id.device_setting).getComponent().getClassName());
	}
}
