package www.glinkwin.com.glink.BleDoor;

import android.os.Handler;

import java.util.Arrays;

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

	public static void initPwd(byte[] pwd) { }
	public static void bleRecvPacket(byte[] data, int len, Handler h) { }
	public static int bleMakeSetPwdCommandEx(byte[] out, byte[] in) { return 0; }
	public static byte[] bleMakePacket(boolean first, byte[] chunk, int len) { return new byte[0]; }
	public static int bleMakeSetPwdCommand(byte[] out, byte[] pwd) { return 0; }
	public static byte[] bleMakeReadDoorStatus() { return new byte[0]; }
	public static int bleMakeCommandRequestKey(byte[] out) { return 0; }
	public static int bleMakeSecureCommand(byte[] out, byte cmd) { return 0; }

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
