/*
 * Builds notify buffers by hand: a 12-byte header of command, message id and stated body length,
 * then the body text. It checks that SSUDPClientNotify reads them and that SSUDPUpdate takes the
 * lens angle and version from the body.
 */
package www.glinkwin.com.glink.ssudp;

import org.junit.Test;

import www.glinkwin.com.glink.common.JCType;

import static org.junit.Assert.assertEquals;

/** The notify header that the grids read the device's info and alarm message id from. */
public class SSUDPClientNotifyTest {

	private static byte[] notify(int cmd, int msgid, String text, int statedLength) {
		byte[] buf = new byte[12 + text.length()];
		JCType.int2byte(cmd, buf, 0);
		JCType.int2byte(msgid, buf, 4);
		JCType.int2byte(statedLength, buf, 8);
		System.arraycopy(text.getBytes(), 0, buf, 12, text.length());
		return buf;
	}

	@Test
	public void infoNotifyGivesCommandMessageIdAndTheInfoFields() {
		// The body is 26 bytes, "version=20200101\n" being 17 and "lens=180\n" 9, which matches
		// the stated length.
		byte[] buf = notify(SSUDPConst.MSG_NOTIFY_INFO, 7, "version=20200101\nlens=180\n", 26);
		SSUDPClientNotify n = new SSUDPClientNotify();
		n.byte2member(buf, buf.length);
		assertEquals(1, n.cmd);
		assertEquals(7, n.msgid);
		assertEquals(180, SSUDPUpdate.getLensAngle(n.buffer, n.msgOffset, n.msgLens));
		assertEquals("20200101", SSUDPUpdate.getInstance().getVersion(n.buffer, n.msgOffset, n.msgLens));
	}

	@Test
	public void notifyShorterThanItsStatedLengthHasNoCommand() {
		// The stated 50 bytes exceed the 7 present, and an 8-byte buffer is shorter than the
		// header, so both leave cmd at 0.
		byte[] buf = notify(SSUDPConst.MSG_NOTIFY_INFO, 7, "lens=90", 50);
		SSUDPClientNotify n = new SSUDPClientNotify();
		n.byte2member(buf, buf.length);
		assertEquals(0, n.cmd);
		n.byte2member(new byte[8], 8);
		assertEquals(0, n.cmd);
	}

	@Test(expected = NumberFormatException.class)
	public void infoWithoutLensAngleThrowsAsTheGridsExpect() {
		byte[] buf = notify(SSUDPConst.MSG_NOTIFY_INFO, 1, "version=1\n", 10);
		SSUDPUpdate.getLensAngle(buf, 12, 10);
	}
}
