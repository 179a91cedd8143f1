/*
 * Stand-in for the world outside the phone: the devices that the vendor's native library reaches
 * (one simulated Device per CID, listed in devices.txt beside this file). Tests call reset() to
 * start from the listed devices again (and a new push relay).
 */
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;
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
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(
					World.class.getResourceAsStream("devices.txt"), "UTF-8"));
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#")) {
					continue;
				}
				String[] f = line.split("\\s+");
				devices.put(f[0], new Device(f[0], f[1], Integer.parseInt(f[2]), f[3]));
			}
			in.close();
		} catch (Exception e) {
			throw new RuntimeException("devices.txt", e);
		}
		cloud = new Cloud(this);
	}

	public Device device(String cid) {
		return devices.get(cid);
	}
}
