/*
 * Tests the pattern lock through its screens. draw() feeds a touch path across the 3x3
 * LocusPassWordView, fromSettings() takes the intent of a screen opened from a Setting item, and
 * nextStartOpens() runs the Load splash as the launcher would and checks which login screen it
 * starts. One test sets a pattern with two matching draws and then unlocks with it. The other ties
 * it to the stored account: switching to the password login or confirming the forgotten pattern
 * makes the next start open PasswdLogin again, until a new pattern is set.
 */
package www.glinkwin.com.glink.Login;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.TimeUnit;

import standin.TestRun;
import www.doorway.com.omker.R;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ui.Load;
import www.glinkwin.com.glink.ui.Setting;
import www.glinkwin.com.glink.ui.SmartDoorMainActivity;
import www.glinkwin.com.glink.usrmgr.UsrMgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The pattern lock, set and unlocked from the settings screen, and asked for at the app's start. */
@RunWith(RobolectricTestRunner.class)
public class LockPatternTest {

	@Before
	public void setUp() {
		TestRun.reset();
	}

	/** Draws a line through the given points of the 3x3 view (0 to 8, row by row) with a finger. */
	private static void draw(LocusPassWordView view, int... points) {
		// All events share one down time, and each later event is 1 ms after the previous one.
		long t = SystemClock.uptimeMillis();
		// The loop runs once more than there are points: DOWN on the first point, MOVE on the
		// rest, and an UP that repeats the last point through the Math.min clamp. Points 0,1,2
		// give DOWN@0, MOVE@1, MOVE@2, UP@2.
		for (int i = 0; i <= points.length; i++) {
			int p = points[Math.min(i, points.length - 1)];
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// Point p sits at column p%3 and row p/3, with its centre at (2c+1)/6 of the view's
			// size. For p=5: c=2, r=1, so x is 5/6 of the width and y is 1/2 of the height. This
			// needs a laid-out view with a non-zero size.
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, action,
					view.getWidth() * (p % 3 * 2 + 1) / 6f, view.getHeight() * (p / 3 * 2 + 1) / 6f, 0));
		}
	}

	/** Opens a screen from the settings screen's item. */
	private static Intent fromSettings(int item) {
		// A new Setting screen is built for each call, so each click's intent is the one this call
		// takes back.
		Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
		setting.findViewById(item).performClick();
		return shadowOf(setting).getNextStartedActivity();
	}

	/** Starts the app as the launcher does and checks the login screen that the splash opens. */
	private static Intent nextStartOpens(Class<?> login) {
		Load load = Robolectric.buildActivity(Load.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		// The main looper is advanced by 3 s so the splash's delayed start has run before the
		// started intent is read.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		Intent next = shadowOf(load).getNextStartedActivity();
		assertEquals(login.getName(), next.getComponent().getClassName());
		return next;
	}

	private static void setPattern(int... points) {
		SetLockPattern set = Robolectric.buildActivity(SetLockPattern.class, fromSettings(R.id.setting_lockpattern)).setup().get();
		// The pattern is drawn twice: the first draw proposes it and the second confirms it, after
		// which the screen must close.
		draw(pattern(set), points);
		draw(pattern(set), points);
		assertTrue(set.isFinishing());
	}

	private static LockPatternLogin unlockScreen() {
		return Robolectric.buildActivity(LockPatternLogin.class, fromSettings(R.id.setting_lockpattern_login)).setup().get();
	}

	private static LocusPassWordView pattern(Activity screen) {
		return (LocusPassWordView) screen.findViewById(R.id.mLocusPassWordView);
	}

	@Test
	public void setPatternWithTwoDrawsThenUnlockWithIt() {
		SetLockPattern set = Robolectric.buildActivity(SetLockPattern.class, fromSettings(R.id.setting_lockpattern)).setup().get();
		assertEquals(set.getString(R.string.device_pwd_hint), ShadowToast.getTextOfLatestToast());
		draw(pattern(set), 0, 1, 2, 5, 8);
		// After the first draw the title asks for the pattern again, and a second draw that
		// differs leaves the screen open with a mismatch toast.
		assertEquals(set.getString(R.string.str_lockpatternagain), ((TextView) set.findViewById(R.id.tv_locktitle)).getText());
		draw(pattern(set), 0, 1, 2);
		assertEquals(set.getString(R.string.str_input_two_not_same), ShadowToast.getTextOfLatestToast());
		assertFalse(set.isFinishing());
		draw(pattern(set), 0, 1, 2, 5, 8);
		assertTrue(set.isFinishing());

		LockPatternLogin unlock = unlockScreen();
		draw(pattern(unlock), 0, 3, 6, 7, 8);
		// A wrong pattern gives an error toast and opens nothing; only the set pattern opens the
		// device list.
		assertEquals(unlock.getString(R.string.str_input_pwd_err), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(unlock).getNextStartedActivity());
		draw(pattern(unlock), 0, 1, 2, 5, 8);
		assertEquals(SmartDoorMainActivity.class.getName(), shadowOf(unlock).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void patternSetAfterAPasswordLoginIsAskedAtStartUntilSwitchedOrForgotten() throws Exception {
		// The pattern is set after a real login, so there is a stored account for the next start
		// to use.
		PasswdLoginTest.logInOpensNext("demo", "123456");
		setPattern(0, 1, 2, 5, 8);
		// Exit drops the in-memory user, so nextStartOpens reads only what was stored.
		UsrMgr.Exit(); // the next start reads the stored account
		LockPatternLogin unlock = Robolectric.buildActivity(LockPatternLogin.class, nextStartOpens(LockPatternLogin.class)).setup().get();
		draw(pattern(unlock), 0, 1, 2, 5, 8);
		Robolectric.buildActivity(SmartDoorMainActivity.class, shadowOf(unlock).getNextStartedActivity()).setup();
		// Opening the device list after unlocking loads the account's 4 devices, and logging in
		// again with the stored account succeeds.
		assertEquals(4, SSUDPClientGroup.size());
		assertEquals(UsrMgr.RST_OK, UsrMgr.getInstance(unlock).Login());

		unlock = unlockScreen();
		// Choosing the password login from the unlock screen switches the next start back to
		// PasswdLogin.
		unlock.findViewById(R.id.login_type_change1).performClick();
		assertEquals(PasswdLogin.class.getName(), shadowOf(unlock).getNextStartedActivity().getComponent().getClassName());
		nextStartOpens(PasswdLogin.class);

		// A database file is made under external storage so the check below can show that
		// confirming the forgotten pattern deletes it.
		File database = new File(Environment.getExternalStorageDirectory(), "SmartDoorBH/database/device.db");
		database.getParentFile().mkdirs();
		database.createNewFile();
		unlock = unlockScreen();
		unlock.findViewById(R.id.pwd_lost).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the work posted by the dialog's button before its results are checked.
		ShadowLooper.idleMainLooper();
		assertEquals(Load.class.getName(), shadowOf(unlock).getNextStartedActivity().getComponent().getClassName());
		assertFalse(database.exists());
		// A forgotten pattern restarts at Load, deletes the database and clears the stored
		// pattern.
		assertTrue(pattern(unlock).isPasswordEmpty());
		nextStartOpens(PasswdLogin.class);
		// Setting a new pattern, even a three-point one, brings the pattern login back at start.
		setPattern(2, 4, 6);
		nextStartOpens(LockPatternLogin.class);
	}
}
