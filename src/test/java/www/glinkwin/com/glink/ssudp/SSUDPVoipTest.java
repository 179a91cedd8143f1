/*
 * Connects one camera whose audio side, held in World, counts and keeps the frames it takes, then
 * checks SSUDPVoip. Encoded frames must decode back to their samples within 300. A frame is taken
 * only after syncVoipTokenid has run on the same instance. Device audio must be heard only while
 * remote audio is enabled.
 */
package www.glinkwin.com.glink.ssudp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

import standin.DeviceAudio;
import standin.TestRun;
import standin.World;
import www.glinkwin.com.glink.common.JCType;

import static org.junit.Assert.assertEquals;

/** The voice codec and the switches that start and stop each direction of a call. */
@RunWith(RobolectricTestRunner.class)
public class SSUDPVoipTest {
	private static final String CID = "CAM0000000000001";
	private SSUDPClient client;
	private DeviceAudio device;
	/**
	 * setUp fills this with 240 samples of a 300 Hz tone at 8000 samples per second, amplitude
	 * 6000.
	 */
	private final short[] voice = new short[240];

	@Before
	public void setUp() throws Exception {
		TestRun.reset();
		SSUDPClientGroup.getInstance().add(RuntimeEnvironment.getApplication(), "cam", CID, "123456", "uuid", 0, 0, 0, "", 0);
		client = SSUDPClientGroup.objectOfCID(CID);
		TestRun.until(() -> client.isConnected, 5000);
		device = World.get().device(CID).audio;
		for (int i = 0; i < voice.length; i++) {
			voice[i] = (short) (6000 * Math.sin(2 * Math.PI * 300 * i / 8000));
		}
	}

	@Test
	public void encodedFramesDecodeBackToTheirSamples() {
		SSUDPVoip voip = new SSUDPVoip(client);
		voip.syncVoipTokenid();
		byte[] pcm = new byte[1024];
		for (int frame = 0; frame < 2; frame++) {
			assertEquals(1, voip.AecEncoder(voice, 240, 80000));
			// Decoding the frame the device last took gives 480 bytes, two per sample.
			assertEquals(480, voip.Decoder(device.last, device.last.length, pcm));
			// The first frame starts from silence with the smallest step; then the step follows.
			for (int i = frame == 0 ? 16 : 0; i < 240; i++) {
				assertEquals(voice[i], JCType.byte2short(pcm, i * 2), 300);
			}
		}
	}

	@Test
	public void quietFramesAreSentOnlyInTheCountdownAfterVoice() {
		SSUDPVoip voip = new SSUDPVoip(client);
		voip.syncVoipTokenid();
		short[] quiet = new short[240];
		quiet[0] = 1000;
		// The same mostly quiet frame is not taken with 80000 but is taken with -80000, and both
		// calls return 0.
		assertEquals(0, voip.AecEncoder(quiet, 240, 80000));
		assertEquals(0, device.taken.get());
		assertEquals(0, voip.AecEncoder(quiet, 240, -80000));
		assertEquals(1, device.taken.get());
	}

	@Test
	public void deviceTakesAudioUnderTheSyncedTokenAndSendsOnlyWhileEnabled() throws Exception {
		final SSUDPVoip before = new SSUDPVoip(client);
		final SSUDPVoip voip = new SSUDPVoip(client);
		voip.AecEncoder(voice, 240, 80000);
		before.syncVoipTokenid();
		voip.AecEncoder(voice, 240, 80000);
		// Syncing a different instance does not let this instance's frames through.
		assertEquals(0, device.taken.get());
		voip.syncVoipTokenid();
		voip.AecEncoder(voice, 240, 80000);
		assertEquals(1, device.taken.get());

		final AtomicInteger heard = new AtomicInteger();
		SSUDPClientGroup.OnChannelRecvedListener listener = new SSUDPClientGroup.OnChannelRecvedListener() {
			@Override
			public void OnChannelRecved(SSUDPClient c) {
				if (c.packet.channel == SSUDPConst.UDP_CHANNEL_AUDIO && voip.Decoder(c.packet.buffer, c.packet.length, new byte[1024]) > 0) {
					heard.incrementAndGet();
				}
			}
		};
		SSUDPClientGroup.getInstance().addOnChannelRecvedListener(listener);
		try {
			// Nothing may be heard in the 200 ms before remote audio is enabled.
			Thread.sleep(200);
			assertEquals(0, heard.get());
			voip.setRemoteAudioEnable(true);
			TestRun.until(() -> heard.get() > 2, 1000);
			voip.setRemoteAudioEnable(false);
			// The first 100 ms lets packets already on their way arrive; after that the count must
			// hold for 200 ms.
			Thread.sleep(100);
			int n = heard.get();
			Thread.sleep(200);
			assertEquals(n, heard.get());
		} finally {
			// Removing the listener in finally keeps it from staying registered with the group
			// after the test, even when an assert fails.
			SSUDPClientGroup.getInstance().removeOnChannelRecvedListener(listener);
		}
	}
}
