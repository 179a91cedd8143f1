/*
 * Stand-in for one link of the vendor's transport between the app and a device: the packets the
 * device sends on its stream and on its channels, queued for the app to read.
 */
package standin;

import java.util.concurrent.LinkedBlockingQueue;

public class Link {
	public final Device device;
	public final LinkedBlockingQueue<byte[]> stream = new LinkedBlockingQueue<byte[]>();
	public final LinkedBlockingQueue<byte[]> channel = new LinkedBlockingQueue<byte[]>();
	public volatile boolean open = true;

	Link(Device device) {
		this.device = device;
	}

	/** A stream packet: tag, 24-bit little-endian payload length, payload. */
	public void sendStream(byte tag, byte[] data, int len) {
		byte[] p = new byte[4 + len];
		p[0] = tag;
		p[1] = (byte) len;
		p[2] = (byte) (len >> 8);
		p[3] = (byte) (len >> 16);
		System.arraycopy(data, 0, p, 4, len);
		stream.add(p);
	}

	/** A channel packet: the channel number, then the payload. */
	public void sendChannel(int ch, byte[] data, int len) {
		byte[] p = new byte[1 + len];
		p[0] = (byte) ch;
		System.arraycopy(data, 0, p, 1, len);
		channel.add(p);
	}
}
