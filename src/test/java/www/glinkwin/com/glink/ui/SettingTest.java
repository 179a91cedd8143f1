/*
 * Logs in as demo, opens Setting from the device list's setting image and presses log out.
 * Returning RESULT_CANCELED to the device list must finish it and start PasswdLogin with the
 * account kept and the password field empty. A newly registered account with no devices is then
 * logged in and the client group must be empty; logging in as demo again must bring back four
 * devices.
 */
package www.glinkwin.com.glink.ui;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import standin.Cloud;
import standin.TestRun;
import standin.World;
import www.doorway.com.omker.R;
import www.glinkwin.com.glink.Login.PasswdLogin;
import www.glinkwin.com.glink.Login.PasswdLoginTest;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Log out from the settings screen that the device list opens; the next account sees only its own devices. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {

	@Before
	public void setUp() {
		TestRun.reset();
	}

	@Test
	public void logOutReturnsToLoginWithThePasswordCleared() throws Exception {
		SSUDPClientGroup.getInstance(); // the device list's own start (DataBase.deviceInit) makes the group
		SmartDoorMainActivity main = Robolectric.buildActivity(SmartDoorMainActivity.class,
				PasswdLoginTest.logInOpensNext("demo", "123456")).setup().get();
		main.findViewById(R.id.image_setting).performClick();
		// Setting is started for a result, and its request code 88 is the one the result below is
		// delivered under.
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(88, started.requestCode);
		Setting setting = Robolectric.buildActivity(Setting.class, started.intent).setup().get();
		setting.findViewById(R.id.setting_logout).performClick();
		// Log out must finish Setting at once, before any result is handed back.
		assertTrue(setting.isFinishing());

		// The result of the finished Setting is handed to the device list by hand, as
		// RESULT_CANCELED with no data.
		shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		assertTrue(main.isFinishing());
		PasswdLogin login = Robolectric.buildActivity(PasswdLogin.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		assertEquals("demo", ((EditText) login.findViewById(R.id.accountedit)).getText().toString());
		assertEquals("", ((EditText) login.findViewById(R.id.passwordedit)).getText().toString());

		// Another account, new and with no devices, lists none of demo's; demo's come back with demo.
		Cloud cloud = World.get().cloud;
		// Registers a new phone-number account with the code the cloud last issued for it.
		cloud.requestRegisterCode("13800000009");
		cloud.register("13800000009", "abcdef", cloud.lastCode("13800000009"));
		Robolectric.buildActivity(SmartDoorMainActivity.class, PasswdLoginTest.logInOpensNext("13800000009", "abcdef")).setup();
		// Zero clients means none of demo's devices remained in the group after the account
		// changed.
		assertEquals(0, SSUDPClientGroup.size());
		Robolectric.buildActivity(SmartDoorMainActivity.class, PasswdLoginTest.logInOpensNext("demo", "123456")).setup();
		// Four is the number of devices demo owns in World.
		assertEquals(4, SSUDPClientGroup.size());
	}
}
