package www.glinkwin.com.glink.BleDoor;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import www.glinkwin.com.glink.SYWBle.SYWBle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The BLE door protocol's packets: at most 19 bytes, the first flagged, reassembled whole or not at all. */
@RunWith(RobolectricTestRunner.class)
public class SmartDoorCtrlTest {

	@Test
	public void frameTravelsInFlaggedPacketsAndIsReassembledWhole() {
		final List<byte[]> heard = new ArrayList<byte[]>();
		Handler screen = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				assertEquals(SYWBle.BLE_MSG_DATA_RECVED, msg.what);
				heard.add(msg.getData().getByteArray("bledata"));
			}
		};
		byte[] frame = new byte[192];
		byte[] settings = "12345678\u0007HomeNet\u000bwifi-secret\u0006ABCDEF".getBytes();
		int len = SmartDoorCtrl.bleMakeSetPwdCommandEx(frame, settings);
		assertEquals(4 + settings.length, len);
		byte[] first = SmartDoorCtrl.bleMakePacket(true, Arrays.copyOf(frame, 19), 19);
		byte[] rest = SmartDoorCtrl.bleMakePacket(false, Arrays.copyOfRange(frame, 19, len), len - 19);
		assertEquals((byte) (0x80 | 19), first[0]);
		assertEquals(len - 19, rest[0]);

		SmartDoorCtrl.bleRecvPacket(rest, rest.length, screen); // no first packet: dropped
		SmartDoorCtrl.bleRecvPacket(first, first.length, screen);
		SmartDoorCtrl.bleRecvPacket(rest, rest.length, screen);
		rest[9] ^= 1; // a damaged byte fails the checksum
		SmartDoorCtrl.bleRecvPacket(first, first.length, screen);
		SmartDoorCtrl.bleRecvPacket(rest, rest.length, screen);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, heard.size());
		assertArrayEquals(Arrays.copyOf(frame, len), heard.get(0));
	}
}
