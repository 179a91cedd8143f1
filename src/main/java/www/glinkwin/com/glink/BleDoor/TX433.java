package www.glinkwin.com.glink.BleDoor;

import java.util.ArrayList;
import java.util.List;

import www.glinkwin.com.glink.common.JCType;

/**
 * The 433 MHz remotes of a door, in the device's order; cnt is always items.size().
 */
public class TX433 {
	public static class Item {
		public int id;
		public String name;
	}

	public int cnt = 0;
	public List<Item> items = new ArrayList<Item>();

	/**
	 * The message of a MSG_NOTIFY_SUBDEV notify, len bytes at off: int count, then for each remote
	 * int id, one byte name length, the name (UTF-8). False when the message is cut short.
	 */
	public boolean parseSubdeviceNotify(byte[] buf, int off, int len) {
		int end = off + len;
		if (len < 4 || end > buf.length) return false;
		int count = JCType.byte2int(buf, off);
		int p = off + 4;
		for (int i = 0; i < count; i++) {
			if (p + 5 > end || p + 5 + (buf[p + 4] & 0xFF) > end) return false;
			int nameLens = buf[p + 4] & 0xFF;
			addItem(JCType.byte2int(buf, p), new String(buf, p + 5, nameLens));
			p += 5 + nameLens;
		}
		return true;
	}

	public void addItem(int id, String name) {
		Item item = new Item();
		item.id = id;
		item.name = name;
		items.add(item);
		cnt = items.size();
	}

	public void delItem(int index) {
		items.remove(index);
		cnt = items.size();
	}
}
