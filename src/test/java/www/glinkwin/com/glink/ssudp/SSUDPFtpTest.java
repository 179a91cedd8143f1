/*
 * Connects one camera and checks SSUDPFtp's results. A download or listing that starts returns 0
 * and reports any failure later through its callback. On a disconnected client, listFiles returns
 * -1 at once.
 */
package www.glinkwin.com.glink.ssudp;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import standin.TestRun;
import standin.World;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** FTP over the device link: a missing file's error leaves no file; a missing folder; an offline device. */
@RunWith(RobolectricTestRunner.class)
public class SSUDPFtpTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		TestRun.reset();
	}

	@Test
	public void missingFileOrFolderIsAnErrorAndAnOfflineDeviceStartsNothing() throws Exception {
		SSUDPClientGroup.getInstance().add(ctx, "cam", "CAM0000000000001", "123456", "uuid", 0, 0, 0, "", 0);
		final SSUDPClient client = SSUDPClientGroup.objectOfIndex(0);
		TestRun.until(() -> client.isConnected, 5000);
		SSUDPFtp ftp = new SSUDPFtp(client);
		File local = new File(ctx.getFilesDir(), "x.jpg");
		// An array holds the callback results because lambdas can capture only effectively final
		// variables.
		final int[] result = new int[2];
		assertEquals(0, ftp.downLoadFile(local.getPath(), "/mnt/sdmmc/usr/camphoto/x.jpg", 0, (code, progress) -> {
			result[0] = code;
			result[1] = progress;
		}));
		TestRun.until(() -> result[0] == -1, 5000);
		// A missing remote file ends with code -1 and FTP_RESULT_ERR_NOFILE in the progress slot,
		// and no local file is left behind.
		assertEquals(SSUDPConst.FTP_RESULT_ERR_NOFILE, result[1]);
		assertFalse(local.exists());

		// The callback doubles the code, so waiting for -2 shows the listing of the missing folder
		// failed with -1.
		assertEquals(0, ftp.listFiles("/mnt/sdmmc/usr/nothere", (code, files) -> result[0] = code * 2));
		TestRun.until(() -> result[0] == -2, 5000);

		World.get().device("CAM0000000000001").setOnline(false);
		TestRun.until(() -> !client.isConnected, 5000);
		assertEquals(-1, ftp.listFiles("/mnt/sdmmc/usr/camphoto", (code, files) -> result[0] = 9));
	}
}
