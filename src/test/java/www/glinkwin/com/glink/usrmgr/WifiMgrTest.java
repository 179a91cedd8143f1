package www.glinkwin.com.glink.usrmgr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WifiMgrTest {

	/** A device's access point is named by its CID; WifiInfo gives the name in quotes. */
	@Test
	public void deviceAccessPointsAreTheNetworksNamedByACid() {
		assertTrue(WifiMgr.wifiAPFilter("CAM1800000000001"));
		assertTrue(WifiMgr.wifiAPFilter("\"D1OMK00000000001\""));
		assertFalse(WifiMgr.wifiAPFilter("HomeNet"));
		assertFalse(WifiMgr.wifiAPFilter("cam1800000000001"));
		assertFalse(WifiMgr.wifiAPFilter("CAM18000000000012"));
		assertFalse(WifiMgr.wifiAPFilter("CAM-800000000001"));
	}
}
