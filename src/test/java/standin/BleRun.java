package standin;

import android.os.Looper;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import www.glinkwin.com.glink.SYWBle.SYWBle;

import static org.robolectric.Shadows.shadowOf;

/** The BLE side of a test run: a new SYWBle on this test's Bluetooth, a main looper kept in real time. */
public class BleRun {

	/** Forgets the app's SYWBle of an earlier test (it holds that test's Bluetooth adapter). */
	static void reset() {
		try {
			Field singleton = SYWBle.class.getDeclaredField("singleton");
			singleton.setAccessible(true);
			SYWBle old = (SYWBle) singleton.get(null);
			if (old != null) {
				old.setHandler(null);
			}
			singleton.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Runs the main looper's tasks one by one, its clock following real time (the app's delayed
	 * posts and its own threads' sleeps), until the condition holds; fails after the given ms.
	 */
	public static void until(Callable<Boolean> condition, long ms) throws Exception {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		long end = System.currentTimeMillis() + ms;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for the app");
			}
			if (main.isIdle()) {
				Thread.sleep(5);
				ShadowSystemClock.advanceBy(5, TimeUnit.MILLISECONDS);
			} else {
				main.runOneTask();
			}
		}
	}
}
