package www.glinkwin.com.glink.Login;

import android.Manifest;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Set;

import standin.TestRun;
import standin.World;
import www.doorway.com.omker.R;
import www.glinkwin.com.glink.ui.SmartDoorMainActivity;
import www.glinkwin.com.glink.usrmgr.UsrMgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Log in with the account and password typed into the login screen. */
@RunWith(RobolectricTestRunner.class)
public class PasswdLoginTest {

	@Before
	public void setUp() {
		TestRun.reset();
	}

	/** The login screen on a phone where the app already has its storage permission. */
	public static PasswdLogin newLogin() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		return Robolectric.buildActivity(PasswdLogin.class).setup().get();
	}

	/** Types the account and password into the login screen and presses its login button. */
	public static void logIn(PasswdLogin login, String account, String pwd) {
		((EditText) login.findViewById(R.id.accountedit)).setText(account);
		((EditText) login.findViewById(R.id.passwordedit)).setText(pwd);
		login.findViewById(R.id.btn_login).performClick();
	}

	/**
	 * Logs in on a new login screen and returns the intent of the screen that the login opens. The
	 * started activities are the whole app's, so an earlier screen's may be there already: this
	 * waits for the login screen to close, which it does just after it opens the next one.
	 */
	public static Intent logInOpensNext(String account, String pwd) throws Exception {
		final PasswdLogin login = newLogin();
		logIn(login, account, pwd);
		TestRun.until(() -> login.isFinishing(), 5000);
		return shadowOf(login).getNextStartedActivity();
	}

	static void untilToast(final String text) throws Exception {
		TestRun.until(() -> text.equals(ShadowToast.getTextOfLatestToast()), 5000);
	}

	@Test
	public void emptyAndWrongInputAreRefusedGoodLoginOpensDeviceListAndAccountIsKept() throws Exception {
		final PasswdLogin login = newLogin();
		logIn(login, " ", "123456");
		ShadowLooper.idleMainLooper();
		assertEquals(login.getString(R.string.account_is_empty), ShadowToast.getTextOfLatestToast());
		logIn(login, "demo", "");
		ShadowLooper.idleMainLooper();
		assertEquals(login.getString(R.string.error_tip_password), ShadowToast.getTextOfLatestToast());
		logIn(login, "demo", "654321");
		untilToast(login.getString(R.string.str_pwd_or_account_error));

		logIn(login, "demo", "123456");
		TestRun.until(() -> shadowOf(login).peekNextStartedActivity() != null, 5000);
		assertEquals(SmartDoorMainActivity.class.getName(),
				shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertTrue(login.isFinishing());
		assertEquals(4, UsrMgr.getInstance(login).m_account.getOwnDevCount());

		// The next start of the app reads the account that the login kept.
		UsrMgr.Exit();
		PasswdLogin next = newLogin();
		assertEquals("demo", ((EditText) next.findViewById(R.id.accountedit)).getText().toString());
	}

	@Test
	public void serviceOutOfReachShowsTheNetworkError() throws Exception {
		World.get().cloud.reachable = false;
		PasswdLogin login = newLogin();
		logIn(login, "demo", "123456");
		untilToast(login.getString(R.string.login_net_error));
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void theTickThreadEndsWithTheScreen() throws Exception {
		final Set<Thread> before = Thread.getAllStackTraces().keySet();
		ActivityController<PasswdLogin> controller = Robolectric.buildActivity(PasswdLogin.class).setup();
		TestRun.until(() -> ticks(before), 2000);
		controller.pause().stop().destroy();
		Thread.sleep(1500);
		assertFalse(ticks(before));
	}

	private static boolean ticks(Set<Thread> before) {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(t) && t.getClass().getName().startsWith(PasswdLogin.class.getName() + "$")) {
				return true;
			}
		}
		return false;
	}
}
