/*
 * Writes each field of an rtmsg.lst record into SSUDPRTMSG's buffer at its offset and checks that
 * buffer2member reads each one back.
 */
package www.glinkwin.com.glink.ssudp;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import www.glinkwin.com.glink.common.JCType;

import static org.junit.Assert.assertEquals;

/** The rtmsg.lst record: four ints, then three 64-byte texts ended by a 0 byte or the field's end. */
public class SSUDPRTMSGTest {

	@Test
	public void fieldsAtTheirOffsetsAndTextsEndAtZeroOrFieldEnd() {
		SSUDPRTMSG r = new SSUDPRTMSG();
		// 208 bytes: four 4-byte ints (16 bytes), then three 64-byte texts at offsets 16, 80 and
		// 144.
		assertEquals(208, r.buffer.length);
		JCType.int2byte(1577872800, r.buffer, 0);
		JCType.int2byte(2, r.buffer, 4);
		JCType.int2byte(1577873000, r.buffer, 8);
		JCType.int2byte(3000, r.buffer, 12);
		byte[] text = "有人按门铃".getBytes(StandardCharsets.UTF_8);
		System.arraycopy(text, 0, r.buffer, 16, text.length);
		byte[] image = new byte[64];
		// The image name fills all 64 bytes with no 0 byte, so it must end at the field's end
		// rather than run into the video name.
		Arrays.fill(image, (byte) 'a');
		System.arraycopy(image, 0, r.buffer, 80, 64);
		System.arraycopy("v.dat".getBytes(), 0, r.buffer, 144, 5);
		r.buffer2member();

		assertEquals(1577872800, r.file_date);
		assertEquals(2, r.type);
		assertEquals(1577873000, r.date);
		assertEquals(3000, r.video_offset);
		assertEquals("有人按门铃", r.msgtext);
		assertEquals(new String(image), r.imageName);
		assertEquals("v.dat", r.videoName);
	}
}
