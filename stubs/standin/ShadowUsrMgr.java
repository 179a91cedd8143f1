/*
 * Stand-in for the vendor's native library libssudp, account part: serves UsrMgr's native methods
 * from the stand-in cloud service (World.get().cloud). The server address that UsrMgr names and
 * the app key are only recorded; no address is contacted.
 */
package standin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import www.glinkwin.com.glink.usrmgr.UsrMgr;

@Implements(UsrMgr.class)
public class ShadowUsrMgr {
	private static final AtomicLong ids = new AtomicLong();
	private static final Map<Long, Session> sessions = new ConcurrentHashMap<Long, Session>();

	/** One client of the library: the server it names, its account and password, its app key. */
	static class Session {
		String ip;
		String account = "";
		String pwd = "";
		String appKey;
		volatile boolean loggedIn;
	}

	private static Cloud cloud() {
		return World.get().cloud;
	}

	/** A client never made or already freed has no account. */
	private static Session session(long obj) {
		Session s = sessions.get(obj);
		return s != null ? s : new Session();
	}

	/** 0 when the service answers and the client is logged in, else the error code. */
	private static int ready(Session s) {
		if (!cloud().reachable) {
			return Cloud.UNREACHABLE;
		}
		return s.loggedIn ? 0 : Cloud.ERR_NOT_LOGGED_IN;
	}

	@Implementation
	protected long Client(byte[] ip, byte[] account, byte[] pwd) {
		Session s = new Session();
		s.ip = new String(ip);
		s.account = new String(account);
		s.pwd = new String(pwd);
		long id = ids.incrementAndGet();
		sessions.put(id, s);
		return id;
	}

	@Implementation
	protected int Free(long obj) {
		sessions.remove(obj);
		return 0;
	}

	@Implementation
	protected int AppKeyInit(long obj, byte[] key, int tag) {
		session(obj).appKey = new String(key);
		return 0;
	}

	@Implementation
	protected int RegisterReq(long obj) {
		return cloud().reachable ? cloud().requestRegisterCode(session(obj).account) : Cloud.UNREACHABLE;
	}

	@Implementation
	protected int Register(long obj, byte[] code) {
		Session s = session(obj);
		return cloud().reachable ? cloud().register(s.account, s.pwd, new String(code)) : Cloud.UNREACHABLE;
	}

	@Implementation
	protected int ModifyUsrPwdReq(long obj) {
		return cloud().reachable ? cloud().requestResetCode(session(obj).account) : Cloud.UNREACHABLE;
	}

	@Implementation
	protected int ModifyUsrPwd(long obj, byte[] code) {
		Session s = session(obj);
		return cloud().reachable ? cloud().resetPassword(s.account, s.pwd, new String(code)) : Cloud.UNREACHABLE;
	}

	@Implementation
	protected int Login(long obj) {
		Session s = session(obj);
		if (!cloud().reachable) {
			return Cloud.UNREACHABLE;
		}
		int ret = cloud().login(s.account, s.pwd);
		s.loggedIn = ret == 0;
		return ret;
	}

	@Implementation
	protected int Close(long obj) {
		session(obj).loggedIn = false;
		return 0;
	}

	@Implementation
	protected int AddFriends(long obj, byte[] account) {
		Session s = session(obj);
		int ret = ready(s);
		return ret != 0 ? ret : cloud().addFriend(s.account, new String(account));
	}

	@Implementation
	protected int RemoveFriends(long obj, byte[] account) {
		Session s = session(obj);
		int ret = ready(s);
		return ret != 0 ? ret : cloud().removeFriend(s.account, new String(account));
	}

	@Implementation
	protected int BindDevice(long obj, byte[] cid, byte[] pwd, byte[] devname) {
		Session s = session(obj);
		int ret = ready(s);
		return ret != 0 ? ret : cloud().bindDevice(s.account, new String(cid), new String(pwd), new String(devname));
	}

	@Implementation
	protected int UnBindDevice(long obj, byte[] cid) {
		Session s = session(obj);
		int ret = ready(s);
		return ret != 0 ? ret : cloud().unbindDevice(s.account, new String(cid));
	}

	@Implementation
	protected int AcceptSharedDevice(long obj, byte[] cid, int operateType) {
		Session s = session(obj);
		int ret = ready(s);
		return ret != 0 ? ret : cloud().acceptSharedDevice(s.account, new String(cid), operateType == 1);
	}

	@Implementation
	protected int SharedDevice(long obj, byte[] account, byte[] cid, int operateType) {
		Session s = session(obj);
		int ret = ready(s);
		return ret != 0 ? ret : cloud().shareDevice(s.account, new String(account), new String(cid), operateType == 1);
	}

	/** The account's data as the service keeps it (null unless logged in). */
	@Implementation
	protected byte[] GetAccountRaw(long obj) {
		Session s = session(obj);
		return ready(s) == 0 ? cloud().accountData(s.account) : null;
	}

	/** The account's data; the service's copy supersedes the raw data the app kept. */
	@Implementation
	protected byte[] LoadAccount(long obj, byte[] raw) {
		return GetAccountRaw(obj);
	}
}
