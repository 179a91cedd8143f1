package www.glinkwin.com.glink.SYWMedia;

import android.os.Handler;

import www.glinkwin.com.glink.ssudp.SSUDPClient;

public class SYWNetMedia {
	public Handler handler;
	private SSUDPClient client;

	public SYWNetMedia(SSUDPClient client) {
		this.client = client;
	}

	public void downloadVideoFrames(int fileDate, int date, int frames, String aviPath) { }
	public void destroy() { }
	public void resume() { }
}
