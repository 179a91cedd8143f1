package www.glinkwin.com.glink.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ui.FilePathManager;
import www.glinkwin.com.glink.usrmgr.CSCommOuterClass;
import www.glinkwin.com.glink.usrmgr.GlobalValue;
import www.glinkwin.com.glink.usrmgr.UsrMgr;

/**
 * The phone's own record of the devices (device.db: name, password, the read message id and the
 * rotation of each cid) and of the alarm messages read from the devices (pushmsg.db). The account
 * on the cloud says which devices there are; this keeps what the phone adds to them.
 */
public class DataBase {
	private static DataBase singleton = null;
	private SQLiteDatabase deviceDb;
	private SQLiteDatabase pushMsgDb;

	public static DataBase getInstance() {
		if (singleton == null) {
			singleton = new DataBase();
		}
		return singleton;
	}

	private synchronized SQLiteDatabase device() {
		if (deviceDb == null || !deviceDb.isOpen() || !FilePathManager.deviceDatabaseName.equals(deviceDb.getPath())) {
			deviceDb = SQLiteDatabase.openOrCreateDatabase(FilePathManager.deviceDatabaseName, null);
			deviceDb.execSQL("CREATE TABLE IF NOT EXISTS device (cid TEXT PRIMARY KEY, name TEXT, pwd TEXT,"
					+ " msgid INTEGER DEFAULT 0, routate INTEGER DEFAULT 0)");
		}
		return deviceDb;
	}

	private synchronized SQLiteDatabase pushMsg() {
		if (pushMsgDb == null || !pushMsgDb.isOpen() || !FilePathManager.pushMsgDatabaseName.equals(pushMsgDb.getPath())) {
			pushMsgDb = SQLiteDatabase.openOrCreateDatabase(FilePathManager.pushMsgDatabaseName, null);
			pushMsgDb.execSQL("CREATE TABLE IF NOT EXISTS pushmsg (cid TEXT, filedate INTEGER, type INTEGER,"
					+ " date INTEGER, video_offset INTEGER, msgtext TEXT, imagename TEXT, videoname TEXT,"
					+ " read INTEGER DEFAULT 0, isdel INTEGER DEFAULT 0, PRIMARY KEY (cid, date))");
		}
		return pushMsgDb;
	}

	/**
	 * Puts every own and shared device of the logged-in account into SSUDPClientGroup, with the
	 * read message id and rotation stored for it. Devices already in the group stay as they are;
	 * clients of devices that the account doesn't list (another account's) are deleted.
	 * Returns whether the account has any device.
	 */
	public boolean deviceInit(Context ctx) {
		CSCommOuterClass.Account account = UsrMgr.getInstance(ctx).m_account;
		SSUDPClientGroup group = SSUDPClientGroup.getInstance();
		String uuid = GlobalValue.Read(ctx, "uuid");
		if (uuid.length() == 0) {
			uuid = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
			GlobalValue.Write(ctx, "uuid", uuid);
		}
		List<String> cids = new ArrayList<String>();
		for (int i = 0; i < account.getOwnDevCount(); i++) {
			CSCommOuterClass.OwnDev dev = account.getOwnDev(i);
			String cid = new String(dev.getCid().toByteArray());
			cids.add(cid);
			addClient(ctx, group, new String(dev.getName().toByteArray()), cid,
					new String(dev.getPwd().toByteArray()), uuid, 0, "");
		}
		for (int i = 0; i < account.getShareDevFromCount(); i++) {
			CSCommOuterClass.ShareDev dev = account.getShareDevFrom(i);
			String cid = new String(dev.getCid().toByteArray());
			cids.add(cid);
			addClient(ctx, group, new String(dev.getName().toByteArray()), cid,
					new String(dev.getPwd().toByteArray()), uuid, 1, new String(dev.getCustomer().toByteArray()));
		}
		for (SSUDPClient client : SSUDPClientGroup.clientArrayList) {
			if (!cids.contains(client.clientCfg.strcid)) {
				SSUDPClientGroup.deleteClient(client);
			}
		}
		return account.getOwnDevCount() + account.getShareDevFromCount() > 0;
	}

	private void addClient(Context ctx, SSUDPClientGroup group, String name, String cid, String pwd, String uuid,
			int shared, String customer) {
		if (SSUDPClientGroup.containsCID(cid)) {
			return;
		}
		int msgid = 0, rotate = 0;
		Cursor c = device().rawQuery("SELECT msgid, routate FROM device WHERE cid=?", new String[] {cid});
		if (c.moveToFirst()) {
			msgid = c.getInt(0);
			rotate = c.getInt(1);
		} else {
			insertDevice(cid, name, pwd);
		}
		c.close();
		FilePathManager.initUsrPath(cid);
		group.add(ctx, name, cid, pwd, uuid, msgid, msgid, shared, customer, rotate);
	}

	private void insertDevice(String cid, String name, String pwd) {
		ContentValues v = new ContentValues();
		v.put("cid", cid);
		v.put("name", name);
		v.put("pwd", pwd);
		device().insertWithOnConflict("device", null, v, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Stores a device just bound to the account (Device_add has logged in and bound it), takes the
	 * account data again so that it lists the device, and puts the device into the list.
	 */
	public void addDevice(Context ctx, String cid, String name, String pwd) {
		insertDevice(cid, name, pwd);
		UsrMgr.getInstance(ctx).getUserData();
		deviceInit(ctx);
	}

	/**
	 * Removes a device from the account (a shared one is given back), the database and the list.
	 */
	public void deleteDevice(Context ctx, String cid) {
		UsrMgr usrMgr = UsrMgr.getInstance(ctx);
		boolean shared = SSUDPClientGroup.containsCID(cid) && SSUDPClientGroup.objectOfCID(cid).device.shared;
		if (usrMgr.Login() == 0) {
			if (shared) {
				usrMgr.acceptSharedDevice(cid.getBytes(), false);
			} else {
				usrMgr.UnBindDevice(cid);
			}
			usrMgr.getUserData();
			usrMgr.Close();
		}
		usrMgr.removeDeviceOfCID(cid);
		device().delete("device", "cid=?", new String[] {cid});
		pushMsg().delete("pushmsg", "cid=?", new String[] {cid});
		SSUDPClientGroup.deleteClientByCID(cid);
	}

	/** set is a column assignment such as "msgid=3" or "routate=1". */
	public void updateDevice(String cid, String set) {
		device().execSQL("UPDATE device SET " + set + " WHERE cid=?", new Object[] {cid});
	}

	/** The messages of a device that are not deleted, newest first. */
	public List<Map<String, Object>> getPushMsgList(String cid) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		Cursor c = pushMsg().rawQuery("SELECT date, filedate, msgtext, imagename, videoname, read FROM pushmsg"
				+ " WHERE cid=? AND isdel=0 ORDER BY date DESC", new String[] {cid});
		while (c.moveToNext()) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("date", c.getInt(0));
			map.put("filedate", c.getInt(1));
			map.put("msgText", c.getString(2));
			map.put("imageName", c.getString(3));
			map.put("videoName", c.getString(4));
			map.put("read", "" + c.getInt(5));
			list.add(map);
		}
		c.close();
		return list;
	}

	/** set is a column assignment such as "read=1" or "isdel=1". */
	public void updatePushMsg(String cid, String date, String set) {
		pushMsg().execSQL("UPDATE pushmsg SET " + set + " WHERE cid=? AND date=?", new Object[] {cid, date});
	}

	/** A message already stored (same cid and date) keeps its read and deleted marks. */
	public void pushMsgInsert(String cid, int fileDate, int a, int b, int c, int type, int date, int videoOffset,
			String msgText, String imageName, String videoName) {
		ContentValues v = new ContentValues();
		v.put("cid", cid);
		v.put("filedate", fileDate);
		v.put("type", type);
		v.put("date", date);
		v.put("video_offset", videoOffset);
		v.put("msgtext", msgText);
		v.put("imagename", imageName);
		v.put("videoname", videoName);
		pushMsg().insertWithOnConflict("pushmsg", null, v, SQLiteDatabase.CONFLICT_IGNORE);
	}
}
