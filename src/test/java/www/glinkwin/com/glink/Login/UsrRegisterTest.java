/*
 * Tests registering an account and resetting a password through UsrRegister, using the code that
 * World's cloud records for each account. enterCode() asks for a code, waits for the sent toast,
 * then types the recorded code and the new password and waits for the screen to close. Logging in
 * afterwards reuses the login screen that opened UsrRegister, and an old password must then fail.
 * The last test checks that a missing code or a wrong code keeps the screen open.
 */
package www.glinkwin.com.glink.Login;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.TestRun;
import standin.World;
import www.doorway.com.omker.R;
import www.glinkwin.com.glink.ui.SmartDoorMainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static www.glinkwin.com.glink.Login.PasswdLoginTest.logIn;
import static www.glinkwin.com.glink.Login.PasswdLoginTest.newLogin;
import static www.glinkwin.com.glink.Login.PasswdLoginTest.untilToast;

/** Register a new account, reset a forgotten password, each with the code the service sends. */
@RunWith(RobolectricTestRunner.class)
public class UsrRegisterTest {

	@Before
	public void setUp() {
		TestRun.reset();
	}

	private static void type(UsrRegister screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/** Asks for a code on the screen and types the code that the service sent and the new password. */
	private static void enterCode(UsrRegister screen, final String account, String pwd) throws Exception {
		screen.findViewById(R.id.reg_get_code).performClick();
		untilToast(screen.getString(R.string.str_code_sent));
		// The code is read from the cloud's record for this account, so the toast must appear
		// first, or there may be no code yet.
		type(screen, R.id.reg_code, World.get().cloud.lastCode(account));
		type(screen, R.id.reg_pwd, pwd);
		screen.findViewById(R.id.reg_ok).performClick();
		// The screen closes only after the code and password are accepted, so the toast read next
		// is the result of that step.
		TestRun.until(() -> screen.isFinishing(), 5000);
	}

	private static void logInOpensMain(final PasswdLogin login, String account, String pwd) throws Exception {
		logIn(login, account, pwd);
		// Polling for a started activity covers a login reply that arrives on another thread.
		TestRun.until(() -> shadowOf(login).peekNextStartedActivity() != null, 5000);
		assertEquals(SmartDoorMainActivity.class.getName(),
				shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void registerWithTheSentCodeThenLogIn() throws Exception {
		PasswdLogin login = newLogin();
		// The register button on the login screen starts UsrRegister; its intent is built into the
		// screen.
		login.findViewById(R.id.register).performClick();
		Intent intent = shadowOf(login).getNextStartedActivity();
		UsrRegister register = Robolectric.buildActivity(UsrRegister.class, intent).setup().get();
		type(register, R.id.reg_account, "alice");
		enterCode(register, "alice", "alice88");
		assertEquals(register.getString(R.string.str_register_ok), ShadowToast.getTextOfLatestToast());

		// The same login screen is used again after the register screen has closed.
		logInOpensMain(login, "alice", "alice88");
	}

	@Test
	public void resetPasswordWithTheSentCodeOldOneFailsNewOneLogsIn() throws Exception {
		PasswdLogin login = newLogin();
		((EditText) login.findViewById(R.id.accountedit)).setText("demo");
		// The account typed on the login screen is carried into the reset screen, as the check on
		// reg_account shows.
		login.findViewById(R.id.pwd_lost).performClick();
		Intent intent = shadowOf(login).getNextStartedActivity();
		UsrRegister reset = Robolectric.buildActivity(UsrRegister.class, intent).setup().get();
		assertEquals("demo", ((EditText) reset.findViewById(R.id.reg_account)).getText().toString());
		enterCode(reset, "demo", "newpwd1");
		assertEquals(reset.getString(R.string.str_pwd_reset_ok), ShadowToast.getTextOfLatestToast());

		// After the reset, the old password must get the account-or-password error, and only the
		// new one opens the device list.
		logIn(login, "demo", "123456");
		untilToast(login.getString(R.string.str_pwd_or_account_error));
		logInOpensMain(login, "demo", "newpwd1");
	}

	@Test
	public void missingOrWrongCodeIsRefused() throws Exception {
		// The screen is built straight from an intent with register set to 1, without going
		// through the login screen.
		Intent intent = new Intent().putExtra("register", 1);
		UsrRegister register = Robolectric.buildActivity(UsrRegister.class, intent).setup().get();
		type(register, R.id.reg_account, "bob");
		type(register, R.id.reg_pwd, "bob123");
		// Pressing ok without asking for a code is refused at once with the empty-code toast.
		register.findViewById(R.id.reg_ok).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(register.getString(R.string.str_code_empty), ShadowToast.getTextOfLatestToast());

		register.findViewById(R.id.reg_get_code).performClick();
		untilToast(register.getString(R.string.str_code_sent));
		// Putting an extra digit in front of the sent code makes it wrong, so the code error is
		// shown and the screen stays open.
		type(register, R.id.reg_code, "1" + World.get().cloud.lastCode("bob"));
		register.findViewById(R.id.reg_ok).performClick();
		untilToast(register.getString(R.string.str_code_err));
		assertFalse(register.isFinishing());
	}
}
