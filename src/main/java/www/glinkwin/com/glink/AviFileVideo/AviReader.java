package www.glinkwin.com.glink.AviFileVideo;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads back the AVI files that AviWriter writes (its layout is described there): the frame size,
 * rate and count from the headers, then the '00dc' frame chunks one after another from
 * AviWriter.HEADER_SIZE. A file still being written reads up to its last whole chunk.
 */
public class AviReader {
	public final int width, height, fps, frames;
	private final RandomAccessFile file;
	private long next = AviWriter.HEADER_SIZE;

	public AviReader(String path) throws IOException {
		file = new RandomAccessFile(path, "r");
		byte[] h = new byte[AviWriter.HEADER_SIZE];
		ByteBuffer b = ByteBuffer.wrap(h).order(ByteOrder.LITTLE_ENDIAN);
		if (file.read(h) != h.length || !fourcc(h, 0).equals("RIFF") || !fourcc(h, 8).equals("AVI ")
				|| !fourcc(h, 188).equals(AviWriter.FOURCC) || !fourcc(h, AviWriter.HEADER_SIZE - 4).equals("movi")
				|| b.getInt(64) <= 0 || b.getInt(68) <= 0) {
			file.close();
			throw new IOException("not an AVI of this app: " + path);
		}
		frames = b.getInt(48);
		width = b.getInt(64);
		height = b.getInt(68);
		fps = Math.max(1, b.getInt(132) / Math.max(1, b.getInt(128)));
	}

	private static String fourcc(byte[] b, int at) {
		return new String(b, at, 4);
	}

	/** The next frame, null after the last. */
	public synchronized byte[] readFrame() throws IOException {
		byte[] head = new byte[8];
		file.seek(next);
		if (file.read(head) != 8 || !fourcc(head, 0).equals("00dc")) {
			return null;
		}
		int size = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN).getInt(4);
		if (size < 0 || next + 8 + size > file.length()) {
			return null;
		}
		byte[] frame = new byte[size];
		file.readFully(frame);
		next += 8 + size + size % 2;
		return frame;
	}

	public synchronized void rewind() {
		next = AviWriter.HEADER_SIZE;
	}

	public synchronized void close() throws IOException {
		file.close();
	}
}
