package www.glinkwin.com.glink.ssudp;

public class SSUDPFtp {
	public interface OnProgressChangeListener {
		void OnProgressChange(int code, int progress);
	}

	private SSUDPClient client;

	public SSUDPFtp(SSUDPClient client) {
		this.client = client;
	}

	public int downLoadFile(String localPath, String remotePath, int offset, OnProgressChangeListener l) {
		return -1;
	}
}
