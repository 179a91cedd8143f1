/*
 * Reads a device's config record over its access point through DeviceConfig, which reports
 * progress by posting message codes to the given Handler. The test then checks modifyConfig's
 * return codes for three candidate configs and the CRC routine. The handler collects each msg.what
 * into a CopyOnWriteArrayList so the polling reads and the handler's adds can overlap.
 */
package www.glinkwin.com.glink.ui;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.DeviceAP;
import standin.TestRun;
import standin.World;
import www.glinkwin.com.glink.Utils.Utils;
import www.glinkwin.com.glink.usrmgr.WifiMgr;

import static org.junit.Assert.assertEquals;

/** DeviceConfig on a device's access point: the record read into its fields, a new config's rules, the CRC. */
@RunWith(RobolectricTestRunner.class)
public class DeviceConfigTest {

	@Before
	public void setUp() {
		TestRun.reset();
	}

	@Test
	public void recordIsReadIntoItsFieldsAndANewConfigWantsItsValues() throws Exception {
		// The device's access point is opened and then joined, so DeviceConfig has a device to
		// read from.
		DeviceAP.open(World.get().device("CAM1800000000001"));
		WifiMgr.apConnect(RuntimeEnvironment.getApplication(), "CAM1800000000001");
		final List<Integer> got = new CopyOnWriteArrayList<Integer>();
		DeviceConfig config = new DeviceConfig(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				got.add(msg.what);
			}
		});
		// The read is asynchronous; MSG_GET_CONFIG arriving at the handler marks the record as
		// parsed.
		config.getConfig();
		TestRun.until(() -> got.contains(DeviceConfig.MSG_GET_CONFIG), 5000);
		config.destroy();
		assertEquals("CAM1800000000001", new String(config.cid));
		// pwd is a byte buffer, and only its first pwd_lens bytes hold the password.
		assertEquals("123456", new String(config.pwd, 0, config.pwd_lens));

		byte[] bssid = new byte[6];
		// -2: a seven-character password is refused.
		assertEquals(-2, config.modifyConfig("CAM1800000000001", "1234567", "HomeNet".getBytes(), "wifi-secret", bssid));
		// 0: a 15-character CID, one short of the device's 16, is refused even with an
		// eight-character password.
		assertEquals(0, config.modifyConfig("CAM180000000001", "12345678", "HomeNet".getBytes(), "wifi-secret", bssid));
		// 1: a full 16-character CID with an eight-character password is accepted.
		assertEquals(1, config.modifyConfig("CAM1800000000001", "12345678", "HomeNet".getBytes(), "wifi-secret", bssid));
		// CRC-16/CCITT-FALSE, which the device checks a written record with: its check value
		assertEquals((short) 0x29B1, Utils.crc16("123456789".getBytes(), 0, 9));
	}
}
