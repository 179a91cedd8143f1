package www.glinkwin.com.glink.AviFileVideo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 把设备的视频帧原样写成 AVI 文件（RIFF 'AVI '，一路视频）。
 * Layout, all little-endian:
 *   RIFF size 'AVI '
 *     LIST size 'hdrl'  'avih' 56  LIST size 'strl' { 'strh' 56 ('vids', FOURCC)  'strf' 40 (BITMAPINFOHEADER) }
 *     LIST size 'movi'  one '00dc' size data chunk per frame, padded to an even size
 *     'idx1' size  per frame: '00dc', flags (0x10 key frame), offset from the 'movi' type field, size
 * The first frame chunk is at HEADER_SIZE. The frame count and sizes in the headers are written
 * again by close(), so the file is complete only after close().
 */
public class AviWriter {
	public static final String FOURCC = "H264";
	public static final int HEADER_SIZE = 224;

	private RandomAccessFile file;
	private final int width, height, fps;
	private final ByteArrayOutputStream index = new ByteArrayOutputStream();
	private int frames;
	private int maxFrameSize;
	private int moviSize = 4;

	public AviWriter(String path, int width, int height, int fps) throws IOException {
		this.width = width;
		this.height = height;
		this.fps = fps;
		file = new RandomAccessFile(path, "rw");
		file.setLength(0);
		file.write(header());
	}

	public synchronized void writeFrame(byte[] data, int offset, int len, boolean keyFrame) throws IOException {
		ByteBuffer entry = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
		entry.put("00dc".getBytes()).putInt(keyFrame ? 0x10 : 0).putInt(moviSize).putInt(len);
		index.write(entry.array());
		file.write(entry.array(), 0, 4);
		file.write(entry.array(), 12, 4);
		file.write(data, offset, len);
		if (len % 2 != 0) {
			file.write(0);
		}
		moviSize += 8 + len + len % 2;
		frames++;
		maxFrameSize = Math.max(maxFrameSize, len);
	}

	public synchronized void close() throws IOException {
		if (file == null) {
			return;
		}
		ByteBuffer idx = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
		idx.put("idx1".getBytes()).putInt(index.size());
		file.write(idx.array());
		file.write(index.toByteArray());
		file.seek(0);
		file.write(header());
		file.close();
		file = null;
	}

	private byte[] header() {
		ByteBuffer b = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(HEADER_SIZE - 4 + moviSize + index.size()).put("AVI ".getBytes());
		b.put("LIST".getBytes()).putInt(192).put("hdrl".getBytes());
		b.put("avih".getBytes()).putInt(56).putInt(1000000 / fps).putInt(maxFrameSize * fps).putInt(0)
				.putInt(0x10).putInt(frames).putInt(0).putInt(1).putInt(maxFrameSize + 8)
				.putInt(width).putInt(height).putInt(0).putInt(0).putInt(0).putInt(0);
		b.put("LIST".getBytes()).putInt(116).put("strl".getBytes());
		b.put("strh".getBytes()).putInt(56).put("vids".getBytes()).put(FOURCC.getBytes()).putInt(0)
				.putShort((short) 0).putShort((short) 0).putInt(0).putInt(1).putInt(fps).putInt(0)
				.putInt(frames).putInt(maxFrameSize + 8).putInt(-1).putInt(0)
				.putShort((short) 0).putShort((short) 0).putShort((short) width).putShort((short) height);
		b.put("strf".getBytes()).putInt(40).putInt(40).putInt(width).putInt(height)
				.putShort((short) 1).putShort((short) 24).put(FOURCC.getBytes()).putInt(width * height * 3)
				.putInt(0).putInt(0).putInt(0).putInt(0);
		b.put("LIST".getBytes()).putInt(moviSize).put("movi".getBytes());
		return b.array();
	}
}
