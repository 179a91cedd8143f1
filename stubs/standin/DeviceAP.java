/*
 * Stand-in for a device's Wi-Fi access point and its config port while the device waits to be
 * configured. open(device) brings up an open access point named by the device's CID, with a BSSID
 * of its own, in the phone's reach (ShadowWifi). To a phone on that access point the device answers
 * UDP on port 8008 of its address (192.168.8.1 in DeviceConfig; here 127.0.0.1, which every run and
 * test sets as DeviceConfig.deviceIp): a read (id 0x0102) gets its configuration record; a write
 * (0x0101) whose CRC-16/CCITT-FALSE holds is acknowledged and taken on (CID, device password,
 * Wi-Fi name, password and router BSSID), any other write gets 0x8101. A packet is an 18-byte
 * header (id first, little-endian) and the record, laid out as DeviceConfig.updateConfig reads it.
 */
package standin;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Arrays;

import www.glinkwin.com.glink.common.JCType;

public class DeviceAP {
	static final int HEADER = 18, RECORD = 257 + 64 * 2 + 2, CRC = RECORD - 2;
	static final short READ = 0x0102, WRITE = 0x0101, ERR = (short) 0x8101;
	private static DatagramSocket port;

	public final Device device;
	public final String ssid, bssid;
	private final WifiManager phone;
	/** The Wi-Fi that the device was given. */
	public volatile String wifiSsid = "", wifiPsk = "";
	public volatile byte[] wifiBssid = new byte[6];

	private DeviceAP(Device device) {
		this.device = device;
		ssid = device.cid;
		int h = device.cid.hashCode();
		bssid = String.format("12:a8:%02x:%02x:%02x:%02x", h >>> 24, (h >> 16) & 0xFF, (h >> 8) & 0xFF, h & 0xFF);
		phone = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
	}

	/** The device waits to be configured: its access point comes up, its config port listens. */
	public static synchronized DeviceAP open(Device device) throws Exception {
		DeviceAP ap = new DeviceAP(device);
		device.ap = ap;
		((ShadowWifi) Shadow.extract(ap.phone)).inReach(ShadowWifi.network(ap.ssid, ap.bssid));
		if (port == null) {
			port = new DatagramSocket(new InetSocketAddress("127.0.0.1", 8008));
			Thread t = new Thread("device config port") {
				@Override
				public void run() {
					serve();
				}
			};
			t.setDaemon(true);
			t.start();
		}
		return ap;
	}

	private static void serve() {
		byte[] p = new byte[1024];
		while (true) {
			try {
				DatagramPacket in = new DatagramPacket(p, p.length);
				port.receive(in);
				DeviceAP on = null;
				for (Device d : World.get().devices.values()) {
					on = d.ap != null && d.ap.phoneIsOn() ? d.ap : on;
				}
				byte[] reply = on != null ? on.answer(p, in.getLength()) : null;
				if (reply != null) {
					port.send(new DatagramPacket(reply, reply.length, in.getSocketAddress()));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private boolean phoneIsOn() {
		WifiInfo info = phone.getConnectionInfo();
		return bssid.equalsIgnoreCase(info.getBSSID()) && ("\"" + ssid + "\"").equals(info.getSSID());
	}

	private byte[] answer(byte[] p, int len) {
		short id = JCType.byte2short(p, 0);
		byte[] reply;
		if (id == READ && len == HEADER) {
			reply = new byte[HEADER + RECORD];
			record(reply, HEADER);
		} else if (id == WRITE && len == HEADER + RECORD) {
			reply = new byte[HEADER];
			id = take(p, HEADER) ? WRITE : ERR;
		} else {
			return null;
		}
		JCType.short2byte(id, reply, 0);
		return reply;
	}

	/** The record: id, length, version, Wi-Fi, DHCP, name, CID, password, server, time zone, BSSID, CRC. */
	private void record(byte[] b, int o) {
		JCType.short2byte((short) 1, b, o);
		JCType.short2byte((short) RECORD, b, o + 2);
		JCType.short2byte((short) 1, b, o + 4);
		put(wifiSsid.getBytes(), b, o + 6, o + 8);
		put(wifiPsk.getBytes(), b, o + 7, o + 72);
		b[o + 136] = 1;
		System.arraycopy(device.cid.getBytes(), 0, b, o + 186, 16);
		put(device.pwd.getBytes(), b, o + 202, o + 203);
		System.arraycopy("GMT".getBytes(), 0, b, o + 241, 3);
		System.arraycopy(wifiBssid, 0, b, o + 261, 6);
		JCType.short2byte(crc16(b, o, CRC), b, o + CRC);
	}

	private static void put(byte[] text, byte[] b, int lens, int at) {
		b[lens] = (byte) text.length;
		System.arraycopy(text, 0, b, at, text.length);
	}

	/** A write: the record's CRC must hold and its lengths fit; then the device takes it on. */
	private synchronized boolean take(byte[] b, int o) {
		int ssidLens = b[o + 6] & 0xFF, pskLens = b[o + 7] & 0xFF, pwdLens = b[o + 202] & 0xFF;
		if (crc16(b, o, CRC) != JCType.byte2short(b, o + CRC) || ssidLens > 64 || pskLens > 64 || pwdLens > 32) {
			return false;
		}
		wifiSsid = new String(b, o + 8, ssidLens);
		wifiPsk = new String(b, o + 72, pskLens);
		wifiBssid = Arrays.copyOfRange(b, o + 261, o + 267);
		device.pwd = new String(b, o + 203, pwdLens);
		String cid = new String(b, o + 186, 16);
		if (!cid.equals(device.cid)) { // a new CID: the world reaches the device under it
			World.get().devices.remove(device.cid);
			World.get().devices.put(cid, device);
		}
		return true;
	}

	/** CRC-16/CCITT-FALSE (poly 0x1021, init 0xFFFF), a byte at a time. */
	static short crc16(byte[] b, int off, int len) {
		int crc = 0xFFFF;
		for (int i = off; i < off + len; i++) {
			crc = ((crc >>> 8) | (crc << 8)) & 0xFFFF;
			crc ^= b[i] & 0xFF;
			crc ^= (crc & 0xFF) >> 4;
			crc ^= (crc << 12) & 0xFFFF;
			crc ^= ((crc & 0xFF) << 5) & 0xFFFF;
		}
		return (short) crc;
	}
}
