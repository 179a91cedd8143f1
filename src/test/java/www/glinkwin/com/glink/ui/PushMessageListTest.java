/*
 * Raises alarms on a camera in World, opens that camera's function menu with its client connected,
 * and follows the message button to PushMessageList. The list is expected to show one row per
 * alarm, fetch each snapshot into the camera's photo directory and draw it as the row's
 * background. Playing a row downloads its AVI into the video directory under a name built from the
 * alarm date, opens AviFilePlayer on that file and marks the message read in DataBase. Deleting a
 * row removes it from both the list and the database. Two more tests check that a reused row view
 * drops another alarm's snapshot and that a snapshot name with a parent step is not written
 * outside the photo directory.
 */
package www.glinkwin.com.glink.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Map;

import standin.Device;
import standin.DeviceFiles;
import standin.TestRun;
import standin.World;
import www.doorway.com.omker.R;
import www.glinkwin.com.glink.AviFileVideo.AviFilePlayer;
import www.glinkwin.com.glink.AviFileVideo.AviReader;
import www.glinkwin.com.glink.database.DataBase;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A device's alarm messages from its menu: listed with snapshots, video played, read, deleted. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageListTest {
	static final String CID = "CAM0000000000001";

	@Before
	public void setUp() {
		TestRun.reset();
		// Global paths are set up before each test, and the CID's user path in menu(), before any
		// photo or video directory is asked for.
		FilePathManager.initGlobalPath("SmartDoorBH");
	}

	/** The camera online, and its menu as the device list opens it. */
	static Activity menu() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		// The menu is opened for device_position 0, so the camera added here is expected to sit at
		// that index of the group.
		SSUDPClientGroup.getInstance().add(ctx, "cam", CID, "123456", "uuid", 0, 0, 0, "", 0);
		final SSUDPClient client = SSUDPClientGroup.objectOfCID(CID);
		// The screens are built only after the client reports isConnected, waiting up to 5000 ms.
		TestRun.until(() -> client.isConnected, 5000);
		FilePathManager.initUsrPath(CID);
		return Robolectric.buildActivity(SmartDoorFunctionDlg.class,
				new Intent(ctx, SmartDoorFunctionDlg.class).putExtra("device_position", 0)).setup().get();
	}

	private static PushMessageList open() throws Exception {
		Activity menu = menu();
		menu.findViewById(R.id.function_msg).performClick();
		// The menu's message button only starts PushMessageList, so the test builds that screen
		// from the started intent.
		return Robolectric.buildActivity(PushMessageList.class, shadowOf(menu).getNextStartedActivity()).setup().get();
	}

	@Test
	public void alarmsListedWithSnapshotsTheirVideoPlaysIsReadAndDeleted() throws Exception {
		Device device = World.get().device(CID);
		device.raiseAlarm();
		device.raiseAlarm();
		PushMessageList screen = open();
		ListView list = (ListView) screen.findViewById(R.id.msgListView);
		File photos = new File(FilePathManager.getCamPhotoPath(CID));
		// Both alarms must appear as rows and both snapshots as files before any row is inspected.
		TestRun.until(() -> list.getAdapter().getCount() == 2 && photos.list().length == 2, 5000);
		View row = list.getAdapter().getView(0, null, list);
		assertTrue(row.findViewById(R.id.frame_face).getBackground() instanceof BitmapDrawable);
		// Row 0's item is a map whose read field is the string 0 before anything is played.
		Map<?, ?> newest = (Map<?, ?>) list.getAdapter().getItem(0);
		assertEquals("0", newest.get("read"));

		row.findViewById(R.id.image_play).performClick();
		TestRun.until(() -> shadowOf(screen).peekNextStartedActivity() != null, 5000);
		Intent play = shadowOf(screen).getNextStartedActivity();
		// The item's date is in seconds and is multiplied by 1000 for SimpleDateFormat; a date of
		// 1577836800 becomes 1577836800000 ms and is formatted in the default time zone.
		String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Integer) newest.get("date") * 1000L);
		assertEquals(FilePathManager.getCamVideoPath(CID) + "/报警-" + date + ".avi", play.getStringExtra("fileName"));
		// Opens the downloaded file itself to check that it holds as many frames as the device's
		// alarm video.
		AviReader avi = new AviReader(play.getStringExtra("fileName"));
		assertEquals(DeviceFiles.ALARM_FRAMES, avi.frames);
		avi.close();
		ActivityController<AviFilePlayer> player = Robolectric.buildActivity(AviFilePlayer.class, play).setup();
		ImageView picture = (ImageView) player.get().findViewById(R.id.imageViewVideo);
		// The player counts as showing video once its ImageView has a drawable; the read flag is
		// checked only after the player is torn down.
		TestRun.until(() -> picture.getDrawable() != null, 5000);
		player.pause().stop().destroy();
		// The played message is expected first in the database list, with read now the string 1.
		assertEquals("1", DataBase.getInstance().getPushMsgList(CID).get(0).get("read"));

		// Delete is pressed on the same row view; both the adapter and the database must drop to
		// one message.
		row.findViewById(R.id.textViewMsgTextDelete).performClick();
		TestRun.until(() -> list.getAdapter().getCount() == 1, 1000);
		assertEquals(1, DataBase.getInstance().getPushMsgList(CID).size());

		// With the device's alarm videos cleared, playing the remaining row cannot download, and
		// the list has to report that with this exact toast text.
		device.files.alarmVideos.clear();
		list.getAdapter().getView(0, null, list).findViewById(R.id.image_play).performClick();
		TestRun.until(() -> "下载失败!,文件已过期".equals(ShadowToast.getTextOfLatestToast()), 5000);
	}

	/** A row drawn again for an alarm without a snapshot shows no other alarm's snapshot. */
	@Test
	public void rowOfAlarmWithoutSnapshotShowsNone() throws Exception {
		Device device = World.get().device(CID);
		device.raiseAlarm();
		// An alarm with an empty snapshot name adds a second row with no photo, so only one
		// snapshot file is expected.
		device.files.alarm("");
		ListView list = (ListView) open().findViewById(R.id.msgListView);
		File photos = new File(FilePathManager.getCamPhotoPath(CID));
		TestRun.until(() -> list.getAdapter().getCount() == 2 && photos.list().length == 1, 5000);
		// The row order is not assumed: none is the index of the row whose imageName is empty, and
		// 1 - none is the other row.
		int none = "".equals(((Map<?, ?>) list.getAdapter().getItem(0)).get("imageName")) ? 0 : 1;
		View row = list.getAdapter().getView(1 - none, null, list);
		assertTrue(row.findViewById(R.id.frame_face).getBackground() instanceof BitmapDrawable);
		// The row holding a snapshot is passed as convertView for the row without one, so any
		// background left from reuse would show here.
		assertFalse(list.getAdapter().getView(none, row, list).findViewById(R.id.frame_face).getBackground() instanceof BitmapDrawable);
	}

	/** A snapshot name leading out of camphoto is not fetched, though the device would serve it. */
	@Test
	public void snapshotNameLeavingCamphotoIsNotFetched() throws Exception {
		Device device = World.get().device(CID);
		device.raiseAlarm();
		// This snapshot name leads one level above the photo directory; the valid alarm's snapshot
		// still arrives, then the parent directory is checked for evil.jpg.
		device.files.alarm("../evil.jpg");
		open();
		File photos = new File(FilePathManager.getCamPhotoPath(CID));
		TestRun.until(() -> photos.list().length == 1, 5000);
		assertFalse(new File(photos.getParent(), "evil.jpg").exists());
	}
}
