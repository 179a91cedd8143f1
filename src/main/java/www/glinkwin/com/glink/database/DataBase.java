package www.glinkwin.com.glink.database;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataBase {
	private static DataBase singleton = null;

	public static DataBase getInstance() {
		if (singleton == null) {
			singleton = new DataBase();
		}
		return singleton;
	}

	public boolean deviceInit(Context ctx) { return false; }
	public void addDevice(Context ctx, String cid, String name, String pwd) { }
	public void deleteDevice(Context ctx, String cid) { }
	public void updateDevice(String cid, String set) { }
	public List<Map<String, Object>> getPushMsgList(String cid) { return new ArrayList<Map<String, Object>>(); }
	public void updatePushMsg(String cid, String date, String set) { }
	public void pushMsgInsert(String cid, int fileDate, int a, int b, int c, int type, int date, int videoOffset,
			String msgText, String imageName, String videoName) { }
}
