package www.glinkwin.com.glink.BleDoor;

import java.util.ArrayList;
import java.util.List;

public class TX433 {
	public static class Item {
		public int id;
		public String name;
	}

	public int cnt = 0;
	public List<Item> items = new ArrayList<Item>();

	public boolean parseSubdeviceNotify(byte[] buf, int off, int len) { return false; }
	public void addItem(int id, String name) { }
	public void delItem(int index) { }
}
