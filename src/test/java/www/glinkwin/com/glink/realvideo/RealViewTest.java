/*
 * Opens the live video screens for cameras connected by the online helper and checks what the
 * shadowed GL renderers recorded. That covers frames drawn, frame size, rotation, draw mode and
 * touch movement. It also checks the photo and AVI files written and the device's stream count in
 * World. setUp gives both renderer shadows fresh Screen records, so each test reads only its own
 * drawing; the 3D shadow uses the 2D shadow's Screen type.
 */
package www.glinkwin.com.glink.realvideo;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.RandomAccessFile;

import standin.Device;
import standin.ShadowSSUDP2DGLES;
import standin.ShadowSSUDP3DGLES;
import standin.TestRun;
import standin.World;
import www.doorway.com.omker.R;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ui.FilePathManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Live video of a camera from the device list: frames, size, photo, record, rotate, exit. */
@RunWith(RobolectricTestRunner.class)
public class RealViewTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		TestRun.reset();
		ShadowSSUDP2DGLES.screen = new ShadowSSUDP2DGLES.Screen();
		ShadowSSUDP3DGLES.screen = new ShadowSSUDP2DGLES.Screen();
		FilePathManager.initGlobalPath("SmartDoorBH");
	}

	/** An online camera, and the intent the device list builds for it. */
	private Intent online(Class<?> screen, String cid) throws Exception {
		SSUDPClientGroup.getInstance().add(ctx, "cam", cid, "123456", "uuid", 0, 0, 0, "", 0);
		final SSUDPClient client = SSUDPClientGroup.objectOfCID(cid);
		TestRun.until(() -> client.isConnected, 5000);
		FilePathManager.initUsrPath(cid);
		// device_position is the client's index in the group, which is how the screens find their
		// device.
		return new Intent(ctx, screen).putExtra("device_position", SSUDPClientGroup.indexOf(client));
	}

	@Test
	public void cameraShowsFramesTakesPhotoRecordsRotatesAndStopsOnExit() throws Exception {
		String cid = "CAM0000000000001";
		Intent intent = online(RealView.class, cid);
		ActivityController<RealView> controller = Robolectric.buildActivity(RealView.class, intent).setup();
		RealView screen = controller.get();
		final ShadowSSUDP2DGLES.Screen drawn = ShadowSSUDP2DGLES.screen;
		View video = screen.findViewById(R.id.videoviewlayout);
		int width = screen.getResources().getDisplayMetrics().widthPixels;
		// The video view's height follows the 320x240 frame: on a 480-pixel-wide screen it would
		// be 480*240/320 = 360.
		TestRun.until(() -> drawn.frames > 2 && video.getLayoutParams().height == width * 240 / 320, 5000);
		assertEquals(320, drawn.frameWidth);

		screen.findViewById(R.id.imageButtonPhoto).performClick();
		File[] photos = new File(FilePathManager.getCamPhotoPath(cid)).listFiles();
		assertEquals(1, photos.length);
		assertEquals(320, BitmapFactory.decodeFile(photos[0].getPath()).getWidth());

		View record = screen.findViewById(R.id.imageButtonRecord);
		record.performClick();
		final int from = drawn.frames;
		TestRun.until(() -> drawn.frames >= from + 3, 5000);
		record.performClick();
		assertTrue(!record.isSelected());
		File[] videos = new File(FilePathManager.getCamVideoPath(cid)).listFiles();
		RandomAccessFile avi = new RandomAccessFile(videos[0], "r");
		// In the standard AVI layout offset 48 holds the main header's total frame count, stored
		// little-endian, so readInt's big-endian value is byte-reversed; it must reach at least
		// the 3 frames waited for.
		avi.seek(48);
		assertTrue(Integer.reverseBytes(avi.readInt()) >= 3);
		avi.close();

		SSUDPClient client = SSUDPClientGroup.objectOfCID(cid);
		screen.findViewById(R.id.imageButtonRotate).performClick();
		assertEquals(1, client.device.rotate);
		// Rotate sets the device's rotate to 1, and the renderer turns the picture by 180 degrees.
		assertEquals(180f, drawn.rotate, 0);

		Device device = World.get().device(cid);
		assertEquals(1, device.video.streaming());
		screen.findViewById(R.id.imageButtonExit).performClick();
		assertTrue(screen.isFinishing());
		controller.pause().stop().destroy();
		// Exit finishes the screen, but the device's stream count falls to 0 only after the
		// lifecycle ends.
		TestRun.until(() -> device.video.streaming() == 0, 2000);

		ShadowSSUDP2DGLES.screen = new ShadowSSUDP2DGLES.Screen();
		controller = Robolectric.buildActivity(RealView.class, intent).setup();
		// With a fresh Screen record, a rotation of 180 shows the new screen applied the saved
		// rotate value when it started.
		assertEquals(180f, ShadowSSUDP2DGLES.screen.rotate, 0);
		controller.pause().stop().destroy();
	}

	@Test
	public void wideLensDrawsIn3DWithDrawModesAndTouchMoves() throws Exception {
		ActivityController<RealView3D> controller = Robolectric.buildActivity(RealView3D.class,
				online(RealView3D.class, "CAM1800000000001")).setup();
		RealView3D screen = controller.get();
		final ShadowSSUDP2DGLES.Screen drawn = ShadowSSUDP3DGLES.screen;
		TestRun.until(() -> drawn.frames > 0, 5000);
		// This camera is drawn only by the 3D renderer, so the 2D record stays at 0 frames.
		assertEquals(0, ShadowSSUDP2DGLES.screen.frames);

		screen.findViewById(R.id.imageButtonMode).performClick();
		assertEquals(1, drawn.drawMode);
		View view = ((ViewGroup) screen.findViewById(R.id.videoviewlayout)).getChildAt(0);
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 130, 90, 0));
		// A move from (100,100) to (130,90) reaches the renderer as the change 30, -10.
		assertEquals(30f, drawn.touchX, 0);
		assertEquals(-10f, drawn.touchY, 0);
		controller.pause().stop().destroy();
	}

	/** The view fits the 16:9 frame into the screen: by width on a tall screen, by height on a wide one. */
	@Test
	public void viewAdjustKeepsTheFrameAspectWithinTheScreen() throws Exception {
		World.get().device("CAM0000000000001").video.width = 640;
		World.get().device("CAM0000000000001").video.height = 360;
		ActivityController<RealView> controller = Robolectric.buildActivity(RealView.class,
				online(RealView.class, "CAM0000000000001")).setup();
		final SYWRealVideoViewSSUDP2DGL view = controller.get().mView;
		TestRun.until(() -> ShadowSSUDP2DGLES.screen.frameWidth == 640, 5000);
		// With a 640x360 frame, a 480x800 area is filled by width: 480 wide and 480*9/16 = 270
		// high. A 1280x540 area is filled by height: 540 high and 540*16/9 = 960 wide.
		view.viewAdjust(480, 800);
		assertEquals(480, view.getLayoutParams().width);
		assertEquals(270, view.getLayoutParams().height);
		view.viewAdjust(1280, 540);
		assertEquals(960, view.getLayoutParams().width);
		assertEquals(540, view.getLayoutParams().height);
		controller.pause().stop().destroy();
	}
}
