/*
 * Stand-in for the video decoder of the vendor's native library libssudp (FFmpeg's natives): it
 * decodes the stand-in codec of DeviceVideo for real, into the decoder's picture, the YUV planes
 * or a Bitmap. A result packs a status in its top byte and the next offset in its low 24 bits:
 * 0x01 a frame decoded; 0x02 the frame has another size (read by ffmpegGetSize; the frame is
 * decoded by the next call); 0x03 the Bitmap does not fit the size; -1 not a frame.
 */
package standin;

import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import www.glinkwin.com.glink.decoder.FFmpeg;

@Implements(FFmpeg.class)
public class ShadowFFmpeg {
	private static final AtomicInteger ids = new AtomicInteger();
	private static final Map<Integer, Picture> decoders = new ConcurrentHashMap<Integer, Picture>();

	/** One decoder: its video size and the last decoded picture (null until one is decoded). */
	public static class Picture {
		public int width, height;
		public byte[] yuv;
	}

	/** The decoder of a handle, for the GL stand-ins that draw its picture. */
	public static Picture picture(int p) {
		return decoders.get(p);
	}

	@Implementation
	protected int ffmpegNew(int w, int h) {
		int p = ids.incrementAndGet();
		ffmpegReset(p, w, h);
		return p;
	}

	@Implementation
	protected int ffmpegReset(int p, int w, int h) {
		Picture d = new Picture();
		d.width = w;
		d.height = h;
		decoders.put(p, d);
		return 0;
	}

	@Implementation
	protected int ffmpegFree(int p) {
		return decoders.remove(p) == null ? -1 : 0;
	}

	@Implementation
	protected int ffmpegGetSize(int p) {
		Picture d = decoders.get(p);
		return d == null ? -1 : d.width << 16 | d.height;
	}

	@Implementation
	protected int ffmpegDecoderFrameYUV(int p, byte[] bytes, int offset, int size) {
		return decode(decoders.get(p), bytes, offset, size);
	}

	@Implementation
	protected int ffmpegDecoderYUV(int p, byte[] bytes, int offset, int size, byte[] y, byte[] u, byte[] v) {
		Picture d = decoders.get(p);
		int ret = decode(d, bytes, offset, size);
		if ((ret & 0xFF000000) == 0x01000000 && ffmpegGetYUV(p, y, u, v) < 0) {
			return -1;
		}
		return ret;
	}

	/** Copies the last picture into the planes: its byte count, 0 with none, -1 if they are too small. */
	@Implementation
	protected int ffmpegGetYUV(int p, byte[] y, byte[] u, byte[] v) {
		Picture d = decoders.get(p);
		if (d == null) {
			return -1;
		}
		synchronized (d) {
			if (d.yuv == null) {
				return 0;
			}
			int ys = d.width * d.height;
			if (y.length < ys || u.length < ys / 4 || v.length < ys / 4) {
				return -1;
			}
			System.arraycopy(d.yuv, 0, y, 0, ys);
			System.arraycopy(d.yuv, ys, u, 0, ys / 4);
			System.arraycopy(d.yuv, ys + ys / 4, v, 0, ys / 4);
			return d.yuv.length;
		}
	}

	@Implementation
	protected int ffmpegDecoder(int p, byte[] bytes, int offset, int size, Bitmap bitmap) {
		Picture d = decoders.get(p);
		if (d != null && (bitmap == null || bitmap.isRecycled()
				|| bitmap.getWidth() != d.width || bitmap.getHeight() != d.height)) {
			return 0x03000000 | offset;
		}
		int ret = decode(d, bytes, offset, size);
		if ((ret & 0xFF000000) == 0x01000000) {
			bitmap.setPixels(argb(d), 0, d.width, 0, 0, d.width, d.height);
		}
		return ret;
	}

	private static int decode(Picture d, byte[] b, int offset, int size) {
		if (d == null || size - offset < DeviceVideo.HEADER) {
			return -1;
		}
		for (int i = 0; i < 4; i++) {
			if (b[offset + i] != DeviceVideo.MAGIC[i]) {
				return -1;
			}
		}
		int w = (b[offset + 4] & 0xFF) | (b[offset + 5] & 0xFF) << 8;
		int h = (b[offset + 6] & 0xFF) | (b[offset + 7] & 0xFF) << 8;
		int len = w * h * 3 / 2;
		if (w == 0 || h == 0 || w % 2 != 0 || h % 2 != 0 || size - offset - DeviceVideo.HEADER < len) {
			return -1;
		}
		synchronized (d) {
			if (w != d.width || h != d.height) {
				d.width = w;
				d.height = h;
				d.yuv = null;
				return 0x02000000 | offset;
			}
			d.yuv = new byte[len];
			System.arraycopy(b, offset + DeviceVideo.HEADER, d.yuv, 0, len);
		}
		return 0x01000000 | (offset + DeviceVideo.HEADER + len);
	}

	/** The picture as ARGB pixels (BT.601). */
	private static int[] argb(Picture d) {
		int w = d.width, h = d.height, ys = w * h;
		int[] px = new int[ys];
		for (int j = 0; j < h; j++) {
			for (int i = 0; i < w; i++) {
				int c = (j / 2) * (w / 2) + i / 2;
				int y = d.yuv[j * w + i] & 0xFF;
				int u = (d.yuv[ys + c] & 0xFF) - 128;
				int v = (d.yuv[ys + ys / 4 + c] & 0xFF) - 128;
				px[j * w + i] = 0xFF000000 | clamp(y + (1436 * v >> 10)) << 16
						| clamp(y - ((352 * u + 731 * v) >> 10)) << 8 | clamp(y + (1815 * u >> 10));
			}
		}
		return px;
	}

	private static int clamp(int c) {
		return c < 0 ? 0 : c > 255 ? 255 : c;
	}
}
