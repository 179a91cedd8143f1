/*
 * Writes two frames to a temp file and closes it. The test then reads the whole file as
 * little-endian and checks header fields at fixed offsets, the movi list with its two chunks, and
 * the idx1 entries that point back into movi.
 */
package www.glinkwin.com.glink.AviFileVideo;

import org.junit.Test;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;

/** The AVI layout that AviFilePlayer reads back: headers, '00dc' chunks padded even, idx1. */
public class AviWriterTest {

	private static String fourcc(ByteBuffer b, int at) {
		return new String(b.array(), at, 4);
	}

	@Test
	public void framesGoIntoMoviWithHeadersAndIndexMatchingAtClose() throws Exception {
		File f = File.createTempFile("rec", ".avi");
		AviWriter avi = new AviWriter(f.getPath(), 320, 240, 15);
		// The first frame is the slice at offset 1 with length 3, giving {1, 2, 3}, marked as a
		// key frame. The second frame is all four bytes and is not a key frame.
		avi.writeFrame(new byte[] {9, 1, 2, 3, 9}, 1, 3, true);
		avi.writeFrame(new byte[] {4, 5, 6, 7}, 0, 4, false);
		avi.close();
		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(f.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		f.delete();

		assertEquals("RIFF", fourcc(b, 0));
		assertEquals(b.capacity() - 8, b.getInt(4));
		assertEquals("AVI ", fourcc(b, 8));
		assertEquals("avih", fourcc(b, 24));
		// Microseconds per frame at 15 fps: 1000000 / 15 = 66666.
		assertEquals(1000000 / 15, b.getInt(32));
		assertEquals(2, b.getInt(48));
		assertEquals(320, b.getInt(64));
		assertEquals(240, b.getInt(68));
		assertEquals("vids", fourcc(b, 108));
		assertEquals(15, b.getInt(132));
		assertEquals(2, b.getInt(140));
		assertEquals("strf", fourcc(b, 164));
		assertEquals(AviWriter.FOURCC, fourcc(b, 188));

		int movi = AviWriter.HEADER_SIZE - 4;
		assertEquals("movi", fourcc(b, movi));
		// movi list size: 4 for the 'movi' tag, plus 12 for the first chunk (8 header + 3 data + 1
		// pad), plus 12 for the second (8 header + 4 data).
		assertEquals(4 + 12 + 12, b.getInt(movi - 4));
		assertEquals("00dc", fourcc(b, movi + 4));
		assertEquals(3, b.getInt(movi + 8));
		// The first chunk's data sits at movi+12..14, so movi+14 holds its last byte, 3, and
		// movi+15 is the zero pad that keeps the length even.
		assertEquals(3, b.get(movi + 14));
		assertEquals(0, b.get(movi + 15));
		assertEquals("00dc", fourcc(b, movi + 16));
		// The second chunk's data runs from movi+24 to movi+27 and ends with 7; it needs no pad.
		assertEquals(7, b.get(movi + 27));

		int idx = movi + 28;
		assertEquals("idx1", fourcc(b, idx));
		assertEquals(32, b.getInt(idx + 4));
		// Each idx1 entry is 16 bytes: fourcc, flags, offset and size. The first entry carries the
		// AVI key-frame flag 0x10, and its offset 4 is measured from the 'movi' tag.
		assertEquals(0x10, b.getInt(idx + 12));
		assertEquals(4, b.getInt(idx + 16));
		// The second entry has no flags, and its offset 16 is where its '00dc' chunk starts
		// relative to 'movi'.
		assertEquals(0, b.getInt(idx + 28));
		assertEquals(16, b.getInt(idx + 32));
		assertEquals(4, b.getInt(idx + 36));
		// The file ends right after the index: 8 bytes of idx1 header plus 32 bytes of entries.
		assertEquals(idx + 40, b.capacity());
	}
}
