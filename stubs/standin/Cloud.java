/*
 * Stand-in for the vendor's cloud service (accounts): accounts with passwords, verification codes
 * for registering and for resetting a password ("sent" by printing them, as the text message would
 * read), login, friends, devices bound to an account and shared with other accounts, and each
 * account's data as CSCommOuterClass.Account bytes. In memory for the run; accounts.txt beside this
 * file holds the accounts at start. One instance per stand-in world: World.get().cloud.
 * Each method returns 0 or one of the error codes below.
 */
package standin;

import com.google.protobuf.ByteString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import www.glinkwin.com.glink.usrmgr.CSCommOuterClass;

public class Cloud {
	public static final int OK = 0;
	public static final int ERR_PASSWORD = 10002;
	public static final int ERR_ACCOUNT_EXISTS = 10005;
	/** No such account (FriendsMgr shows "没有这个用户"). */
	public static final int ERR_NO_ACCOUNT = 10018;
	public static final int ERR_CODE = 10021;
	/** No such device, or not one of the account's devices. */
	public static final int ERR_NO_DEVICE = 10030;
	public static final int ERR_DEVICE_PWD = 10031;
	public static final int ERR_NOT_LOGGED_IN = 10040;
	/** The service can't be reached (the library's answer when reachable is false). */
	public static final int UNREACHABLE = 20018;

	public volatile boolean reachable = true;

	private static class Account {
		String pwd;
		final Map<String, String[]> own = new LinkedHashMap<String, String[]>(); // cid -> {pwd, name}
		final List<String> friends = new ArrayList<String>();
	}

	private final World world;
	private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	private final List<String[]> shares = new ArrayList<String[]>(); // {owner, customer, cid}
	private final Map<String, String> codes = new HashMap<String, String>(); // account -> code not yet used
	private final Random random = new Random();

	Cloud(World world) {
		this.world = world;
		for (String[] f : World.records("accounts.txt")) {
			Account a = new Account();
			a.pwd = f[1];
			for (int i = 2; i < f.length; i++) {
				String[] dev = f[i].split("=", 2);
				a.own.put(dev[0], new String[] {world.device(dev[0]).pwd, dev[1]});
			}
			accounts.put(f[0], a);
		}
	}

	public synchronized int login(String account, String pwd) {
		Account a = accounts.get(account);
		if (a == null) {
			return ERR_NO_ACCOUNT;
		}
		return a.pwd.equals(pwd) ? OK : ERR_PASSWORD;
	}

	public synchronized int requestRegisterCode(String account) {
		if (accounts.containsKey(account)) {
			return ERR_ACCOUNT_EXISTS;
		}
		sendCode(account);
		return OK;
	}

	public synchronized int register(String account, String pwd, String code) {
		if (accounts.containsKey(account)) {
			return ERR_ACCOUNT_EXISTS;
		}
		if (!takeCode(account, code)) {
			return ERR_CODE;
		}
		Account a = new Account();
		a.pwd = pwd;
		accounts.put(account, a);
		return OK;
	}

	public synchronized int requestResetCode(String account) {
		if (!accounts.containsKey(account)) {
			return ERR_NO_ACCOUNT;
		}
		sendCode(account);
		return OK;
	}

	public synchronized int resetPassword(String account, String pwd, String code) {
		Account a = accounts.get(account);
		if (a == null) {
			return ERR_NO_ACCOUNT;
		}
		if (!takeCode(account, code)) {
			return ERR_CODE;
		}
		a.pwd = pwd;
		return OK;
	}

	/** The last code sent to the account and not used yet, or null. */
	public synchronized String lastCode(String account) {
		return codes.get(account);
	}

	private void sendCode(String account) {
		String code = String.format("%06d", random.nextInt(1000000));
		codes.put(account, code);
		System.out.println("[短信 " + account + "] 您的验证码是 " + code + "，请勿告诉他人。");
	}

	private boolean takeCode(String account, String code) {
		if (code == null || !code.equals(codes.get(account))) {
			return false;
		}
		codes.remove(account);
		return true;
	}

	public synchronized int addFriend(String account, String friend) {
		Account a = accounts.get(account);
		if (a == null || !accounts.containsKey(friend)) {
			return ERR_NO_ACCOUNT;
		}
		if (!a.friends.contains(friend)) {
			a.friends.add(friend);
		}
		return OK;
	}

	public synchronized int removeFriend(String account, String friend) {
		Account a = accounts.get(account);
		return a != null && a.friends.remove(friend) ? OK : ERR_NO_ACCOUNT;
	}

	/** Binds the device to the account when the password is the device's own. */
	public synchronized int bindDevice(String account, String cid, String pwd, String name) {
		Account a = accounts.get(account);
		Device d = world.device(cid);
		if (a == null) {
			return ERR_NO_ACCOUNT;
		}
		if (d == null) {
			return ERR_NO_DEVICE;
		}
		if (!d.pwd.equals(pwd)) {
			return ERR_DEVICE_PWD;
		}
		a.own.put(cid, new String[] {pwd, name});
		return OK;
	}

	/** Unbinds one of the account's devices; its shares end with it. */
	public synchronized int unbindDevice(String account, String cid) {
		Account a = accounts.get(account);
		if (a == null || a.own.remove(cid) == null) {
			return ERR_NO_DEVICE;
		}
		dropShares(account, null, cid);
		return OK;
	}

	/** Shares one of the account's devices with another account (share true) or cancels that. */
	public synchronized int shareDevice(String account, String customer, String cid, boolean share) {
		Account a = accounts.get(account);
		if (a == null || !a.own.containsKey(cid)) {
			return ERR_NO_DEVICE;
		}
		if (!accounts.containsKey(customer)) {
			return ERR_NO_ACCOUNT;
		}
		dropShares(account, customer, cid);
		if (share) {
			shares.add(new String[] {account, customer, cid});
		}
		return OK;
	}

	/** The account keeps (accept true) or gives back a device shared with it. */
	public synchronized int acceptSharedDevice(String account, String cid, boolean accept) {
		for (String[] s : shares) {
			if (s[1].equals(account) && s[2].equals(cid)) {
				if (!accept) {
					shares.remove(s);
				}
				return OK;
			}
		}
		return ERR_NO_DEVICE;
	}

	private void dropShares(String owner, String customer, String cid) {
		for (Iterator<String[]> it = shares.iterator(); it.hasNext();) {
			String[] s = it.next();
			if (s[0].equals(owner) && (customer == null || s[1].equals(customer)) && s[2].equals(cid)) {
				it.remove();
			}
		}
	}

	/** The account's data (own devices, friends, shares both ways) as Account bytes, or null. */
	public synchronized byte[] accountData(String account) {
		Account a = accounts.get(account);
		if (a == null) {
			return null;
		}
		CSCommOuterClass.Account.Builder acc = CSCommOuterClass.Account.newBuilder().setAccount(bytes(account));
		for (Map.Entry<String, String[]> d : a.own.entrySet()) {
			acc.addOwnDev(CSCommOuterClass.OwnDev.newBuilder().setCid(bytes(d.getKey()))
					.setPwd(bytes(d.getValue()[0])).setName(bytes(d.getValue()[1])));
		}
		for (String friend : a.friends) {
			acc.addFriends(CSCommOuterClass.Friend.newBuilder().setGuest(bytes(friend)));
		}
		for (String[] s : shares) {
			String[] dev = accounts.get(s[0]).own.get(s[2]);
			CSCommOuterClass.ShareDev.Builder share = CSCommOuterClass.ShareDev.newBuilder()
					.setCid(bytes(s[2])).setPwd(bytes(dev[0])).setName(bytes(dev[1]));
			if (s[0].equals(account)) {
				acc.addShareDevTo(share.setCustomer(bytes(s[1])));
			}
			if (s[1].equals(account)) {
				acc.addShareDevFrom(share.setCustomer(bytes(s[0])));
			}
		}
		return acc.build().toByteArray();
	}

	private static ByteString bytes(String s) {
		return ByteString.copyFrom(s.getBytes());
	}
}
