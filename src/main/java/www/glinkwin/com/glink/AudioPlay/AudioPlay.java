/*
 * Plays mono 16-bit PCM on the voice-call stream through the AudioTrack held by the instance
 * getSingleton hands out. open(rate) builds the track, play() starts it, sendAudio writes buffers
 * to it, and destroy() stops and releases it. Before open or after destroy, play and sendAudio do
 * nothing.
 */
package www.glinkwin.com.glink.AudioPlay;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import www.glinkwin.com.glink.AudioRecord.SYWAudioRecord;

/** The speaker of a voice call: plays mono 16-bit PCM on an AudioTrack. */
public class AudioPlay {
	public static int audioPlayVol = 0;
	private static AudioPlay singleton = null;
	private AudioTrack track;

	public static AudioPlay getSingleton(SYWAudioRecord rec) {
		if (singleton == null) {
			singleton = new AudioPlay();
		}
		return singleton;
	}

	public synchronized void open(int sampleRate) {
		// Releases any earlier track first, so calling open again, for example with a new sample
		// rate, replaces the track.
		destroy();
		int size = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, sampleRate, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
	}

	public synchronized void play() {
		if (track != null) {
			track.play();
		}
	}

	public synchronized void destroy() {
		if (track != null) {
			track.stop();
			track.release();
			track = null;
		}
	}

	public synchronized void sendAudio(byte[] pcm, int len) {
		if (track != null) {
			track.write(pcm, 0, len);
		}
	}
}
