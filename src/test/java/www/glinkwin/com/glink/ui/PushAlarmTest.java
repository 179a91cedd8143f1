/*
 * Drives the device list with ObveRa_2.PUSH_ENABLE set to 1, starts the service that the main
 * screen asks for, and waits until World's push side has registered the BLE door's CID. The first
 * test raises an alarm. It checks that the grid cell's name gains the (Alarm!) suffix, the
 * vibrator runs, the R.raw.aa player plays and the main screen is started again. It then taps the
 * cell and expects the sound released, the vibration cancelled and the name restored. The second
 * test raises two alarms a second apart and checks that one tap ends them with no thread throwing.
 */
package www.glinkwin.com.glink.ui;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.widget.GridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ObveRa.ObveRa_2;
import standin.TestRun;
import standin.World;
import www.doorway.com.omker.R;
import www.glinkwin.com.glink.usrmgr.CSCommOuterClass;
import www.push.MyService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static www.glinkwin.com.glink.ui.DeviceListTest.cell;

/** With push on, a device's alarm comes through the push service and a tap on it stops it. */
@RunWith(RobolectricTestRunner.class)
public class PushAlarmTest {

	@Before
	public void setUp() {
		TestRun.reset();
	}

	@Test
	public void pushAlarmSoundsOpensTheListAndFlagsTheDeviceUntilTapped() throws Exception {
		// Set before the main screen is built, because building that screen must start the service
		// that is taken from it below.
		ObveRa_2.PUSH_ENABLE = 1;
		// a BLE door has no network link from the app, so only the push brings its alarm
		TestRun.loggedIn(CSCommOuterClass.Account.newBuilder()
				.addOwnDev(TestRun.own("BHBLE00000000001", "123456", "门锁")).build());
		final List<MediaPlayer> players = new CopyOnWriteArrayList<MediaPlayer>();
		// Records every MediaPlayer the app creates so the alarm sound can be found by its
		// resource id later; the list is copy-on-write so the listener can add while the test
		// streams over it.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		Activity main = Robolectric.buildActivity(SmartDoorMainActivity.class).setup().get();
		// Robolectric only records that the main screen started MyService, so the test builds the
		// service from that intent and delivers one start command itself.
		Robolectric.buildService(MyService.class, shadowOf(main).getNextStartedService()).create().startCommand(0, 1);
		// The alarm is raised only after the device is registered with the push side, so the push
		// has somewhere to go.
		TestRun.until(() -> World.get().push.registered.containsKey("BHBLE00000000001"), 3000);

		World.get().device("BHBLE00000000001").raiseAlarm();
		final GridView grid = (GridView) main.findViewById(R.id.camGridView);
		// Everything checked below happens after the pushed alarm has reached the grid and changed
		// the cell's name.
		TestRun.until(() -> cell(grid, 0, R.id.device_name).equals("门锁(Alarm!)"), 3000);
		Vibrator vibrator = (Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE);
		assertTrue(shadowOf(vibrator).isVibrating());
		// Picks, among all created players, the one whose source is R.raw.aa; get throws if no
		// such player was made.
		MediaPlayer sound = players.stream().filter(p -> shadowOf(p).getSourceResId() == R.raw.aa).findFirst().get();
		assertTrue(sound.isPlaying());
		// The alarm brings the main screen forward by starting it again.
		assertEquals(SmartDoorMainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// Clicks the background image of a freshly built view for position 0, the way a tap on the
		// cell would.
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.image_backgroud).performClick();
		// END is the state a released player reaches, so the sound has to be released and not only
		// paused.
		TestRun.until(() -> shadowOf(sound).getState() == ShadowMediaPlayer.State.END, 2000);
		assertTrue(shadowOf(vibrator).isCancelled());
		assertEquals("门锁", cell(grid, 0, R.id.device_name));
	}

	@Test
	public void aSecondAlarmWhileTheFirstSoundsStopsWithIt() throws Exception {
		// Exceptions thrown on any thread are collected here instead of ending the run, and the
		// previous handler is restored before the asserts.
		final List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
		ObveRa_2.PUSH_ENABLE = 1;
		TestRun.loggedIn(CSCommOuterClass.Account.newBuilder()
				.addOwnDev(TestRun.own("BHBLE00000000001", "123456", "门锁")).build());
		final Activity main = Robolectric.buildActivity(SmartDoorMainActivity.class).setup().get();
		Robolectric.buildService(MyService.class, shadowOf(main).getNextStartedService()).create().startCommand(0, 1);
		TestRun.until(() -> World.get().push.registered.containsKey("BHBLE00000000001"), 3000);
		for (int i = 0; i < 2; i++) {
			Thread.sleep(1100); // a push carries its date in seconds
			World.get().device("BHBLE00000000001").raiseAlarm();
			// getNextStartedActivity also consumes the intent, so the second pass waits for a new
			// start caused by the second alarm.
			TestRun.until(() -> shadowOf(main).getNextStartedActivity() != null, 3000);
		}
		final GridView grid = (GridView) main.findViewById(R.id.camGridView);
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.image_backgroud).performClick();
		// Half a second for the app to stop both sounds; any throw in that time lands in crashes.
		Thread.sleep(500);
		Thread.setDefaultUncaughtExceptionHandler(before);
		// Comparing the list as text puts any caught exception into the failure message.
		assertEquals("[]", crashes.toString());
		assertTrue(shadowOf((Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE)).isCancelled());
	}
}
