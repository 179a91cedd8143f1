package www.glinkwin.com.glink.ssudp;

import java.nio.charset.StandardCharsets;

import www.glinkwin.com.glink.common.JCType;

/**
 * One record of a device's alarm list rtmsg.lst. A record is fixed-size, little-endian:
 * 0 file_date (the video file holding the alarm), 4 type, 8 date (seconds), 12 video_offset,
 * then msgtext at 16, imageName at 80 and videoName at 144: TEXT_SIZE bytes each, UTF-8, ended
 * by a 0 byte or by the field's end.
 */
public class SSUDPRTMSG {
	public static final int TEXT_SIZE = 64;
	public byte[] buffer = new byte[16 + 3 * TEXT_SIZE];
	public int file_date;
	public int type;
	public int date;
	public int video_offset;
	public String msgtext;
	public String imageName;
	public String videoName;

	public void buffer2member() {
		file_date = JCType.byte2int(buffer, 0);
		type = JCType.byte2int(buffer, 4);
		date = JCType.byte2int(buffer, 8);
		video_offset = JCType.byte2int(buffer, 12);
		msgtext = text(16);
		imageName = text(16 + TEXT_SIZE);
		videoName = text(16 + 2 * TEXT_SIZE);
	}

	private String text(int at) {
		int end = at;
		while (end < at + TEXT_SIZE && buffer[end] != 0) {
			end++;
		}
		return new String(buffer, at, end - at, StandardCharsets.UTF_8);
	}
}
