/*
 * Opens the cloud disk from a device menu after an alarm is raised on device CID, then works both
 * of its pages. On the remote page, device files are downloaded and one is deleted. On the local
 * page, a recording opens in the AVI player, a photo is shown and clicked, then deleted. page and
 * row find a page's ListView and a file's row by name prefix, and other tests reuse them.
 * longPressAndConfirm drives the delete dialog. Rows are looked up by name each time because
 * positions shift after a delete.
 */
package www.glinkwin.com.glink.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Map;

import standin.DeviceFiles;
import standin.TestRun;
import standin.World;
import www.doorway.com.omker.R;
import www.glinkwin.com.glink.AviFileVideo.AviFilePlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static www.glinkwin.com.glink.ui.PushMessageListTest.CID;

/** The cloud disk from the device menu: device files listed, downloaded, deleted; local ones opened, deleted. */
@RunWith(RobolectricTestRunner.class)
public class Cloud_diskTest {

	@Before
	public void setUp() {
		TestRun.reset();
		// Sets the storage root so the local video and photo paths checked below are known.
		FilePathManager.initGlobalPath("SmartDoorBH");
	}

	/** The list of the cloud disk's page of that class. */
	static ListView page(FragmentActivity disk, Class<?> type) {
		// Returns the list of the first attached fragment of the given class, or null if no such
		// fragment is attached.
		for (Fragment f : disk.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(f)) {
				return (ListView) f.getView().findViewById(R.id.fileListView);
			}
		}
		return null;
	}

	/** The row of the first file whose name starts so, as the list shows it. */
	static int row(ListView list, String name) {
		// Each adapter item is a map whose "name" entry holds the shown file name. The method
		// returns -1 when no row matches.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((Map<?, ?>) list.getAdapter().getItem(i)).get("name").toString().startsWith(name)) {
				return i;
			}
		}
		return -1;
	}

	static void longPressAndConfirm(ListView list, int row) {
		// Calls the long-click listener directly, with no view and the row as both position and
		// id.
		list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idles the main looper so the work posted by the delete runs before the caller checks the
		// result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void deviceFilesListedDownloadedAndDeletedLocalFilesOpenedAndDeleted() throws Exception {
		// The alarm is raised before the menu opens; the remote list is then awaited at three
		// entries.
		World.get().device(CID).raiseAlarm();
		Activity menu = PushMessageListTest.menu();
		menu.findViewById(R.id.function_cloud).performClick();
		FragmentActivity disk = Robolectric.buildActivity(Cloud_disk.class, shadowOf(menu).getNextStartedActivity()).setup().get();
		ListView remote = page(disk, RemoteFileListMgr.class);
		TestRun.until(() -> remote.getAdapter().getCount() == 3, 5000);

		// Tapping a remote row downloads that file. Completion shows only as a toast, so the test
		// waits for it.
		remote.performItemClick(null, row(remote, "rec-20200101-120000.avi"), 0);
		TestRun.until(() -> "下载完成".equals(ShadowToast.getTextOfLatestToast()), 5000);
		// Toasts are reset so the next wait cannot be met by the first download's toast.
		ShadowToast.reset();
		remote.performItemClick(null, row(remote, "snap-"), 0);
		TestRun.until(() -> "下载完成".equals(ShadowToast.getTextOfLatestToast()), 5000);
		longPressAndConfirm(remote, row(remote, "rec-20200101-120500.mp4"));
		TestRun.until(() -> remote.getAdapter().getCount() == 2, 5000);
		// The delete must reach the device's own file store, not just the list.
		assertFalse(World.get().device(CID).files.files.containsKey(DeviceFiles.VIDEOS + "/rec-20200101-120500.mp4"));

		ViewPager pager = (ViewPager) disk.findViewById(R.id.vPager);
		// The pager starts on page 1 so that tapping the cloud tab has to move it back to 0.
		pager.setCurrentItem(1);
		disk.findViewById(R.id.radio_cloud).performClick();
		assertEquals(0, pager.getCurrentItem());
		disk.findViewById(R.id.radio_local).performClick();
		ListView local = page(disk, LocalFileListMgr.class);
		// Two local files: the AVI and the snapshot downloaded above.
		assertEquals(2, local.getAdapter().getCount());
		local.performItemClick(null, row(local, "rec-"), 0);
		Intent play = shadowOf(disk).getNextStartedActivity();
		assertEquals(AviFilePlayer.class.getName(), play.getComponent().getClassName());
		// The player gets the full path under the device's video folder.
		assertEquals(FilePathManager.getInstance().getVideoPath(CID) + "/rec-20200101-120000.avi", play.getStringExtra("fileName"));
		local.performItemClick(null, row(local, "snap-"), 0);
		// The photo view sits in the list's parent layout and becomes visible when a snapshot row
		// is tapped.
		View photo = ((View) local.getParent()).findViewById(R.id.imageViewPhoto);
		assertEquals(View.VISIBLE, photo.getVisibility());
		photo.performClick();
		// The snapshot's full name is read from the list, since only its prefix is known here.
		File snap = new File(FilePathManager.getInstance().getPhotoPath(CID), (String) ((Map<?, ?>) local.getAdapter().getItem(row(local, "snap-"))).get("name"));
		assertTrue(snap.exists());
		longPressAndConfirm(local, row(local, "snap-"));
		// Confirming the delete removes the file from disk and its row from the list.
		assertFalse(snap.exists());
		assertEquals(1, local.getAdapter().getCount());
	}
}
