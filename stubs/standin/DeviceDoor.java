/*
 * Stand-in for the door side of a device: the door of a D1 door phone, a D2 TX433 door and an IOT
 * ("I") garage door, and the 433 MHz remotes of D2 and IOT doors. The door moves a tenth of its
 * travel every 100 ms on a command: opening up to 100 (open), closing down to 0 (closed), stopped,
 * locked (until locked again). Frames come and go on TAGID_TRANSMIT (check byte 3 = ~byte 1):
 * - remote command (SmartDoorCtrl.RemoteMakeCommand): 0xAA, opcode, data length, ~opcode.
 *   0x82 is answered 0xAA 0x82 4 ~0x82, then AC power, battery, door action, door position.
 * - IOT command (SmartDoorCtrl.mkNewCmd): 0xA5, cmd, data length, ~cmd, 4 status bytes, data.
 *   20 is answered with the 4 status bytes and the position (16 bits) as data; an IOT door also
 *   sends that to every link on each change. 0x21 / 0x22 / 0x23 add / delete / press a key of a
 *   remote: data int id, then the name / nothing / the key (1 up, 2 stop, 4 down, 8 lock).
 * The remotes go out as a MSG_NOTIFY_SUBDEV notify on connect and on each change: int count, then
 * for each remote int id, one byte name length, the name (UTF-8).
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import www.glinkwin.com.glink.common.JCType;
import www.glinkwin.com.glink.ssudp.SSUDPConst;

public class DeviceDoor {
	/** Door actions (status byte 6) as RealViewSmartDoor.updataDoorLabel reads them. */
	public static final int OPENING = 0x22, CLOSING = 0x35, LOCKED = 0x4b, STOPPED = 0x66;
	private static final int POWER_OK = 0x11;

	private final Device device;
	public volatile int action = STOPPED;
	public volatile int position = 0;
	/** The 433 remotes, id to name: a D2 or IOT door comes with one. */
	public final Map<Integer, String> remotes = new LinkedHashMap<Integer, String>();
	private boolean moving;

	DeviceDoor(Device device) {
		this.device = device;
		if (hasRemotes()) remotes.put(1, "A");
	}

	private boolean hasRemotes() {
		return device.cid.startsWith("D2") || device.cid.startsWith("I");
	}

	/** A new link hears of the remotes. */
	public synchronized void connected(Link link) {
		if (hasRemotes()) device.sendNotify(link, SSUDPConst.MSG_NOTIFY_SUBDEV, remoteList());
	}

	/** A TAGID_TRANSMIT frame from the app. */
	public synchronized void receive(Link link, byte[] d, int len) {
		if (!(hasRemotes() || device.cid.startsWith("D1")) || len < 4 || d[3] != (byte) ~d[1]) return;
		int op = d[1] & 0xFF;
		if (d[0] == (byte) 0xAA) {
			if (op == 0x82) link.sendStream(SSUDPConst.TAGID_TRANSMIT, status(false), 8);
			else move(op == 0x04 ? OPENING : op == 0x06 ? CLOSING : op == 0x10 ? STOPPED : op == 0x12 ? LOCKED : -1);
		} else if (d[0] == (byte) 0xA5 && len >= 8 + (d[2] & 0xFF)) {
			if (op == 20) link.sendStream(SSUDPConst.TAGID_TRANSMIT, status(true), 10);
			else if (op == 18 || op == 19 || op == 9) move(op == 18 ? OPENING : op == 19 ? CLOSING : STOPPED);
			else if (hasRemotes() && (d[2] & 0xFF) >= 4) remote(op, JCType.byte2int(d, 8), d, 12, (d[2] & 0xFF) - 4);
		}
	}

	private void remote(int op, int id, byte[] d, int off, int lens) {
		if (op == 0x23 && lens == 1 && remotes.containsKey(id)) {
			int key = d[off];
			move(key == 1 ? OPENING : key == 2 ? STOPPED : key == 4 ? CLOSING : key == 8 ? LOCKED : -1);
			return;
		}
		if (op == 0x21) remotes.put(id, new String(d, off, lens));
		else if (op != 0x22 || remotes.remove(id) == null) return;
		for (Link link : device.links) connected(link);
	}

	/** Locked, the door heeds only lock, which frees it. */
	private void move(int to) {
		if (to < 0 || (action == LOCKED && to != LOCKED)) return;
		action = action == LOCKED ? STOPPED : to;
		changed();
		if ((action == OPENING || action == CLOSING) && !moving) {
			moving = true;
			new Thread() {
				public void run() {
					do {
						try {
							sleep(100);
						} catch (InterruptedException e) {
							return;
						}
					} while (step());
				}
			}.start();
		}
	}

	private synchronized boolean step() {
		if (action != OPENING && action != CLOSING) {
			moving = false;
			return false;
		}
		position = Math.max(0, Math.min(100, position + (action == OPENING ? 10 : -10)));
		if (position == 0 || position == 100) action = STOPPED;
		changed();
		return true;
	}

	/** An IOT door tells its links every change. */
	private void changed() {
		if (!device.cid.startsWith("I")) return;
		for (Link link : device.links) link.sendStream(SSUDPConst.TAGID_TRANSMIT, status(true), 10);
	}

	private byte[] status(boolean iot) {
		byte[] p = new byte[iot ? 10 : 8];
		p[0] = (byte) (iot ? 0xA5 : 0xAA);
		p[1] = (byte) (iot ? 20 : 0x82);
		p[2] = (byte) (iot ? 2 : 4);
		p[3] = (byte) ~p[1];
		p[4] = POWER_OK;
		p[5] = POWER_OK;
		p[6] = (byte) action;
		p[7] = (byte) position;
		if (iot) p[8] = (byte) position;
		return p;
	}

	private byte[] remoteList() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] n = new byte[4];
		JCType.int2byte(remotes.size(), n, 0);
		out.write(n, 0, 4);
		for (Map.Entry<Integer, String> r : remotes.entrySet()) {
			byte[] name = r.getValue().getBytes();
			JCType.int2byte(r.getKey(), n, 0);
			out.write(n, 0, 4);
			out.write(name.length);
			out.write(name, 0, name.length);
		}
		return out.toByteArray();
	}
}
