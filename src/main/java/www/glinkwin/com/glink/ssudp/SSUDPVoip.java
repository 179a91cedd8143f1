package www.glinkwin.com.glink.ssudp;

public class SSUDPVoip {
	private SSUDPClient client;

	public SSUDPVoip(SSUDPClient client) {
		this.client = client;
	}

	public int AecEncoder(short[] pcm, int samples, int echoGrade) { return -1; }
	public int Decoder(byte[] in, int len, byte[] pcmOut) { return 0; }
	public void setRemoteAudioEnable(boolean enable) { }
	public void syncVoipTokenid() { }
}
