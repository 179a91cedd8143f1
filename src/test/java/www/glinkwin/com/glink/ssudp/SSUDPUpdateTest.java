package www.glinkwin.com.glink.ssudp;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The version rule of the firmware and app updates: numbers between dots, compared as numbers. */
public class SSUDPUpdateTest {

	@Test
	public void versionsCompareNumberByNumber() {
		assertTrue(SSUDPUpdate.isNewer("20200101", "20190101"));
		assertTrue(SSUDPUpdate.isNewer("1.10", "1.9"));
		assertTrue(SSUDPUpdate.isNewer("1.0.1", "1.0"));
		assertFalse(SSUDPUpdate.isNewer("1.0", "1.0.0"));
		assertFalse(SSUDPUpdate.isNewer("1.0", "1.1"));
		assertFalse(SSUDPUpdate.isNewer("20200101", ""));
		assertFalse(SSUDPUpdate.isNewer("2.0", "1.0beta"));
		assertFalse(SSUDPUpdate.isNewer(null, "1.0"));
	}
}
