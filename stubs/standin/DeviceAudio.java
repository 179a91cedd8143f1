/*
 * Stand-in for a device's side of a voice call (its speaker and microphone): it takes the app's
 * audio packets sent under the voip token that the app synced last, and while the app has its
 * audio started it sends audio back on the audio channel: an echo of each packet it takes, and a
 * 400 Hz tone frame (PCM, 240 samples) for every 30 ms in which none came.
 */
package standin;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import www.glinkwin.com.glink.common.JCType;
import www.glinkwin.com.glink.ssudp.SSUDPConst;

public class DeviceAudio {
	/** Audio packets taken from the app and sent to it. */
	public final AtomicInteger taken = new AtomicInteger();
	public final AtomicInteger sent = new AtomicInteger();
	/** The packet taken last, as it came. */
	public volatile byte[] last;
	private final Map<Link, Call> calls = new ConcurrentHashMap<Link, Call>();

	static class Call {
		volatile int tokenid;
		volatile boolean voice;
		volatile boolean heard;
	}

	void receive(final Link link, byte tag, byte[] data, int len) {
		final Call call = call(link);
		switch (tag) {
		case SSUDPConst.TAGID_TOKEN_SYNC:
			call.tokenid = JCType.byte2int(data, 0);
			break;
		case SSUDPConst.TAGID_DATA_AUDIO:
			if (len < 5 || call.tokenid == 0 || JCType.byte2int(data, 1) != call.tokenid) {
				break;
			}
			last = Arrays.copyOf(data, len);
			taken.incrementAndGet();
			call.heard = true;
			if (call.voice) {
				send(link, data, len);
			}
			break;
		case SSUDPConst.TAGID_CMD_START_VOICE:
			call.voice = true;
			break;
		case SSUDPConst.TAGID_CMD_STOP_VOICE:
			call.voice = false;
			break;
		default:
			break;
		}
	}

	/** The call on this link; its first use starts the tone clock, which ends with the link. */
	private synchronized Call call(final Link link) {
		Call call = calls.get(link);
		if (call == null) {
			final Call c = call = new Call();
			calls.put(link, c);
			new Thread() {
				public void run() {
					tone(link, c);
				}
			}.start();
		}
		return call;
	}

	private void tone(Link link, Call call) {
		long n = 0;
		while (link.open) {
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				break;
			}
			if (call.voice && !call.heard) {
				byte[] p = new byte[5 + 480];
				p[0] = SSUDPConst.VOIP_CODEC_TYPE_PCM;
				JCType.int2byte(call.tokenid, p, 1);
				for (int i = 0; i < 240; i++, n++) {
					JCType.short2byte((short) (2000 * Math.sin(2 * Math.PI * 400 * n / 8000)), p, 5 + i * 2);
				}
				send(link, p, p.length);
			}
			call.heard = false;
		}
		calls.remove(link);
	}

	private void send(Link link, byte[] data, int len) {
		link.sendChannel(SSUDPConst.UDP_CHANNEL_AUDIO, data, len);
		sent.incrementAndGet();
	}
}
