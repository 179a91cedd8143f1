/*
 * Stand-in for one device of the world (door phone, door, garage door, camera): it takes the
 * app's links, checks its password, and answers what the app sends on them.
 */
package standin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import www.glinkwin.com.glink.common.JCType;
import www.glinkwin.com.glink.ssudp.SSUDPConst;

public class Device {
	public final String cid;
	public volatile String pwd;
	public volatile boolean online = true;
	public volatile int lensAngle;
	public volatile String version;
	/** Alarm message ids count from 1: to the app 0 means none read yet. */
	public volatile int msgid = 1;
	public final DeviceUpdate update = new DeviceUpdate(this);
	public final List<Link> links = new CopyOnWriteArrayList<Link>();
	public final DeviceAudio audio = new DeviceAudio();
	public final DeviceDoor door;
	public final DeviceVideo video = new DeviceVideo();
	/** The BLE part of BH doors and D1 door phones (null for other kinds). */
	public final BleLock ble;
	public final DeviceRules rules = new DeviceRules();
	public final DeviceFiles files = new DeviceFiles(this);
	/** The access point it opens while it waits to be configured (DeviceAP.open), or null. */
	public volatile DeviceAP ap;

	Device(String cid, String pwd, int lensAngle, String version) {
		this.cid = cid;
		this.pwd = pwd;
		this.lensAngle = lensAngle;
		this.version = version;
		this.door = new DeviceDoor(this);
		this.ble = cid.startsWith("BH") || cid.startsWith("D1") ? new BleLock(this) : null;
	}

	/** The SSUDP_EVENT code of a connection attempt, or 0 with a new link. */
	public synchronized int connect(String password, Link[] out) {
		if (!online) {
			return SSUDPConst.SSUDP_EVENT_CONNECT_ERROR;
		}
		if (!pwd.equals(password)) {
			return SSUDPConst.SSUDP_EVENT_CONNECT_PWD_ERROR;
		}
		Link link = new Link(this);
		links.add(link);
		out[0] = link;
		return 0;
	}

	public void close(Link link) {
		link.open = false;
		links.remove(link);
	}

	void closeLinks() {
		for (Link link : links) {
			close(link);
		}
	}

	/** Turns the device off (its links drop) or on. */
	public void setOnline(boolean on) {
		online = on;
		if (!on) {
			closeLinks();
		}
	}

	/** Raises an alarm: the message id goes up, every link is told and the push relay gets its date. */
	public synchronized void raiseAlarm() {
		msgid++;
		files.alarm();
		for (Link link : links) {
			sendInfo(link);
		}
		World.get().push.alarm(cid, (int) (System.currentTimeMillis() / 1000));
	}

	/** A packet that the app sent on the link. */
	public void receive(Link link, byte tag, byte[] data, int len) {
		switch (tag) {
		case SSUDPConst.TAGID_CONNECT_UUID:
			link.sendStream(SSUDPConst.TAGID_CONNECT_UUIDACK, data, 0);
			sendInfo(link);
			door.connected(link);
			break;
		case SSUDPConst.TAGID_TRANSMIT:
			door.receive(link, data, len);
			break;
		case SSUDPConst.TAGID_TOKEN_SYNC:
		case SSUDPConst.TAGID_DATA_AUDIO:
		case SSUDPConst.TAGID_CMD_START_VOICE:
		case SSUDPConst.TAGID_CMD_STOP_VOICE:
			audio.receive(link, tag, data, len);
			break;
		case SSUDPConst.TAGID_UPDATE_APP_START:
		case SSUDPConst.TAGID_UPDATE_APP_DATA:
			update.receive(link, tag, data, len);
			break;
		case SSUDPConst.TAGID_CMD_REALVIDEO:
			video.start(link);
			break;
		case SSUDPConst.TAGID_CMD_STOP_REALVIDEO:
			video.stop(link);
			break;
		case SSUDPConst.TAGID_CMD_UPDATE_ALARMCFG:
			rules.receive(link, data, len);
			break;
		case SSUDPConst.TAGID_FTP_LS:
		case SSUDPConst.TAGID_FTP_DOWNLOAD:
		case SSUDPConst.TAGID_FTP_FILEOP:
		case SSUDPConst.TAGID_CMD_START_PLAYBACK:
			files.receive(link, tag, data, len);
			break;
		default:
			break;
		}
	}

	/** The info notify: cmd, message id, message length, then "key=value" lines. */
	public void sendInfo(Link link) {
		String text = "version=" + version + "\nlens=" + lensAngle + "\n";
		sendNotify(link, SSUDPConst.MSG_NOTIFY_INFO, text.getBytes());
	}

	public void sendNotify(Link link, int cmd, byte[] msg) {
		byte[] p = new byte[12 + msg.length];
		JCType.int2byte(cmd, p, 0);
		JCType.int2byte(msgid, p, 4);
		JCType.int2byte(msg.length, p, 8);
		System.arraycopy(msg, 0, p, 12, msg.length);
		link.sendStream(SSUDPConst.TAGID_NOTIFY, p, p.length);
	}
}
