/*
 * Stand-in for a device's SD card and the file service it runs over the link: its alarm list
 * /mnt/sdmmc/rtmsg/rtmsg.lst (one record per alarm raised), a snapshot JPEG per alarm and the
 * alarm's video frames, and a few recordings. It serves listing (TAGID_FTP_LS), download
 * (TAGID_FTP_DOWNLOAD, from an offset, in chunks), delete (TAGID_FTP_FILEOP) and an alarm's video
 * (TAGID_CMD_START_PLAYBACK, as TAGID_MEDIASTREAM frames). Paths resolve as on a file system
 * ("a/../b" is "b"); a name not on the card is FTP_RESULT_ERR_NOFILE.
 */
package standin;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

import www.glinkwin.com.glink.AviFileVideo.AviWriter;
import www.glinkwin.com.glink.common.JCType;
import www.glinkwin.com.glink.ssudp.SSUDPConst;

public class DeviceFiles {
	public static final String RTMSG = "/mnt/sdmmc/rtmsg/rtmsg.lst";
	public static final String PHOTOS = "/mnt/sdmmc/usr/camphoto";
	public static final String VIDEOS = "/mnt/sdmmc/usr/camvideo";
	private static final List<String> FOLDERS = Arrays.asList("/mnt/sdmmc/rtmsg", PHOTOS, VIDEOS);
	/** The record: file_date, type, date, video_offset (int, little-endian), then msgtext, image and video name (TEXT bytes each, UTF-8, 0-padded). */
	public static final int TEXT = 64;
	public static final int RECORD = 16 + 3 * TEXT;
	/** Frames kept of each alarm's video. */
	public static final int ALARM_FRAMES = 15;
	private static final int CHUNK = 8192;

	private final Device device;
	/** The card: path, content. */
	public final Map<String, byte[]> files = new ConcurrentSkipListMap<String, byte[]>();
	/** The alarms whose video is kept: date, date of the video file holding it. */
	public final Map<Integer, Integer> alarmVideos = new ConcurrentHashMap<Integer, Integer>();
	private int lastDate;

	DeviceFiles(Device device) {
		this.device = device;
		files.put(RTMSG, new byte[0]);
		files.put(VIDEOS + "/rec-20200101-120000.avi", recording(160, 120, 10));
		// an MP4 file (ftyp box, empty mdat): a recording in the phone's own format
		files.put(VIDEOS + "/rec-20200101-120500.mp4", new byte[] {0, 0, 0, 16, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm',
				0, 0, 2, 0, 0, 0, 0, 8, 'm', 'd', 'a', 't'});
	}

	/** An alarm now: its record, snapshot and video. */
	public void alarm() {
		alarm(null);
	}

	/** An alarm whose snapshot the device names imageName (null: snap-date.jpg). */
	public synchronized void alarm(String imageName) {
		int date = Math.max((int) (System.currentTimeMillis() / 1000), lastDate + 1);
		lastDate = date;
		if (imageName == null) {
			imageName = "snap-" + date + ".jpg";
		}
		int fileDate = date - date % 3600;
		byte[] r = new byte[RECORD];
		JCType.int2byte(fileDate, r, 0);
		JCType.int2byte(1, r, 4);
		JCType.int2byte(date, r, 8);
		JCType.int2byte(date % 3600 * DeviceVideo.FPS, r, 12);
		text("移动侦测", r, 16);
		text(imageName, r, 16 + TEXT);
		text("alarm-" + fileDate + ".dat", r, 16 + 2 * TEXT);
		byte[] list = files.get(RTMSG);
		byte[] more = Arrays.copyOf(list, list.length + RECORD);
		System.arraycopy(r, 0, more, list.length, RECORD);
		files.put(RTMSG, more);
		files.put(resolve(PHOTOS + "/" + imageName), snapshot(date));
		alarmVideos.put(date, fileDate);
	}

	private static void text(String s, byte[] r, int at) {
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		System.arraycopy(b, 0, r, at, Math.min(b.length, TEXT - 1));
	}

	private static String resolve(String path) {
		return Paths.get(path).normalize().toString();
	}

	/** A grey picture of the test pattern, as JPEG. */
	private static byte[] snapshot(int n) {
		int w = 160, h = 120;
		byte[] f = DeviceVideo.encode(w, h, n);
		int[] px = new int[w * h];
		for (int i = 0; i < px.length; i++) {
			px[i] = 0xFF000000 | (f[DeviceVideo.HEADER + i] & 0xFF) * 0x010101;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
		return out.toByteArray();
	}

	/** An AVI of the test pattern, as the device records. */
	private static byte[] recording(int w, int h, int frames) {
		try {
			File tmp = File.createTempFile("rec", ".avi");
			AviWriter avi = new AviWriter(tmp.getPath(), w, h, DeviceVideo.FPS);
			for (int n = 0; n < frames; n++) {
				byte[] f = DeviceVideo.encode(w, h, n);
				avi.writeFrame(f, 0, f.length, true);
			}
			avi.close();
			byte[] data = Files.readAllBytes(tmp.toPath());
			tmp.delete();
			return data;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	synchronized void receive(Link link, byte tag, byte[] data, int len) {
		switch (tag) {
		case SSUDPConst.TAGID_FTP_LS:
			list(link, resolve(new String(data, 0, len, StandardCharsets.UTF_8)));
			break;
		case SSUDPConst.TAGID_FTP_DOWNLOAD:
			download(link, JCType.byte2int(data, 0), resolve(new String(data, 4, len - 4, StandardCharsets.UTF_8)));
			break;
		case SSUDPConst.TAGID_FTP_FILEOP:
			boolean gone = data[0] == 1 && files.remove(resolve(new String(data, 1, len - 1, StandardCharsets.UTF_8))) != null;
			link.sendStream(gone ? SSUDPConst.TAGID_FTP_FILEOP_ACK_OK : SSUDPConst.TAGID_FTP_FILEOP_ACK_ERR, data, len);
			break;
		case SSUDPConst.TAGID_CMD_START_PLAYBACK:
			playback(link, JCType.byte2int(data, 0), JCType.byte2int(data, 4), JCType.byte2int(data, 8));
			break;
		}
	}

	private void list(Link link, String folder) {
		if (!FOLDERS.contains(folder)) {
			link.sendStream(SSUDPConst.TAGID_FTP_LS_ACK_NOPATH, new byte[0], 0);
			return;
		}
		for (Map.Entry<String, byte[]> f : files.entrySet()) {
			if (f.getKey().startsWith(folder + "/") && f.getKey().indexOf('/', folder.length() + 1) < 0) {
				byte[] name = f.getKey().substring(folder.length() + 1).getBytes(StandardCharsets.UTF_8);
				byte[] p = new byte[4 + name.length];
				JCType.int2byte(f.getValue().length, p, 0);
				System.arraycopy(name, 0, p, 4, name.length);
				link.sendStream(SSUDPConst.TAGID_FTP_LS_ACK, p, p.length);
			}
		}
		link.sendStream(SSUDPConst.TAGID_FTP_LS_ACK_COMPLETE, new byte[0], 0);
	}

	private void download(Link link, int offset, String path) {
		byte[] file = files.get(path);
		if (file == null) {
			result(link, SSUDPConst.FTP_RESULT_ERR_NOFILE, 0);
			return;
		}
		result(link, SSUDPConst.FTP_RESULT_FILEINFO, file.length);
		for (int off = Math.min(offset, file.length); off < file.length; off += CHUNK) {
			link.sendStream(SSUDPConst.TAGID_FTP_DOWNLOAD_DATA, Arrays.copyOfRange(file, off, Math.min(off + CHUNK, file.length)),
					Math.min(CHUNK, file.length - off));
		}
		result(link, SSUDPConst.FTP_RESULT_COMPLETE, 0);
	}

	private void result(Link link, byte code, int value) {
		byte[] p = new byte[5];
		p[0] = code;
		JCType.int2byte(value, p, 1);
		link.sendStream(SSUDPConst.TAGID_FTP_DOWNLOAD_RESULT, p, p.length);
	}

	/** The alarm's video frames up to the number asked, then the end; only the end if it is not kept. */
	private void playback(Link link, int fileDate, int date, int frames) {
		Integer kept = alarmVideos.get(date);
		int w = device.video.width, h = device.video.height;
		for (int n = 0; kept != null && kept == fileDate && n < Math.min(frames, ALARM_FRAMES); n++) {
			byte[] f = DeviceVideo.encode(w, h, date + n);
			byte[] p = new byte[1 + f.length];
			p[0] = n == 0 ? (byte) SSUDPConst.STREAM_KEYFRAME : (byte) SSUDPConst.STREAM_FRAME;
			System.arraycopy(f, 0, p, 1, f.length);
			link.sendStream(SSUDPConst.TAGID_MEDIASTREAM, p, p.length);
		}
		link.sendStream(SSUDPConst.TAGID_MEDIASTREAM, new byte[] {SSUDPConst.STREAM_NO}, 1);
	}
}
