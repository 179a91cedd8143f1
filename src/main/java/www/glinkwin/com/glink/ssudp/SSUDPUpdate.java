package www.glinkwin.com.glink.ssudp;

import android.content.Context;
import android.os.Handler;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import www.glinkwin.com.glink.common.JCType;
import www.glinkwin.com.glink.zip.Unzip;

/**
 * The device firmware update. The app ships the firmware as the asset firmware.zip: the image
 * (firmware.bin) and its version (version). A device whose info reports an older version gets it:
 * TAGID_UPDATE_APP_START (image length, CRC-32, version), the image in TAGID_UPDATE_APP_DATA
 * packets; the device answers RECV_OK and UPDATE_OK, or ERR. mHandler gets 0x72300003 while
 * unpacking, then 0x72300002 (success) or 0x72300001 (failure).
 */
public class SSUDPUpdate {
	private static final String FIRMWARE = "firmware.zip";
	private static final int CHUNK = 1024;
	private static SSUDPUpdate singleton = null;
	public Handler mHandler;
	public Context context;
	public SSUDPClient mClient;
	private volatile boolean running;

	private final SSUDPClientGroup.OnStreamRecvedListener onReply = new SSUDPClientGroup.OnStreamRecvedListener() {
		@Override
		public void OnStreamRecved(SSUDPClient client) {
			if (client != mClient) {
				return;
			}
			if (client.stream.type == SSUDPConst.TAGID_UPDATE_APP_UPDATE_OK) {
				post(0x72300002);
			} else if (client.stream.type == SSUDPConst.TAGID_UPDATE_APP_ERR) {
				post(0x72300001);
			}
		}
	};

	public static SSUDPUpdate getInstance() {
		if (singleton == null) {
			singleton = new SSUDPUpdate();
		}
		return singleton;
	}

	/** The lens angle in the device's info ("lens=" line); a missing or bad value throws. */
	public static int getLensAngle(byte[] buf, int off, int len) {
		return Integer.parseInt(infoValue(buf, off, len, "lens"));
	}

	public String getVersion(byte[] buf, int off, int len) {
		return infoValue(buf, off, len, "version");
	}

	/** The device's info message is text, one "key=value" a line. */
	private static String infoValue(byte[] buf, int off, int len, String key) {
		for (String line : new String(buf, off, len).split("\n")) {
			if (line.startsWith(key + "=")) {
				return line.substring(key.length() + 1).trim();
			}
		}
		return "";
	}

	/**
	 * True when version is newer than than: numbers separated by dots, compared one by one (a
	 * missing one counts as 0). A missing or unreadable version is never newer nor older.
	 */
	public static boolean isNewer(String version, String than) {
		if (version == null || than == null) {
			return false;
		}
		String[] a = version.trim().split("\\.");
		String[] b = than.trim().split("\\.");
		long[] x = new long[Math.max(a.length, b.length)];
		long[] y = new long[x.length];
		try {
			for (int i = 0; i < x.length; i++) {
				x[i] = i < a.length ? Long.parseLong(a[i]) : 0;
				y[i] = i < b.length ? Long.parseLong(b[i]) : 0;
			}
		} catch (NumberFormatException e) {
			return false;
		}
		for (int i = 0; i < x.length; i++) {
			if (x[i] != y[i]) {
				return x[i] > y[i];
			}
		}
		return false;
	}

	/** True when the shipped firmware is newer than the version in the device's info. */
	public boolean isNeedUpdate(byte[] buf, int off, int len) {
		try {
			return isNewer(shippedVersion(), getVersion(buf, off, len));
		} catch (IOException e) {
			return false;
		}
	}

	private String shippedVersion() throws IOException {
		ZipInputStream zip = new ZipInputStream(context.getAssets().open(FIRMWARE));
		try {
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				if (entry.getName().equals("version")) {
					return new BufferedReader(new InputStreamReader(zip)).readLine();
				}
			}
			return null;
		} finally {
			zip.close();
		}
	}

	public void updateStart() {
		running = true;
		SSUDPClientGroup.getInstance().addOnStreamRecvedListener(onReply);
	}

	/** Unpacks the shipped firmware and sends it to mClient; the device's answer ends it. */
	public void updateNow() {
		new Thread() {
			@Override
			public void run() {
				post(0x72300003);
				try {
					File dir = new File(context.getFilesDir(), "firmware");
					Unzip.unZip(context, FIRMWARE, dir.getPath(), true);
					byte[] image = read(new File(dir, "firmware.bin"));
					byte[] version = new String(read(new File(dir, "version"))).trim().getBytes();
					CRC32 crc = new CRC32();
					crc.update(image);
					byte[] start = new byte[8 + version.length];
					JCType.int2byte(image.length, start, 0);
					JCType.int2byte((int) crc.getValue(), start, 4);
					System.arraycopy(version, 0, start, 8, version.length);
					int sent = mClient.sendPacket(SSUDPConst.TAGID_UPDATE_APP_START, start, start.length);
					for (int off = 0; off < image.length && sent >= 0 && running; off += CHUNK) {
						byte[] chunk = Arrays.copyOfRange(image, off, Math.min(off + CHUNK, image.length));
						sent = mClient.sendPacket(SSUDPConst.TAGID_UPDATE_APP_DATA, chunk, chunk.length);
					}
					if (sent < 0) {
						post(0x72300001);
					}
				} catch (IOException e) {
					post(0x72300001);
				}
			}
		}.start();
	}

	/** Stops sending and listening for the device's answer. */
	public void updateEnd() {
		running = false;
		SSUDPClientGroup.getInstance().removeOnStreamRecvedListener(onReply);
	}

	private static byte[] read(File file) throws IOException {
		byte[] data = new byte[(int) file.length()];
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		try {
			in.readFully(data);
		} finally {
			in.close();
		}
		return data;
	}

	private void post(int what) {
		Handler h = mHandler;
		if (h != null) {
			h.sendEmptyMessage(what);
		}
	}
}
