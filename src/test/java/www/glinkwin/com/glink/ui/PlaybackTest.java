/*
 * Covers three playback paths. The first records live video from RealView on device CID, opens
 * that recording from the cloud disk's local list in AviFilePlayer, and checks the frame width. It
 * then uses the top-left pixel to tell a paused picture from a playing one. The second opens
 * VideoViewIntent on a file path, sets the shadowed platform player's duration to 3000 ms, runs
 * its prepared callback directly, and checks the seek buttons. The third selects the CALIMET brand
 * and follows the grid's play button into SYWMediaPlayer until 320-pixel frames arrive. After
 * exit, the device's stream must stop.
 */
package www.glinkwin.com.glink.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentActivity;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;

import ObveRa.ObveRa_2;
import standin.ShadowSSUDP2DGLES;
import standin.TestRun;
import standin.World;
import www.doorway.com.omker.R;
import www.glinkwin.com.glink.AviFileVideo.AviFilePlayer;
import www.glinkwin.com.glink.SYWMedia.SYWMediaPlayer;
import www.glinkwin.com.glink.realvideo.RealView;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.usrmgr.CSCommOuterClass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static www.glinkwin.com.glink.ui.PushMessageListTest.CID;

/** Playback of a recorded AVI, of a video file, and CALIMET's play screen. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	/**
	 * The application context is used to build intents and to find the files folder.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		TestRun.reset();
		// A new screen object for each test, so frame counts and widths come from this test only.
		ShadowSSUDP2DGLES.screen = new ShadowSSUDP2DGLES.Screen();
		// Sets the storage root so the recording lands where the local list looks.
		FilePathManager.initGlobalPath("SmartDoorBH");
	}

	private static int pixel(ImageView picture) {
		// Reads the top-left pixel of the shown bitmap; a change in it means a new frame was
		// drawn.
		Bitmap b = ((BitmapDrawable) picture.getDrawable()).getBitmap();
		return b.getPixel(0, 0);
	}

	@Test
	public void recordedAviOpensFromTheLocalListPlaysPausesAndExits() throws Exception {
		Activity menu = PushMessageListTest.menu();
		ActivityController<RealView> live = Robolectric.buildActivity(RealView.class,
				new Intent(ctx, RealView.class).putExtra("device_position", 0)).setup();
		final ShadowSSUDP2DGLES.Screen drawn = ShadowSSUDP2DGLES.screen;
		// Recording starts only after the first frame is drawn.
		TestRun.until(() -> drawn.frames > 0, 5000);
		// Record toggles: this click starts it, and the click after more than 30 frames stops it,
		// so the file holds frames.
		live.get().findViewById(R.id.imageButtonRecord).performClick();
		TestRun.until(() -> drawn.frames > 30, 5000);
		live.get().findViewById(R.id.imageButtonRecord).performClick();
		// The live view is torn down before the cloud disk is opened.
		live.pause().stop().destroy();

		menu.findViewById(R.id.function_cloud).performClick();
		FragmentActivity disk = Robolectric.buildActivity(Cloud_disk.class, shadowOf(menu).getNextStartedActivity()).setup().get();
		ListView local = Cloud_diskTest.page(disk, LocalFileListMgr.class);
		local.performItemClick(null, Cloud_diskTest.row(local, "rec"), 0);
		ActivityController<AviFilePlayer> player = Robolectric.buildActivity(AviFilePlayer.class,
				shadowOf(disk).getNextStartedActivity()).setup();
		ImageView picture = (ImageView) player.get().findViewById(R.id.imageViewVideo);
		TestRun.until(() -> picture.getDrawable() != null, 5000);
		// The recorded frames are 320 pixels wide, and the first one shows in the player.
		assertEquals(320, picture.getDrawable().getIntrinsicWidth());

		// While playing, the play button pauses. The pixel must then stay the same over 300 ms,
		// and a second click must let it change again.
		player.get().findViewById(R.id.imageButtonPlay).performClick();
		Thread.sleep(200);
		int paused = pixel(picture);
		Thread.sleep(300);
		assertEquals(paused, pixel(picture));
		player.get().findViewById(R.id.imageButtonPlay).performClick();
		TestRun.until(() -> pixel(picture) != paused, 2000);
		player.get().findViewById(R.id.imageButtonExit).performClick();
		assertTrue(player.get().isFinishing());
		player.pause().stop().destroy();
	}

	/** The phone's player prepares the file (its part: the file's length), the screen's buttons seek in it. */
	@Test
	public void videoFilePlaysAndItsButtonsSeek() throws Exception {
		// Only the path string is compared, so the file does not have to exist.
		String path = new File(ctx.getFilesDir(), "rec-20200101-120500.mp4").getPath();
		Activity screen = Robolectric.buildActivity(VideoViewIntent.class,
				new Intent(ctx, VideoViewIntent.class).putExtra("fileName", path)).setup().get();
		VideoView video = (VideoView) screen.findViewById(R.id.video);
		ShadowVideoView phone = shadowOf(video);
		assertEquals(path, phone.getVideoPath());
		// Playback is already running right after setup.
		assertTrue(video.isPlaying());
		// The duration is set to 3000 and the prepared callback called directly; that callback
		// sizes the seek bar to the duration.
		phone.setDuration(3000);
		phone.getOnPreparedListener().onPrepared(null);
		assertEquals(3000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());

		screen.findViewById(R.id.ffright).performClick();
		screen.findViewById(R.id.ffright).performClick();
		screen.findViewById(R.id.ffleft).performClick();
		assertEquals(50, video.getCurrentPosition());
		// toEnd jumps to the full 3000 ms duration, and toHead jumps back to 0.
		screen.findViewById(R.id.toEnd).performClick();
		assertEquals(3000, video.getCurrentPosition());
		screen.findViewById(R.id.toHead).performClick();
		assertEquals(0, video.getCurrentPosition());
		// on_off toggles between paused and playing.
		screen.findViewById(R.id.on_off).performClick();
		assertFalse(video.isPlaying());
		screen.findViewById(R.id.on_off).performClick();
		assertTrue(video.isPlaying());
	}

	@Test
	public void calimetPlayScreenShowsTheLiveVideoUntilExit() throws Exception {
		ObveRa_2.type = ObveRa_2.CALIMET;
		ObveRa_2.init();
		TestRun.loggedIn(CSCommOuterClass.Account.newBuilder().addOwnDev(TestRun.own(CID, "123456", "客厅")).build());
		Activity main = Robolectric.buildActivity(SmartDoorMainActivity.class).setup().get();
		GridView grid = (GridView) main.findViewById(R.id.camGridView);
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.image_play).performClick();
		// Waits both for the started player intent and for the device's client to connect.
		TestRun.until(() -> shadowOf(main).peekNextStartedActivity() != null
				&& SSUDPClientGroup.objectOfIndex(0).isConnected, 5000);
		ActivityController<SYWMediaPlayer> player = Robolectric.buildActivity(SYWMediaPlayer.class,
				shadowOf(main).getNextStartedActivity()).setup();
		final ShadowSSUDP2DGLES.Screen drawn = ShadowSSUDP2DGLES.screen;
		// At least three frames, each 320 pixels wide, must be drawn.
		TestRun.until(() -> drawn.frames > 2 && drawn.frameWidth == 320, 5000);

		player.get().findViewById(R.id.imageButtonExit).performClick();
		assertTrue(player.get().isFinishing());
		player.pause().stop().destroy();
		// After exit, the device's stream count must fall to 0 within 2000 ms.
		TestRun.until(() -> World.get().device(CID).video.streaming() == 0, 2000);
	}
}
