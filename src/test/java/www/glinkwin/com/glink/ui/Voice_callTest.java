/*
 * Feeds the phone's microphone a generated tone and listens to the speaker through Robolectric's
 * audio shadows, then starts Voice_call for a connected door phone. The device's counters taken
 * and sent show frames reaching and leaving the device, while played and loudest show what the app
 * writes to AudioTrack. The first test checks that mic and mute each stop and restart one
 * direction, and that the ring button finishes the screen and both directions stop. The second
 * checks that playback resumes after the screen is stopped and restarted.
 */
package www.glinkwin.com.glink.ui;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioTrack;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.concurrent.atomic.AtomicInteger;

import standin.DeviceAudio;
import standin.TestRun;
import standin.World;
import www.doorway.com.omker.R;
import www.glinkwin.com.glink.common.JCType;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A voice call with the door phone, started as the device menu starts it. */
@RunWith(RobolectricTestRunner.class)
public class Voice_callTest {
	private static final String CID = "D1OMK00000000001";
	/**
	 * Bytes written to any AudioTrack, totalled over all tracks.
	 */
	private final AtomicInteger played = new AtomicInteger();
	/**
	 * Largest absolute 16-bit sample seen; volatile because it is written on whatever thread
	 * writes audio and read by the test thread.
	 */
	private volatile int loudest;
	private DeviceAudio device;

	/** The speaker: counts what AudioPlay writes and keeps its loudest sample. */
	private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = new ShadowAudioTrack.OnAudioDataWrittenListener() {
		@Override
		public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
			// Reads the bytes two at a time as 16-bit samples with JCType.byte2short; the i + 1
			// bound skips an odd last byte.
			for (int i = 0; i + 1 < data.length; i += 2) {
				loudest = Math.max(loudest, Math.abs(JCType.byte2short(data, i)));
			}
			played.addAndGet(data.length);
		}
	};

	@Before
	public void setUp() {
		TestRun.reset();
		// The microphone: a 1 kHz tone of amplitude 8000, in real time at 8000 samples a second.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			long n;

			@Override
			public int readInShortArray(short[] buf, int off, int size, boolean blocking) {
				try {
					// Sleeps size / 8 ms, the time that many samples take at 8000 a second: 160
					// samples sleep 20 ms.
					Thread.sleep(size / 8);
				} catch (InterruptedException e) {
					// An interrupted read returns no samples.
					return 0;
				}
				for (int i = 0; i < size; i++, n++) {
					// n keeps counting across calls, so the sine continues from one buffer to the
					// next; at 8000 samples a second, 8 samples make one 1 kHz period.
					buf[off + i] = (short) (8000 * Math.sin(2 * Math.PI * 1000 * n / 8000));
				}
				return size;
			}
		});
		// The shadows keep this listener statically, so it is removed again in tearDown.
		ShadowAudioTrack.addAudioDataListener(speaker);
	}

	@After
	public void tearDown() {
		// Source and listener are static in the shadows and would carry into the next test if not
		// cleared here.
		ShadowAudioRecord.clearSource();
		ShadowAudioTrack.removeAudioDataListener(speaker);
	}

	@Test
	public void callCarriesAudioBothWaysUntilTheScreenIsLeft() throws Exception {
		ActivityController<Voice_call> controller = startCall();
		Voice_call call = controller.get();
		// Both buttons start selected when the call opens.
		assertTrue(call.findViewById(R.id.image_mic).isSelected());
		assertTrue(call.findViewById(R.id.image_mute).isSelected());
		// The mic's frames reach the device, and its echo of them (louder than its tone) the speaker.
		TestRun.until(() -> device.taken.get() > 3 && loudest > 6000, 3000);

		call.findViewById(R.id.image_mic).performClick();
		// With the mic switched off, taken must stop growing.
		assertStops(device.taken);
		final int taken = device.taken.get();
		call.findViewById(R.id.image_mic).performClick();
		// Switched back on, taken has to pass the value it held while off.
		TestRun.until(() -> device.taken.get() > taken, 1000);

		call.findViewById(R.id.image_mute).performClick();
		assertStops(device.sent);
		final int sent = device.sent.get();
		final int heard = played.get();
		call.findViewById(R.id.image_mute).performClick();
		// Unmuting must restart both the device's sent count and the bytes played here.
		TestRun.until(() -> device.sent.get() > sent && played.get() > heard, 1000);

		call.findViewById(R.id.image_ring).performClick();
		assertTrue(call.isFinishing());
		// Robolectric does not run the rest of the lifecycle after finish, so the test does it;
		// afterwards neither direction may move.
		controller.pause().stop().destroy();
		assertStops(device.taken);
		assertStops(device.sent);
	}

	@Test
	public void comingBackToTheCallPlaysTheDeviceAgain() throws Exception {
		ActivityController<Voice_call> controller = startCall();
		controller.pause().stop();
		final int heard = played.get();
		// Stopping and bringing the screen back must restart playback within a second.
		controller.restart().resume();
		TestRun.until(() -> played.get() > heard, 1000);
	}

	private ActivityController<Voice_call> startCall() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		SSUDPClientGroup.getInstance().add(ctx, "门口", CID, "123456", "uuid", 0, 0, 0, "", 0);
		final SSUDPClient client = SSUDPClientGroup.objectOfCID(CID);
		TestRun.until(() -> client.isConnected, 5000);
		device = World.get().device(CID).audio;
		// device_position is the client's index in the group, looked up rather than assumed.
		Intent intent = new Intent(ctx, Voice_call.class).putExtra("device_position", SSUDPClientGroup.indexOf(client));
		return Robolectric.buildActivity(Voice_call.class, intent).setup();
	}

	private static void assertStops(AtomicInteger count) throws InterruptedException {
		// Lets 200 ms pass for audio already in flight, then requires no change over the next 300
		// ms.
		Thread.sleep(200);
		int n = count.get();
		Thread.sleep(300);
		assertEquals(n, count.get());
	}
}
