/*
 * Feeds FFmpeg frames from DeviceVideo.encode, packed back to back. The decoder's return carries a
 * status in its top byte and, for a decoded frame, the position just past that frame in the low
 * bits. A frame whose size differs from the current one first yields 0x02000000 with videow and
 * videoh updated, and the same call made again decodes it. Bitmap decoding instead posts one
 * message per frame to a handler.
 */
package www.glinkwin.com.glink.decoder;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.DeviceVideo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** FFmpeg's status codes: a frame of another size reports the size first, then decodes. */
@RunWith(RobolectricTestRunner.class)
public class FFmpegTest {

	@Test
	public void sizeChangeComesBeforeTheFrameAndBadDataResets() {
		FFmpeg ffmpeg = new FFmpeg(1280, 960, true);
		byte[] a = DeviceVideo.encode(320, 240, 1);
		byte[] two = new byte[2 * a.length];
		System.arraycopy(a, 0, two, 0, a.length);
		System.arraycopy(a, 0, two, a.length, a.length);

		assertEquals(0x02000000, ffmpeg.decoder(two, 0, two.length));
		assertEquals(320, ffmpeg.videow);
		assertEquals(240, ffmpeg.videoh);
		// Each frame is a.length bytes: the first decoded frame ends at a.length, and the second,
		// started at offset a.length, ends at two.length.
		assertEquals(0x01000000 | a.length, ffmpeg.decoder(two, 0, two.length));
		assertEquals(0x01000000 | two.length, ffmpeg.decoder(two, a.length, two.length));
		ffmpeg.getYUVFrame(ffmpeg.y_frame, ffmpeg.u_frame, ffmpeg.v_frame);
		byte[] y = new byte[320 * 240];
		System.arraycopy(ffmpeg.y_frame, 0, y, 0, y.length);
		byte[] expected = new byte[y.length];
		// DeviceVideo's encoding keeps the raw Y plane right after DeviceVideo.HEADER, so the
		// decoded 320x240 Y bytes must equal those bytes.
		System.arraycopy(a, DeviceVideo.HEADER, expected, 0, y.length);
		assertArrayEquals(expected, y);

		// 100 zero bytes are no frame and give -1, after which no frame is ready. Decoding the
		// frame again needs no size report, since 320x240 is still the known size. A second
		// destroy still leaves pobj at 0.
		assertEquals(-1, ffmpeg.decoder(new byte[100], 0, 100));
		assertEquals(0, ffmpeg.getYUVFrame(ffmpeg.y_frame, ffmpeg.u_frame, ffmpeg.v_frame));
		assertEquals(0x01000000 | a.length, ffmpeg.decoder(a, 0, a.length));
		ffmpeg.destroy();
		ffmpeg.destroy();
		assertEquals(0, ffmpeg.pobj);
	}

	@Test
	public void planesGrowForAFrameLargerThan1280x960() {
		FFmpeg ffmpeg = new FFmpeg(1280, 960, true);
		byte[] a = DeviceVideo.encode(1600, 1200, 1);
		assertEquals(0x02000000, ffmpeg.decoder2yuvframe(a, 0, a.length));
		assertEquals(0x01000000 | a.length, ffmpeg.decoder2yuvframe(a, 0, a.length));
		// At 1600x1200 the V plane is 480000 bytes, more than the 307200 a 1280x960 V plane holds,
		// so this copy works only if the planes grew; the V plane is the encoding's last bytes.
		byte[] v = new byte[1600 * 1200 / 4];
		System.arraycopy(ffmpeg.v_frame, 0, v, 0, v.length);
		byte[] expected = new byte[v.length];
		System.arraycopy(a, a.length - v.length, expected, 0, v.length);
		assertArrayEquals(expected, v);
		ffmpeg.destroy();
	}

	@Test
	public void bitmapDecodingFollowsTheFrameSizeAndReportsEachFrame() {
		FFmpeg ffmpeg = new FFmpeg(320, 240);
		ffmpeg.bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		final List<Integer> pictures = new ArrayList<Integer>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				pictures.add(msg.what);
			}
		};
		byte[] a = DeviceVideo.encode(160, 120, 0);
		byte[] two = new byte[2 * a.length];
		System.arraycopy(a, 0, two, 0, a.length);
		System.arraycopy(a, 0, two, a.length, a.length);

		// Both frames in the buffer are decoded and each posts a message; idling the main looper
		// delivers them, and the bitmap is resized to the 160x120 frame.
		assertEquals(0, ffmpeg.decoder(two, two.length, handler));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, pictures.size());
		assertEquals(FFmpeg.MSG_PICTURE_OK, (int) pictures.get(0));
		assertEquals(160, ffmpeg.bitmap.getWidth());
		assertEquals(120, ffmpeg.bitmap.getHeight());
		ffmpeg.destroy();
	}
}
