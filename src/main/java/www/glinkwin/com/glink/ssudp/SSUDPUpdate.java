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

	public static int getLensAngle(byte[] buf, int off, int len) { return 0; }
	public String getVersion(byte[] buf, int off, int len) { return ""; }
	public boolean isNeedUpdate(byte[] buf, int off, int len) { return false; }
	public void updateStart() { }
	public void updateNow() { }
	public void updateEnd() { }
}
