/*
 * Scans for BLE doors through the instance from SYWBle.getInstance and records each message on a
 * main-looper handler as its what code followed by its BLE_NAME bytes. The test enables scanning
 * and waits for the found report of the door BHBLE00000000001. It then takes that door offline in
 * World and waits for the lost report.
 */
package www.glinkwin.com.glink.SYWBle;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.BleRun;
import standin.TestRun;
import standin.World;

/** The device list's handler hears of a BLE door in reach (96) and of its loss (95). */
@RunWith(RobolectricTestRunner.class)
public class SYWBleTest {

	@Before
	public void setUp() throws Exception {
		TestRun.reset();
	}

	@Test
	public void scanReportsDoorFoundThenLost() throws Exception {
		final List<String> heard = new ArrayList<String>();
		// Each entry reads like "96 BHBLE00000000001*": the code, a space, then the name bytes
		// exactly as sent.
		Handler grid = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				heard.add(msg.what + " " + new String(msg.getData().getByteArray("BLE_NAME")));
			}
		};
		// as the grids do when they show
		SYWBle ble = SYWBle.getInstance(RuntimeEnvironment.getApplication());
		ble.setHandler(grid);
		ble.scanEnable(true);
		BleRun.until(() -> heard.contains("96 BHBLE00000000001*"), 5000);

		World.get().device("BHBLE00000000001").setOnline(false);
		BleRun.until(() -> heard.contains("95 BHBLE00000000001*"), 15000);
		// The handler is cleared and the scan stopped so the shared instance adds nothing to this
		// test's list afterwards.
		ble.setHandler(null);
		ble.scanEnable(false);
	}
}
