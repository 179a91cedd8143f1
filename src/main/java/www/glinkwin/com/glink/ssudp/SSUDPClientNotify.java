package www.glinkwin.com.glink.ssudp;

public class SSUDPClientNotify {
	public int cmd;
	public int msgid;
	public int msgOffset;
	public int msgLens;
	public byte[] buffer;

	public void byte2member(byte[] buf, int len) {
		buffer = buf;
	}
}
