/*
 * Builds the main screen under the CALIMET brand while a local AppUpdateService advertises version
 * 1.1 with a given package. The test checks that the update dialog names that version, confirms
 * it, and waits for the file in external storage to match the served bytes exactly. setUp resets
 * shared test state and selects the brand before any activity is built. tearDown clears the static
 * service address and stops the service, so the test must assign service.
 */
package www.glinkwin.com.glink.ui;

import android.app.AlertDialog;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.RandomAccessFile;

import ObveRa.ObveRa_2;
import standin.AppUpdateService;
import standin.TestRun;
import www.glinkwin.com.glink.usrmgr.CSCommOuterClass;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Calimet device list offers a newer app from the update service and downloads it. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
	private AppUpdateService service;

	@Before
	public void setUp() throws Exception {
		// Shared state is reset first, then the brand is chosen and ObveRa_2.init run, so the
		// activity built later sees that brand.
		TestRun.reset();
		ObveRa_2.type = ObveRa_2.CALIMET;
		ObveRa_2.init();
		// External storage must report mounted, because the downloaded package is looked for under
		// the external storage directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void tearDown() {
		// AppUpdate.serviceUrl is static, so it is cleared here to keep this address out of later
		// tests.
		AppUpdate.serviceUrl = null;
		service.stop();
	}

	@Test
	public void newerAppIsOfferedAndDownloaded() throws Exception {
		byte[] apk = "PK stand-in package 1.1".getBytes();
		service = new AppUpdateService("1.1", apk);
		// The app is pointed at the local service before the main screen is built, because the
		// update dialog only appears after setup.
		AppUpdate.serviceUrl = service.url;
		TestRun.loggedIn(CSCommOuterClass.Account.newBuilder().build());
		Robolectric.buildActivity(SmartDoorMainActivity.class).setup();

		// The dialog appears asynchronously, so the test polls for up to 5000 ms before reading
		// it.
		TestRun.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().contains("有新版本:1.1"));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// The file name comes from the advertised version: version 1.1 gives app-1.1.apk.
		final File file = new File(Environment.getExternalStorageDirectory(), "app-1.1.apk");
		// The download is complete once the file reaches the package's length, and only then is
		// the whole content compared.
		TestRun.until(() -> file.length() == apk.length, 5000);
		byte[] got = new byte[apk.length];
		RandomAccessFile in = new RandomAccessFile(file, "r");
		in.readFully(got);
		in.close();
		assertArrayEquals(apk, got);
	}
}
