package www.glinkwin.com.glink.SYWMedia;

import android.os.Handler;

import java.io.File;
import java.io.IOException;

import www.glinkwin.com.glink.AviFileVideo.AviWriter;
import www.glinkwin.com.glink.common.JCType;
import www.glinkwin.com.glink.decoder.FFmpeg;
import www.glinkwin.com.glink.realvideo.SYWRealVideoViewSSUDP2DGL;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ssudp.SSUDPConst;

/**
 * An alarm's video from the device into an AVI file. downloadVideoFrames asks for it with
 * TAGID_CMD_START_PLAYBACK (int fileDate, int date, int frames); the device sends the frames in
 * TAGID_MEDIASTREAM packets (STREAM_KEYFRAME or STREAM_FRAME, then the frame) and a last one
 * holding STREAM_NO. The AVI takes its frame size from the first frame. handler gets 0x08000002
 * when the file is done, 0x08000004 (and the file is removed) when the device has no such video,
 * sends nothing for TIMEOUT ms or the file cannot be written. destroy() stops a download and
 * refuses new ones until resume().
 */
public class SYWNetMedia {
	public static final int MSG_VIDEO_DONE = 0x08000002;
	public static final int MSG_VIDEO_FAILED = 0x08000004;
	public static final int TIMEOUT = 5000;
	public Handler handler;
	private SSUDPClient client;
	private AviWriter avi;
	private String aviPath;
	private int wanted, got;
	private boolean running, destroyed;
	private long lastTime;

	private final SSUDPClientGroup.OnStreamRecvedListener onStream = new SSUDPClientGroup.OnStreamRecvedListener() {
		@Override
		public void OnStreamRecved(SSUDPClient c) {
			if (c == client && c.stream.type == SSUDPConst.TAGID_MEDIASTREAM && c.stream.length > 0) {
				frame(c.stream.buffer, c.stream.length);
			}
		}
	};

	public SYWNetMedia(SSUDPClient client) {
		this.client = client;
	}

	/** Ignored while a download runs. */
	public synchronized void downloadVideoFrames(int fileDate, int date, int frames, String aviPath) {
		if (running) {
			return;
		}
		this.aviPath = aviPath;
		wanted = frames;
		got = 0;
		running = true;
		lastTime = System.currentTimeMillis();
		byte[] req = new byte[12];
		JCType.int2byte(fileDate, req, 0);
		JCType.int2byte(date, req, 4);
		JCType.int2byte(frames, req, 8);
		SSUDPClientGroup.getInstance().addOnStreamRecvedListener(onStream);
		if (destroyed || client.sendPacket(SSUDPConst.TAGID_CMD_START_PLAYBACK, req, req.length) < 0) {
			finish(false);
			return;
		}
		new Thread() {
			@Override
			public void run() {
				try {
					while (waiting()) {
						Thread.sleep(100);
					}
				} catch (InterruptedException e) {
				}
			}
		}.start();
	}

	private synchronized boolean waiting() {
		if (running && System.currentTimeMillis() - lastTime > TIMEOUT) {
			finish(false);
		}
		return running;
	}

	/** A packet of the stream: b[4] the kind, the frame from b[5]. */
	private synchronized void frame(byte[] b, int len) {
		if (!running) {
			return;
		}
		lastTime = System.currentTimeMillis();
		if (b[4] == SSUDPConst.STREAM_NO) {
			finish(got > 0);
			return;
		}
		try {
			if (avi == null) {
				FFmpeg probe = new FFmpeg(0, 0);
				int ret = probe.decoder(b, 5, 4 + len);
				probe.destroy();
				if ((ret & 0xFF000000) != 0x02000000) {
					throw new IOException("not a video frame");
				}
				avi = new AviWriter(aviPath, probe.videow, probe.videoh, SYWRealVideoViewSSUDP2DGL.VIDEO_FPS);
			}
			avi.writeFrame(b, 5, len - 1, b[4] == SSUDPConst.STREAM_KEYFRAME);
			if (++got >= wanted) {
				finish(true);
			}
		} catch (IOException e) {
			finish(false);
		}
	}

	private void finish(boolean ok) {
		running = false;
		SSUDPClientGroup.getInstance().removeOnStreamRecvedListener(onStream);
		try {
			if (avi != null) {
				avi.close();
			}
		} catch (IOException e) {
			ok = false;
		}
		avi = null;
		if (!ok) {
			new File(aviPath).delete();
		}
		if (handler != null) {
			handler.sendEmptyMessage(ok ? MSG_VIDEO_DONE : MSG_VIDEO_FAILED);
		}
	}

	public synchronized void destroy() {
		destroyed = true;
		if (running) {
			client.sendPacket(SSUDPConst.TAGID_CMD_STOP_PLAYBACK, new byte[0], 0);
			finish(false);
		}
	}

	public synchronized void resume() {
		destroyed = false;
	}
}
