/*
 * Stand-in for a device's alarm rules (its alarm configuration): the device keeps the 160-byte rule
 * records and answers TAGID_CMD_UPDATE_ALARMCFG. An empty request reads the rules; a request of an
 * int count and that many records replaces them, unless a record's length or checksum is wrong
 * (then _ERR and the rules stay). _ACK carries the rules kept: an int count, then the records.
 * A record: week bits, mode, start, end (seconds of the day), function mask, repeat count, message
 * count (ints, little-endian), a 128-byte sound name, and at 156 the sum of index times signed byte
 * over bytes 0 to 155.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import www.glinkwin.com.glink.common.JCType;
import www.glinkwin.com.glink.ssudp.SSUDPConst;

public class DeviceRules {
	public static final int RECORD = 160;
	public final List<byte[]> rules = new ArrayList<byte[]>();

	/** A rule that the device holds. */
	public synchronized void add(int week, int mode, int start, int end, int funmask, int repeat, String sound) {
		byte[] r = new byte[RECORD];
		int[] v = {week, mode, start, end, funmask, repeat, 0};
		for (int i = 0; i < v.length; i++) {
			JCType.int2byte(v[i], r, i * 4);
		}
		byte[] name = sound.getBytes(StandardCharsets.UTF_8);
		System.arraycopy(name, 0, r, 28, name.length);
		JCType.int2byte(checksum(r, 0), r, 156);
		rules.add(r);
	}

	synchronized void receive(Link link, byte[] data, int len) {
		if (len > 0) {
			int count = len < 4 ? -1 : JCType.byte2int(data, 0);
			if (count < 0 || len != 4 + count * RECORD) {
				link.sendStream(SSUDPConst.TAGID_CMD_UPDATE_ALARMCFG_ERR, data, 0);
				return;
			}
			List<byte[]> next = new ArrayList<byte[]>();
			for (int i = 0; i < count; i++) {
				int off = 4 + i * RECORD;
				if (JCType.byte2int(data, off + 156) != checksum(data, off)) {
					link.sendStream(SSUDPConst.TAGID_CMD_UPDATE_ALARMCFG_ERR, data, 0);
					return;
				}
				byte[] r = new byte[RECORD];
				System.arraycopy(data, off, r, 0, RECORD);
				next.add(r);
			}
			rules.clear();
			rules.addAll(next);
		}
		byte[] ack = new byte[4 + rules.size() * RECORD];
		JCType.int2byte(rules.size(), ack, 0);
		for (int i = 0; i < rules.size(); i++) {
			System.arraycopy(rules.get(i), 0, ack, 4 + i * RECORD, RECORD);
		}
		link.sendStream(SSUDPConst.TAGID_CMD_UPDATE_ALARMCFG_ACK, ack, ack.length);
	}

	private static int checksum(byte[] b, int off) {
		int sum = 0;
		for (int j = 0; j < 156; j++) {
			sum += j * b[off + j];
		}
		return sum;
	}
}
