/*
 * Stand-in for a device's live video: on TAGID_CMD_REALVIDEO it streams frames of a moving test
 * picture to that link until TAGID_CMD_STOP_REALVIDEO or the link closes. The frames are in a
 * stand-in codec of its own, which ShadowFFmpeg decodes: "SYUV", width and height (16 bits each,
 * little-endian), then the Y, U and V planes of the picture (YUV 4:2:0).
 */
package standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import www.glinkwin.com.glink.ssudp.SSUDPConst;

public class DeviceVideo {
	public static final byte[] MAGIC = "SYUV".getBytes();
	public static final int HEADER = 8;
	public static final int FPS = 15;
	public volatile int width = 320;
	public volatile int height = 240;
	private final Map<Link, Thread> streams = new ConcurrentHashMap<Link, Thread>();

	public void start(final Link link) {
		if (streams.containsKey(link)) {
			return;
		}
		Thread t = new Thread() {
			public void run() {
				for (int n = 0; streams.get(link) == this && link.open; n++) {
					byte[] frame = encode(width, height, n);
					link.sendStream(SSUDPConst.TAGID_VIDEO_KEYFRAME, frame, frame.length);
					try {
						Thread.sleep(1000 / FPS);
					} catch (InterruptedException e) {
						break;
					}
				}
				streams.remove(link, this);
			}
		};
		streams.put(link, t);
		t.start();
	}

	public void stop(Link link) {
		streams.remove(link);
	}

	/** How many links get video now. */
	public int streaming() {
		return streams.size();
	}

	/** Frame n of the test picture: a diagonal ramp that moves 4 steps a frame, coloured by place. */
	public static byte[] encode(int w, int h, int n) {
		byte[] f = new byte[HEADER + w * h * 3 / 2];
		System.arraycopy(MAGIC, 0, f, 0, 4);
		f[4] = (byte) w;
		f[5] = (byte) (w >> 8);
		f[6] = (byte) h;
		f[7] = (byte) (h >> 8);
		int p = HEADER;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				f[p++] = (byte) (x + y + 4 * n);
			}
		}
		int v = p + w * h / 4;
		for (int y = 0; y < h / 2; y++) {
			for (int x = 0; x < w / 2; x++) {
				f[p++] = (byte) (64 + 256 * x / w);
				f[v++] = (byte) (64 + 256 * y / h);
			}
		}
		return f;
	}
}
