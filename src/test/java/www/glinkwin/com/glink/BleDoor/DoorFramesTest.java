/*
 * Checks the byte layouts of the door frames that SmartDoorCtrl builds and reads, and TX433's
 * parsing of the remotes' notify, on plain byte arrays with no Android runtime. Multi-byte
 * integers are written and read with JCType at fixed offsets.
 */
package www.glinkwin.com.glink.BleDoor;

import org.junit.Test;

import java.util.Arrays;

import www.glinkwin.com.glink.common.JCType;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The door frames over the network: commands built, IOT replies and the remotes' notify read. */
public class DoorFramesTest {

	@Test
	public void commandsCarryTheirCheckByteAndData() {
		byte[] out = new byte[16];
		// The check byte is the bitwise complement of the command. For 0x12 (00010010) it is
		// 11101101, which is 0xED.
		assertEquals(4, SmartDoorCtrl.RemoteMakeCommand((byte) 0x12, out));
		assertArrayEquals(new byte[] {(byte) 0xAA, 0x12, 0, (byte) 0xED}, Arrays.copyOf(out, 4));

		assertArrayEquals(new byte[] {(byte) 0xA5, 18, 0, (byte) ~18, 0, 0, 0, 0}, SmartDoorCtrl.mkNewCmd((byte) 18));
		// With a number and data, the frame is 8 header bytes, then a 4-byte number at offset 8
		// and the data at 12. The length byte counts both: 4 + 1 = 5.
		byte[] key = SmartDoorCtrl.mkNewCmd((byte) 0x23, 0xABCDEF, new byte[] {8});
		assertEquals(13, key.length);
		assertEquals(5, key[2]);
		assertEquals(0xABCDEF, JCType.byte2int(key, 8));
		assertEquals(8, key[12]);
	}

	@Test
	public void iotReplyGivesItsCmdAndPositionAndOtherFramesNone() {
		// Byte 3 must be the complement of byte 1 for the command to be read, and param[0] comes
		// from byte 7, which holds 100 here.
		byte[] status = {(byte) 0xA5, 20, 2, (byte) ~20, 0x11, 0x11, 0x66, 100, 100, 0};
		SmartDoorCtrl.IOTDevice dev = new SmartDoorCtrl.IOTDevice(status);
		assertEquals(20, dev.cmd);
		assertEquals(100, dev.param[0]);

		// Breaking the complement check makes the frame give command 0, just like a frame that
		// starts with 0xAA.
		status[3] = 0;
		assertEquals(0, new SmartDoorCtrl.IOTDevice(status).cmd);
		byte[] doorPhone = {(byte) 0xAA, (byte) 0x82, 4, 0x7D, 0x11, 0x11, 0x66, 100, 0, 0};
		assertEquals(0, new SmartDoorCtrl.IOTDevice(doorPhone).cmd);
	}

	@Test
	public void remotesAreReadFromTheNotifyAndACutOneIsRefused() {
		byte[] name = "车库".getBytes();
		// Layout: a 12-byte header with a count at 0 and the payload length at 8. The payload then
		// has its count at 12 and, for each remote, a 4-byte id, a 1-byte name length and the
		// name: id 7 and 'A' at 16 to 21, then 0xFFFFFE at 22, the length at 26 and the name from
		// 27.
		byte[] notify = new byte[12 + 4 + 5 + 1 + 5 + name.length];
		JCType.int2byte(2, notify, 0);
		JCType.int2byte(notify.length - 12, notify, 8);
		JCType.int2byte(2, notify, 12);
		JCType.int2byte(7, notify, 16);
		notify[20] = 1;
		notify[21] = 'A';
		JCType.int2byte(0xFFFFFE, notify, 22);
		notify[26] = (byte) name.length;
		System.arraycopy(name, 0, notify, 27, name.length);

		TX433 tx433 = new TX433();
		assertTrue(tx433.parseSubdeviceNotify(notify, 12, notify.length - 12));
		assertEquals(2, tx433.cnt);
		assertEquals(7, tx433.items.get(0).id);
		assertEquals("A", tx433.items.get(0).name);
		assertEquals(0xFFFFFE, tx433.items.get(1).id);
		assertEquals("车库", tx433.items.get(1).name);
		// Deleting the first remote shifts the second one down to index 0.
		tx433.delItem(0);
		assertEquals(1, tx433.cnt);
		assertEquals("车库", tx433.items.get(0).name);

		// A payload length one byte short cuts the last name, so the parse is refused.
		assertFalse(new TX433().parseSubdeviceNotify(notify, 12, notify.length - 13));
	}
}
