package www.glinkwin.com.glink.BleDoor;

import android.os.Handler;

public class SmartDoorCtrl {

	public static class IOTDevice {
		public int cmd;
		public int[] param = new int[4];

		public IOTDevice(byte[] reply) { }
	}

	public static void initPwd(byte[] pwd) { }
	public static void bleRecvPacket(byte[] data, int len, Handler h) { }
	public static int bleMakeSetPwdCommandEx(byte[] out, byte[] in) { return 0; }
	public static byte[] bleMakePacket(boolean first, byte[] chunk, int len) { return new byte[0]; }
	public static int bleMakeSetPwdCommand(byte[] out, byte[] pwd) { return 0; }
	public static byte[] bleMakeReadDoorStatus() { return new byte[0]; }
	public static int bleMakeCommandRequestKey(byte[] out) { return 0; }
	public static int bleMakeSecureCommand(byte[] out, byte cmd) { return 0; }
	public static int RemoteMakeCommand(byte opcode, byte[] out) { return 0; }
	public static byte[] mkNewCmd(byte cmd) { return new byte[0]; }
}
