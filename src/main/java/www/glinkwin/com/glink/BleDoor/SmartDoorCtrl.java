package www.glinkwin.com.glink.BleDoor;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import www.glinkwin.com.glink.SYWBle.SYWBle;
import www.glinkwin.com.glink.common.JCType;

public class SmartDoorCtrl {

	/**
	 * A reply in the IOT frame (see mkNewCmd): cmd, and param the data as 16-bit values. A status
	 * reply (cmd 20) holds param[0] = the door position, 0 closed to 100 open. Any other frame
	 * leaves cmd 0.
	 */
	public static class IOTDevice {
		public int cmd;
		public int[] param = new int[4];

		public IOTDevice(byte[] reply) {
			if (reply.length < 8 || reply[0] != (byte) 0xA5 || reply[3] != (byte) ~reply[1]) return;
			cmd = reply[1] & 0xFF;
			for (int i = 0; i < param.length && 2 * i + 2 <= (reply[2] & 0xFF) && 10 + 2 * i <= reply.length; i++) {
				param[i] = JCType.byte2short(reply, 8 + 2 * i) & 0xFFFF;
			}
		}
	}

	/*
	 * 蓝牙门锁协议。一帧: 0xA5, 命令, 负载长度 n, 校验和 (命令 + n + 负载各字节之和的低 8 位), 负载。
	 * 一帧拆成至多 19 字节的包, 每包前加一字节: 0x80 标首包, 低 5 位是本包的长度。
	 * 手机发: 0x01 取密钥 (4 字节随机数 N), 0x02 门命令 (命令字节 + 4 字节校验), 0x03 读门状态
	 * (4 字节校验), 0x04 设密码 (新密码), 0x05 设密码和 Wi-Fi (8 字节新密码, 长度 + SSID,
	 * 长度 + Wi-Fi 密码[, 长度 + BSSID])。门锁回: 0x81 (4 字节随机数 R + 用设备密码算的证明),
	 * 0x83 门状态 (负载 = 市电, 电池, 门动作, 门位置, 即帧的第 4..7 字节), 0x84 / 0x85 密码已设。
	 * 校验都是 SHA-256(密钥, 数据) 的前 4 字节: 证明用设备密码和 N、R, 会话密钥 = SHA-256(密码, R, N),
	 * 门命令和读状态用会话密钥, 所以没有正确设备密码的一方既认不出门锁也发不出命令。
	 */
	private static final byte BLE_SYNC = (byte) 0xA5;
	private static byte[] blePwd = new byte[0];
	private static byte[] bleNonce = new byte[4];
	private static byte[] bleKey;
	private static byte[] bleRecv = new byte[256];
	private static int bleRecvLen = -1;

	public static void initPwd(byte[] pwd) {
		blePwd = pwd.clone();
		bleKey = null;
	}

	private static byte[] bleMac(byte[] key, byte[]... parts) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			md.update(key);
			for (byte[] p : parts) md.update(p);
			return Arrays.copyOf(md.digest(), 4);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static int bleFrame(byte[] out, int cmd, byte[] payload, int n) {
		int sum = cmd + n;
		for (int i = 0; i < n; i++) {
			out[4 + i] = payload[i];
			sum += payload[i];
		}
		out[0] = BLE_SYNC;
		out[1] = (byte) cmd;
		out[2] = (byte) n;
		out[3] = (byte) sum;
		return 4 + n;
	}

	/** 门锁发来的一包; 收全一帧且校验对了才向 h 发消息 */
	public static void bleRecvPacket(byte[] data, int len, Handler h) {
		if (len < 1) return;
		int n = data[0] & 0x1F;
		if ((data[0] & 0x80) != 0) {
			bleRecvLen = 0;
		} else if (bleRecvLen < 0) {
			return; // 没有首包的续包
		}
		if (n > len - 1 || bleRecvLen + n > bleRecv.length) {
			bleRecvLen = -1;
			return;
		}
		System.arraycopy(data, 1, bleRecv, bleRecvLen, n);
		bleRecvLen += n;
		if (bleRecvLen < 4 || bleRecvLen < 4 + (bleRecv[2] & 0xFF)) return;
		byte[] frame = Arrays.copyOf(bleRecv, bleRecvLen);
		bleRecvLen = -1;
		int sum = 0;
		for (int i = 1; i < frame.length; i++) {
			if (i != 3) sum += frame[i];
		}
		if (frame[0] != BLE_SYNC || frame[3] != (byte) sum) return;

		Message msg = Message.obtain();
		Bundle b = new Bundle();
		switch (frame[1]) {
		case (byte) 0x81:
			byte[] r = Arrays.copyOfRange(frame, 4, 8);
			if (frame.length == 12 && Arrays.equals(Arrays.copyOfRange(frame, 8, 12), bleMac(blePwd, bleNonce, r))) {
				bleKey = bleMac(blePwd, r, bleNonce);
				msg.what = SYWBle.BLE_MSG_GETPWDOK;
			} else {
				msg.what = SYWBle.BLE_MSG_PWDERR;
			}
			break;
		case (byte) 0x83:
			b.putByteArray("DOOR_READ", frame);
			msg.what = SYWBle.BLE_MSG_SMARTDOOR_DATA;
			break;
		case (byte) 0x84:
		case (byte) 0x85:
			msg.what = SYWBle.BLE_MSG_SETPWDOK;
			break;
		default:
			b.putByteArray("bledata", frame);
			msg.what = SYWBle.BLE_MSG_DATA_RECVED;
			break;
		}
		msg.setData(b);
		h.sendMessage(msg);
	}

	public static int bleMakeSetPwdCommandEx(byte[] out, byte[] in) {
		return bleFrame(out, 0x05, in, in.length);
	}

	public static byte[] bleMakePacket(boolean first, byte[] chunk, int len) {
		byte[] p = new byte[len + 1];
		p[0] = (byte) ((first ? 0x80 : 0) | len);
		System.arraycopy(chunk, 0, p, 1, len);
		return p;
	}

	public static int bleMakeSetPwdCommand(byte[] out, byte[] pwd) {
		return bleFrame(out, 0x04, pwd, pwd.length);
	}

	/** 没换到密钥时为空, 什么也不发 */
	public static byte[] bleMakeReadDoorStatus() {
		if (bleKey == null) return new byte[0];
		byte[] out = new byte[8];
		bleFrame(out, 0x03, bleMac(bleKey, new byte[] { 0x03 }), 4);
		return out;
	}

	public static int bleMakeCommandRequestKey(byte[] out) {
		new SecureRandom().nextBytes(bleNonce);
		bleKey = null;
		return bleFrame(out, 0x01, bleNonce, 4);
	}

	public static int bleMakeSecureCommand(byte[] out, byte cmd) {
		if (bleKey == null) return 0;
		byte[] p = new byte[5];
		p[0] = cmd;
		System.arraycopy(bleMac(bleKey, new byte[] { 0x02, cmd }), 0, p, 1, 4);
		return bleFrame(out, 0x02, p, 5);
	}
	/**
	 * A door command over the network (TAGID_TRANSMIT): 0xAA, the opcode, the data length (0), the
	 * opcode's complement as a check. Opcodes 0x82 status, 0x04 up, 0x06 down, 0x10 stop, 0x12 lock.
	 * The device answers 0x82 with 0xAA 0x82 4 ~0x82 and 4 status bytes: AC power, battery, door
	 * action, door position (bytes 4 to 7, as the screens read them). Returns the length.
	 */
	public static int RemoteMakeCommand(byte opcode, byte[] out) {
		out[0] = (byte) 0xAA;
		out[1] = opcode;
		out[2] = 0;
		out[3] = (byte) ~opcode;
		return 4;
	}

	/**
	 * An IOT command (SSUDPClient.sendExtCommand): 0xA5, cmd, the data length, ~cmd, 4 status bytes
	 * (0 from the app; in a reply AC power, battery, door action, door position), then the data.
	 * cmd 20 status, 18 up, 19 down, 9 stop. The device answers 20, and tells every change, with
	 * the position as data: 10 bytes.
	 */
	public static byte[] mkNewCmd(byte cmd) {
		byte[] out = new byte[8];
		out[0] = (byte) 0xA5;
		out[1] = cmd;
		out[3] = (byte) ~cmd;
		return out;
	}

	/** An IOT command for a 433 remote: its data is the remote's id (4 bytes), then more. */
	public static byte[] mkNewCmd(byte cmd, int id, byte[] more) {
		byte[] out = Arrays.copyOf(mkNewCmd(cmd), 12 + more.length);
		out[2] = (byte) (4 + more.length);
		JCType.int2byte(id, out, 8);
		System.arraycopy(more, 0, out, 12, more.length);
		return out;
	}
}
