/*
 * Registers bob with the cloud and logs in as demo before each test, then opens FriendsMgr from
 * Setting's friends entry. add presses the add button, checks that the popup uses the screen's
 * window token, types an account and confirms. The first test adds bob to the list, gets an alert
 * for an unknown account with the list unchanged, then selects bob and confirms removal. The
 * second checks that adding still works after the screen has gone through stop and restart.
 */
package www.glinkwin.com.glink.usrmgr;

import android.content.DialogInterface;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Cloud;
import standin.TestRun;
import standin.World;
import www.doorway.com.omker.R;
import www.glinkwin.com.glink.Login.PasswdLoginTest;
import www.glinkwin.com.glink.ui.Setting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The friends of the logged-in account, from the settings screen: listed, added, removed. */
@RunWith(RobolectricTestRunner.class)
public class FriendsMgrTest {

	@Before
	public void setUp() throws Exception {
		TestRun.reset();
		Cloud cloud = World.get().cloud;
		// bob exists in the cloud only once registered with the code it has just issued for him.
		cloud.requestRegisterCode("bob");
		cloud.register("bob", "bob123", cloud.lastCode("bob"));
		// Only the login matters here; the intent it returns is not used.
		PasswdLoginTest.logInOpensNext("demo", "123456");
	}

	private static ActivityController<FriendsMgr> openFromSettings() {
		// Setting is built with no intent of its own.
		Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
		setting.findViewById(R.id.setting_friends).performClick();
		return Robolectric.buildActivity(FriendsMgr.class, shadowOf(setting).getNextStartedActivity()).setup();
	}

	/** Presses the add button and types the account into the popup that it shows. */
	private static void add(FriendsMgr friends, String account) {
		friends.findViewById(R.id.device_add).performClick();
		// The application's latest popup is the one the add button has just shown.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// shown in the screen's window, as a phone's window manager requires
		assertEquals(friends.getWindow().getDecorView().getWindowToken(),
				((WindowManager.LayoutParams) popup.getContentView().getRootView().getLayoutParams()).token);
		((EditText) popup.getContentView().findViewById(R.id.edit_account)).setText(account);
		popup.getContentView().findViewById(R.id.ok).performClick();
	}

	@Test
	public void addRegisteredAccountRefuseUnknownOneRemoveFriend() throws Exception {
		FriendsMgr friends = openFromSettings().get();
		final ListView list = (ListView) friends.findViewById(R.id.list);
		add(friends, "bob");
		TestRun.until(() -> list.getAdapter().getCount() == 1, 5000);
		assertEquals("bob", list.getAdapter().getItem(0));

		add(friends, "nobody");
		// An unknown account gives an alert with this message instead of a new row.
		TestRun.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
		assertEquals("没有这个用户", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(1, list.getAdapter().getCount());

		// The row must be selected before remove, which then asks for confirmation through its
		// positive button.
		shadowOf(list).performItemClick(0);
		friends.findViewById(R.id.device_remove).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestRun.until(() -> list.getAdapter().getCount() == 0, 5000);
	}

	@Test
	public void addStillWorksAfterTheScreenWasStoppedAndShownAgain() throws Exception {
		ActivityController<FriendsMgr> controller = openFromSettings();
		// The screen goes through pause, stop, restart, start and resume before the add is tried.
		controller.pause().stop().restart().start().resume();
		final ListView list = (ListView) controller.get().findViewById(R.id.list);
		add(controller.get(), "bob");
		TestRun.until(() -> list.getAdapter().getCount() == 1, 5000);
	}
}
