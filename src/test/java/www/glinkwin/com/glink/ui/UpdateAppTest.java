/*
 * Gives the camera firmware 20190101, logs in owning it, and expects the device list to start
 * UpdateApp by itself. updateScreenTexts records each text set on the update status view until an
 * expected last text appears, so each test compares the whole sequence in order. The first test
 * expects unpacking then success, and the client's device reporting 20200101, before back closes
 * the screen. The second makes the device refuse the image and expects failure with the version
 * unchanged.
 */
package www.glinkwin.com.glink.ui;

import android.app.Activity;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.TestRun;
import standin.World;
import www.doorway.com.omker.R;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.usrmgr.CSCommOuterClass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A device with older firmware than the app ships is updated from the device list. */
@RunWith(RobolectricTestRunner.class)
public class UpdateAppTest {
	private static final String CID = "CAM0000000000001";
	private UpdateApp update;

	@Before
	public void setUp() {
		TestRun.reset();
		// Set before the device list is built, so the firmware is older from the moment the device
		// is first seen.
		World.get().device(CID).version = "20190101";
		TestRun.loggedIn(CSCommOuterClass.Account.newBuilder().addOwnDev(TestRun.own(CID, "123456", "客厅")).build());
	}

	/** Opens the device list and the update screen that it starts; returns the texts it shows. */
	private List<String> updateScreenTexts(String last) throws Exception {
		final Activity main = Robolectric.buildActivity(SmartDoorMainActivity.class).setup().get();
		// Waits up to 5000 ms for the device list to start a screen, which must be UpdateApp.
		TestRun.until(() -> shadowOf(main).peekNextStartedActivity() != null, 5000);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(UpdateApp.class.getName(), intent.getComponent().getClassName());
		// Only create is run; the watcher is attached right after, and any text set before that
		// would be missing from the list.
		update = Robolectric.buildActivity(UpdateApp.class, intent).create().get();
		final List<String> shown = new ArrayList<String>();
		((TextView) update.findViewById(R.id.textViewUpdate)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			public void afterTextChanged(Editable s) {
				shown.add(s.toString());
			}
		});
		// Returns once the last text arrives, with every text shown before it kept in order.
		TestRun.until(() -> shown.contains(last), 5000);
		return shown;
	}

	@Test
	public void olderDeviceTakesTheShippedFirmware() throws Exception {
		assertEquals(Arrays.asList("正在解压...", "升级成功"), updateScreenTexts("升级成功"));
		// Version 20200101 on the client at index 0 shows the device took the firmware the app
		// ships.
		TestRun.until(() -> "20200101".equals(SSUDPClientGroup.objectOfIndex(0).device.version), 5000);
		update.findViewById(R.id.back).performClick();
		assertTrue(update.isFinishing());
	}

	@Test
	public void refusedImageShowsFailure() throws Exception {
		World.get().device(CID).update.refuse = true;
		assertEquals(Arrays.asList("正在解压...", "升级失败"), updateScreenTexts("升级失败"));
		// A refused image must leave the device on its old firmware.
		assertEquals("20190101", World.get().device(CID).version);
	}
}
