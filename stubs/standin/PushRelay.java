/*
 * Stand-in for the cloud's push relay behind libssudp's push channel (SSUDPClient's ssudpPush*
 * natives): the phone registers device CIDs with push on or off and acknowledges the last date it
 * took; a device's alarm is relayed with its date to the phone's push channel.
 */
package standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class PushRelay {
	/** The CIDs registered with push on, each with the last alarm date the phone acknowledged. */
	public final Map<String, Integer> registered = new ConcurrentHashMap<String, Integer>();
	private final LinkedBlockingQueue<Integer> channel = new LinkedBlockingQueue<Integer>();
	private volatile boolean open;

	public void open() {
		open = true;
	}

	public void close() {
		open = false;
		channel.clear();
	}

	/** A push packet of the phone: registers the CID (push on) or drops it (push off). */
	public void send(String cid, int maxDate, int pushEnable) {
		if (pushEnable == 0) {
			registered.remove(cid);
			return;
		}
		Integer acked = registered.get(cid);
		registered.put(cid, acked == null ? maxDate : Math.max(acked, maxDate));
	}

	/** A device's alarm: relayed when the CID is registered and the date is newer than acknowledged. */
	void alarm(String cid, int date) {
		Integer acked = registered.get(cid);
		if (open && acked != null && date > acked) {
			channel.add(date);
		}
	}

	/** The next push into dateCode[0]: its length in bytes, 0 when none is waiting. */
	public int recv(int[] dateCode) {
		Integer date = open ? channel.poll() : null;
		if (date == null) {
			return 0;
		}
		dateCode[0] = date;
		return 4;
	}
}
