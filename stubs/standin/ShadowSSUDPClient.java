/*
 * Stand-in for the vendor's native library libssudp, transport part: serves SSUDPClient's native
 * methods from the stand-in world (a link to the simulated Device of the client's CID), and the
 * push channel natives from the world's push relay.
 */
package standin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import www.glinkwin.com.glink.common.JCType;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPConst;

@Implements(SSUDPClient.class)
public class ShadowSSUDPClient {
	private static final AtomicLong ids = new AtomicLong();
	private static final Map<Long, Session> sessions = new ConcurrentHashMap<Long, Session>();

	static class Session {
		String cid;
		String pwd;
		volatile Link link;
		final LinkedBlockingQueue<int[]> events = new LinkedBlockingQueue<int[]>();
	}

	@Implementation
	protected long Create(byte[] cid, byte[] pwd) {
		Session s = new Session();
		s.cid = new String(cid);
		s.pwd = new String(pwd);
		long id = ids.incrementAndGet();
		sessions.put(id, s);
		return id;
	}

	@Implementation
	protected int Connect(long obj) {
		Session s = sessions.get(obj);
		Device device = World.get().device(s.cid);
		if (device == null) {
			return SSUDPConst.SSUDP_EVENT_CONNECT_ERROR;
		}
		Link[] out = new Link[1];
		int ret = device.connect(s.pwd, out);
		if (ret == 0) {
			s.link = out[0];
			s.events.add(new int[] {0, SSUDPConst.LKSTS_P2P_LINKOK});
		}
		return ret;
	}

	@Implementation
	protected int Send(long obj, byte tag, byte[] buf, int len) {
		Link link = sessions.get(obj).link;
		if (link == null || !link.open) {
			return -1;
		}
		link.device.receive(link, tag, buf, len);
		return len;
	}

	@Implementation
	protected int StreamRecv(long obj, byte[] buf) {
		Link link = sessions.get(obj).link;
		if (link == null || !link.open) {
			return -1;
		}
		byte[] p;
		try {
			p = link.stream.poll(20, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			return -1;
		}
		if (p == null) {
			return link.open ? 0 : -1;
		}
		System.arraycopy(p, 0, buf, 0, p.length);
		return p.length;
	}

	@Implementation
	protected int ChannelRecv(long obj, int[] channel, byte[] buf) {
		Link link = sessions.get(obj).link;
		byte[] p = link == null ? null : link.channel.poll();
		if (p == null) {
			return 0;
		}
		channel[0] = p[0];
		System.arraycopy(p, 1, buf, 0, p.length - 1);
		return p.length - 1;
	}

	@Implementation
	protected int Event(long obj, byte[] msg8) {
		int[] e = sessions.get(obj).events.poll();
		if (e == null) {
			return 0;
		}
		JCType.int2byte(e[0], msg8, 0);
		JCType.int2byte(e[1], msg8, 4);
		return 1;
	}

	@Implementation
	protected int Disconnect(long obj) {
		Session s = sessions.get(obj);
		Link link = s.link;
		s.link = null;
		if (link != null) {
			link.device.close(link);
		}
		return 0;
	}

	@Implementation
	protected int Free(long obj) {
		Disconnect(obj);
		sessions.remove(obj);
		return 0;
	}

	@Implementation
	protected static void ssudpPushMsgOpen() {
		World.get().push.open();
	}

	@Implementation
	protected static int ssudpPushMsgRecv(int[] dateCode) {
		return World.get().push.recv(dateCode);
	}

	@Implementation
	protected static void ssudpPushSend(byte[] uuid, byte[] cid, int maxDate, int pushEnable) {
		World.get().push.send(new String(cid), maxDate, pushEnable);
	}

	@Implementation
	protected static void ssudpPushMsgClose() {
		World.get().push.close();
	}
}
