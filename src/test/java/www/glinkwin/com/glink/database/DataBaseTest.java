/*
 * Checks three things. Device settings written with updateDevice must survive a rebuild of the
 * client list by deviceInit. Pushed alarm messages must list newest first and keep their read mark
 * when the same message is inserted again. A message marked deleted must drop out of the list.
 * File paths are set up before each test, ahead of any record being read or written.
 */
package www.glinkwin.com.glink.database;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import standin.TestRun;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ui.FilePathManager;
import www.glinkwin.com.glink.usrmgr.CSCommOuterClass;

import static org.junit.Assert.assertEquals;

/** The phone's records that the device list and the alarm list rest on. */
@RunWith(RobolectricTestRunner.class)
public class DataBaseTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		TestRun.reset();
		FilePathManager.initGlobalPath("SmartDoorBH");
	}

	@Test
	public void readMessageIdAndRotationComeBackOnTheNextStart() {
		TestRun.loggedIn(CSCommOuterClass.Account.newBuilder()
				.addOwnDev(TestRun.own("CAM0000000000001", "123456", "客厅")).build());
		DataBase.getInstance().deviceInit(ctx);
		DataBase.getInstance().updateDevice("CAM0000000000001", "msgid=5");
		DataBase.getInstance().updateDevice("CAM0000000000001", "routate=1");
		// Removing the only client makes the next deviceInit build it again from the stored
		// record, so the asserts see msgid 5 and rotate 1 read back rather than left in memory; a
		// group size of 1 shows no duplicate client was added.
		SSUDPClientGroup.deleteClient(SSUDPClientGroup.objectOfIndex(0));

		DataBase.getInstance().deviceInit(ctx);
		SSUDPClient client = SSUDPClientGroup.objectOfCID("CAM0000000000001");
		assertEquals(5, client.device.localMsgid);
		assertEquals(1, client.device.rotate);
		assertEquals(1, SSUDPClientGroup.size());
	}

	@Test
	public void messagesListNewestFirstKeepTheirMarksAndHideWhenDeleted() {
		DataBase db = DataBase.getInstance();
		db.pushMsgInsert("CAM0000000000001", 100, 0, 0, 0, 1, 1000, 0, "a", "a.jpg", "a.avi");
		db.pushMsgInsert("CAM0000000000001", 100, 0, 0, 0, 1, 2000, 0, "b", "b.jpg", "b.avi");
		db.updatePushMsg("CAM0000000000001", "1000", "read=1");
		// A message with the first one's date is inserted again; the list still holds two entries,
		// and the 1000 entry keeps read=1 and its image name.
		db.pushMsgInsert("CAM0000000000001", 100, 0, 0, 0, 1, 1000, 0, "a", "a.jpg", "a.avi");

		List<Map<String, Object>> list = db.getPushMsgList("CAM0000000000001");
		assertEquals("2000", list.get(0).get("date").toString());
		assertEquals("1", list.get(1).get("read"));
		assertEquals("a.jpg", list.get(1).get("imageName"));

		db.updatePushMsg("CAM0000000000001", "2000", "isdel=1");
		assertEquals(1, db.getPushMsgList("CAM0000000000001").size());
	}
}
