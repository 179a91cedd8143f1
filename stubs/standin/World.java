/*
 * Stand-in for the world outside the phone: the devices that the vendor's native library reaches
 * (one simulated Device per CID, listed in devices.txt beside this file). Tests call reset() to
 * start from the listed devices again (and a new push relay).
 */
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class World {
	private static World world;
	public final Map<String, Device> devices = new LinkedHashMap<String, Device>();
	public final Cloud cloud;
	public final PushRelay push = new PushRelay();

	public static synchronized World get() {
		if (world == null) {
			world = new World();
		}
		return world;
	}

	public static synchronized void reset() {
		if (world != null) {
			for (Device d : world.devices.values()) {
				d.closeLinks();
			}
		}
		world = new World();
	}

	private World() {
		for (String[] f : records("devices.txt")) {
			devices.put(f[0], new Device(f[0], f[1], Integer.parseInt(f[2]), f[3]));
		}
		cloud = new Cloud(this);
	}

	/** The lines of a data file beside this class, split at blanks; blank lines and # comments left out. */
	static List<String[]> records(String name) {
		List<String[]> records = new ArrayList<String[]>();
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(World.class.getResourceAsStream(name), "UTF-8"));
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if (line.length() > 0 && !line.startsWith("#")) {
					records.add(line.split("\\s+"));
				}
			}
			in.close();
		} catch (Exception e) {
			throw new RuntimeException(name, e);
		}
		return records;
	}

	public Device device(String cid) {
		return devices.get(cid);
	}
}
