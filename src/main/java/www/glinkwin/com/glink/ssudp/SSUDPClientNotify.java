package www.glinkwin.com.glink.ssudp;

import www.glinkwin.com.glink.common.JCType;

/**
 * A TAGID_NOTIFY message of a device: the command (MSG_NOTIFY_INFO, MSG_NOTIFY_SUBDEV,
 * MSG_NOTIFY_PUSH), the device's alarm message id and the message's length, each 4 bytes
 * little-endian, then the message itself, which starts at msgOffset in buffer.
 */
public class SSUDPClientNotify {
	public int cmd;
	public int msgid;
	public int msgOffset;
	public int msgLens;
	public byte[] buffer;

	/** A notify shorter than its header or its stated length reads as no command (0). */
	public void byte2member(byte[] buf, int len) {
		buffer = buf;
		cmd = 0;
		msgOffset = 12;
		msgLens = 0;
		if (len < 12 || 12 + JCType.byte2int(buf, 8) > len) {
			return;
		}
		cmd = JCType.byte2int(buf, 0);
		msgid = JCType.byte2int(buf, 4);
		msgLens = JCType.byte2int(buf, 8);
	}
}
