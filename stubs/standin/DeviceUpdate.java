/*
 * Stand-in for a device's firmware update: it takes the image that the app sends (start: image
 * length, CRC-32 and version; then the data packets), checks its length and checksum, answers
 * RECV_OK and UPDATE_OK or ERR, and then runs the new version, which its info notify reports.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.util.zip.CRC32;

import www.glinkwin.com.glink.common.JCType;
import www.glinkwin.com.glink.ssudp.SSUDPConst;

public class DeviceUpdate {
	private final Device device;
	/** A run sets this to have the device refuse every image. */
	public volatile boolean refuse;
	private ByteArrayOutputStream image;
	private int length;
	private int crc;
	private String version;

	DeviceUpdate(Device device) {
		this.device = device;
	}

	synchronized void receive(Link link, byte tag, byte[] data, int len) {
		if (tag == SSUDPConst.TAGID_UPDATE_APP_START) {
			length = JCType.byte2int(data, 0);
			crc = JCType.byte2int(data, 4);
			version = new String(data, 8, len - 8);
			image = new ByteArrayOutputStream();
			return;
		}
		if (image == null) {
			reply(link, SSUDPConst.TAGID_UPDATE_APP_ERR);
			return;
		}
		image.write(data, 0, len);
		if (image.size() < length) {
			return;
		}
		CRC32 check = new CRC32();
		check.update(image.toByteArray());
		boolean good = !refuse && image.size() == length && (int) check.getValue() == crc;
		image = null;
		if (!good) {
			reply(link, SSUDPConst.TAGID_UPDATE_APP_ERR);
			return;
		}
		reply(link, SSUDPConst.TAGID_UPDATE_APP_RECV_OK);
		device.version = version;
		reply(link, SSUDPConst.TAGID_UPDATE_APP_UPDATE_OK);
		for (Link each : device.links) {
			device.sendInfo(each);
		}
	}

	private void reply(Link link, byte tag) {
		link.sendStream(tag, new byte[0], 0);
	}
}
