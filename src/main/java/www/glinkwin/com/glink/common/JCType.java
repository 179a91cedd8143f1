package www.glinkwin.com.glink.common;

/**
 * Byte order conversions for the device packets. Everything is little-endian: the low byte comes
 * first, so a short id 0x0101 is stored as {0x01, 0x01} and 0x8101 as {0x01, 0x81}.
 */
public class JCType {

	public static int byte2int(byte[] b, int off) {
		return (b[off] & 0xFF) | ((b[off + 1] & 0xFF) << 8)
				| ((b[off + 2] & 0xFF) << 16) | ((b[off + 3] & 0xFF) << 24);
	}

	public static void int2byte(int v, byte[] b, int off) {
		b[off] = (byte) v;
		b[off + 1] = (byte) (v >> 8);
		b[off + 2] = (byte) (v >> 16);
		b[off + 3] = (byte) (v >> 24);
	}

	public static short byte2short(byte[] b, int off) {
		return (short) ((b[off] & 0xFF) | ((b[off + 1] & 0xFF) << 8));
	}

	public static void short2byte(short v, byte[] b, int off) {
		b[off] = (byte) v;
		b[off + 1] = (byte) (v >> 8);
	}
}
