package www.glinkwin.com.glink.ssudp;

import android.content.Context;
import android.os.Handler;

public class SSUDPUpdate {
	private static SSUDPUpdate singleton = null;
	public Handler mHandler;
	public Context context;
	public SSUDPClient mClient;

	public static SSUDPUpdate getInstance() {
		if (singleton == null) {
			singleton = new SSUDPUpdate();
		}
		return singleton;
	}

	/** The lens angle in the device's info ("lens=" line); a missing or bad value throws. */
	public static int getLensAngle(byte[] buf, int off, int len) {
		return Integer.parseInt(infoValue(buf, off, len, "lens"));
	}

	public String getVersion(byte[] buf, int off, int len) {
		return infoValue(buf, off, len, "version");
	}

	/** The device's info message is text, one "key=value" a line. */
	private static String infoValue(byte[] buf, int off, int len, String key) {
		for (String line : new String(buf, off, len).split("\n")) {
			if (line.startsWith(key + "=")) {
				return line.substring(key.length() + 1).trim();
			}
		}
		return "";
	}
	public boolean isNeedUpdate(byte[] buf, int off, int len) { return false; }
	public void updateStart() { }
	public void updateNow() { }
	public void updateEnd() { }
}
