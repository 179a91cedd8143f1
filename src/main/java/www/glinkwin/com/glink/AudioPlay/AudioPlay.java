package www.glinkwin.com.glink.AudioPlay;

import www.glinkwin.com.glink.AudioRecord.SYWAudioRecord;

public class AudioPlay {
	public static int audioPlayVol = 0;
	private static AudioPlay singleton = null;

	public static AudioPlay getSingleton(SYWAudioRecord rec) {
		if (singleton == null) {
			singleton = new AudioPlay();
		}
		return singleton;
	}

	public void open(int sampleRate) { }
	public void play() { }
	public void destroy() { }
	public void sendAudio(byte[] pcm, int len) { }
}
