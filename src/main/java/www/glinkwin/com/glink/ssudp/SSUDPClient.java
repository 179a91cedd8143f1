package www.glinkwin.com.glink.ssudp;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import www.doorway.com.omker.R;
import www.glinkwin.com.glink.BleDoor.SmartDoorCtrl;
import www.glinkwin.com.glink.BleDoor.TX433;
import www.glinkwin.com.glink.common.JCType;

/**
 * One device connection of the native ssudp library. SSUDPClientGroup runs its three loops on it:
 * link events, channel data and the stream. A stream packet is the tag, a 24-bit little-endian
 * payload length, then the payload, which starts at stream.buffer[4].
 */
public class SSUDPClient {

	public ClientConfig clientCfg;
	public Device device = new Device();
	public BleDevice bleDevice = new BleDevice();
	public Packet packet = new Packet();
	public Stream stream = new Stream();
	public TX433 tx433;
	public boolean isActive = false;
	public volatile boolean isExit = false;
	public volatile boolean isConnected = false;

	private long m_obj = 0;  //save the jni client
	private volatile int linkSts = SSUDPConst.LKSTS_IDLE;
	private Handler msgHandler;
	private final Map<Integer, byte[]> lastNotify = new ConcurrentHashMap<Integer, byte[]>();

	static
	{
		System.loadLibrary("ssudp");
	}

	public static class Device {
		public String strcid;
		public String strpwd;
		public String name;
		public String customer;
		public boolean shared;
		public int localMsgid;
		public int remoteMsgid;
		public int rotate;
		public String version = "";
		public String strAlarmTitle = "";
		public int lensAngle;
	}

	public static class BleDevice {
		public boolean isBle;
		public boolean bleConnected;
		public String strstatus;
	}

	public static class Packet {
		public int channel;
		public byte[] buffer = new byte[4096];
		public int length;
	}

	public static class Stream {
		public int type;
		public byte[] buffer = new byte[512 * 1024];
		public int length;
	}

	public SSUDPClient(ClientConfig cfg, Context ctx) {
		clientCfg = cfg;
		m_obj = Create(cfg.strcid.getBytes(), cfg.strpwd.getBytes());
	}

	public boolean clientEvent(byte[] msg8) {
		return Event(m_obj, msg8) == 1;
	}

	public int udpRecv() {
		int[] channel = new int[1];
		int lens = ChannelRecv(m_obj, channel, packet.buffer);
		if (lens > 0) {
			packet.channel = channel[0];
			packet.length = lens;
		}
		return lens;
	}

	/** A refused connection reports the app link status: wrong device password or offline. */
	public boolean connect() {
		int ret = Connect(m_obj);
		if (ret == 0) {
			isConnected = true;
			return true;
		}
		if (ret == SSUDPConst.SSUDP_EVENT_CONNECT_PWD_ERROR) {
			processStream(2, SSUDPConst.SSUDP_EVENT_LINK_STS_CHANGE, SSUDPConst.APPLKSTS_PWDERR);
		} else {
			processStream(2, SSUDPConst.SSUDP_EVENT_LINK_STS_CHANGE, SSUDPConst.APPLKSTS_OFFLINE);
		}
		return false;
	}

	public int sendUUID() {
		byte[] uuid = ("" + clientCfg.struuid).getBytes();
		return sendPacket(SSUDPConst.TAGID_CONNECT_UUID, uuid, uuid.length);
	}

	/** Type 2 is a link event: msg 1 a link status change, msg 259 (SSUDP_MSG_LINKED) linked. */
	public void processStream(int type, int msg, int param) {
		if (type == 2) {
			if (msg == SSUDPConst.SSUDP_MSG_LINKED) {
				linkSts = SSUDPConst.LKSTS_P2P_LINKOK;
			} else {
				linkSts = param;
			}
			post(SSUDPConst.SSUDP_MSG_EVENT, null, null);
		}
	}

	/**
	 * Type 1 takes the stream packet just polled: a notify goes to the handler and true is
	 * returned; false hands any other packet to the stream listeners. Type 3 tells a newly
	 * registered handler the link state and the last notify of each command.
	 */
	public boolean processStream(int type) {
		if (type == 3) {
			post(SSUDPConst.SSUDP_MSG_EVENT, null, null);
			for (byte[] notify : lastNotify.values()) {
				post(2, "notify", notify);
			}
			return true;
		}
		if (stream.length < 0) {
			return true;
		}
		if (stream.type == SSUDPConst.TAGID_NOTIFY) {
			byte[] notify = new byte[stream.length];
			System.arraycopy(stream.buffer, 4, notify, 0, stream.length);
			lastNotify.put(notify.length < 4 ? 0 : JCType.byte2int(notify, 0), notify);
			post(2, "notify", notify);
			return true;
		}
		return false;
	}

	/** -1 when the link is lost; otherwise the polled packet's size, 0 when none came. */
	public int pollingStream() {
		int lens = StreamRecv(m_obj, stream.buffer);
		if (lens < 0) {
			return -1;
		}
		if (lens == 0) {
			stream.length = -1;
			return 0;
		}
		stream.type = stream.buffer[0];
		stream.length = (stream.buffer[1] & 0xFF) | ((stream.buffer[2] & 0xFF) << 8) | ((stream.buffer[3] & 0xFF) << 16);
		return lens;
	}

	public void disconnect() {
		isConnected = false;
		Disconnect(m_obj);
	}

	public void destroy() {
		if (m_obj != 0) {
			Free(m_obj);
			m_obj = 0;
		}
	}

	public void setDisconnect() {
		disconnect();
	}

	public void realVideoStop() {
		sendPacket(SSUDPConst.TAGID_CMD_STOP_REALVIDEO, new byte[0], 0);
	}

	public void registerMsgHandle(Handler h) {
		msgHandler = h;
	}

	public String getShowMsg(Context ctx) {
		if (clientCfg.strcid.startsWith("BH")) {
			return bleDevice.strstatus == null ? "" : bleDevice.strstatus;
		}
		if (isConnected) {
			return ctx.getString(R.string.str_link_online);
		}
		if (linkSts == SSUDPConst.APPLKSTS_PWDERR) {
			return ctx.getString(R.string.str_link_pwd_err);
		}
		if (linkSts == SSUDPConst.APPLKSTS_OFFLINE) {
			return ctx.getString(R.string.str_link_offline);
		}
		return ctx.getString(R.string.str_linking);
	}

	public int sendPacket(byte tag, byte[] buf, int len) {
		if (!isConnected) {
			return -1;
		}
		return Send(m_obj, tag, buf, len);
	}

	public int sendExtCommand(byte[] cmd) {
		return sendPacket(SSUDPConst.TAGID_TRANSMIT, cmd, cmd.length);
	}

	/**
	 * A door's 433 remotes, as IOT commands on the remote's id: 0x21 add (data: the name), 0x22
	 * delete, 0x23 press a key (cmd: 1 up, 2 stop, 4 down, 8 lock).
	 */
	public void send433add(int id, String name) {
		sendExtCommand(SmartDoorCtrl.mkNewCmd((byte) 0x21, id, name.getBytes()));
	}

	public void send433cmd(int id, int cmd) {
		sendExtCommand(SmartDoorCtrl.mkNewCmd((byte) 0x23, id, new byte[] {(byte) cmd}));
	}

	public void send433del(int id) {
		sendExtCommand(SmartDoorCtrl.mkNewCmd((byte) 0x22, id, new byte[0]));
	}

	private void post(int what, String key, byte[] data) {
		Handler h = msgHandler;
		if (h == null) {
			return;
		}
		Message msg = Message.obtain();
		msg.what = what;
		msg.arg1 = SSUDPClientGroup.clientArrayList == null ? -1 : SSUDPClientGroup.indexOf(this);
		if (key != null) {
			Bundle b = new Bundle();
			b.putByteArray(key, data);
			msg.setData(b);
		}
		h.sendMessage(msg);
	}

	// the push channel: a push fills dateCode[0] with its date and returns > 0
	public static native void ssudpPushMsgOpen();
	public static native int ssudpPushMsgRecv(int[] dateCode);
	public static native void ssudpPushSend(byte[] uuid, byte[] cid, int maxDate, int pushEnable);
	public static native void ssudpPushMsgClose();

	// match the *.so funcations
	private native long Create(byte[] cid, byte[] pwd);
	private native int Connect(long obj);
	private native int Send(long obj, byte tag, byte[] buf, int len);
	private native int StreamRecv(long obj, byte[] buf);
	private native int ChannelRecv(long obj, int[] channel, byte[] buf);
	private native int Event(long obj, byte[] msg8);
	private native int Disconnect(long obj);
	private native int Free(long obj);
}
