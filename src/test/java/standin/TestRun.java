package standin;

import android.media.RingtoneManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import com.google.protobuf.ByteString;

import java.util.concurrent.Callable;

import ObveRa.ObveRa_2;
import www.doorway.com.omker.R;
import www.glinkwin.com.glink.common.ActivityResultCode;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ssudp.SSUDPPushMessage;
import www.glinkwin.com.glink.ui.DeviceConfig;
import www.glinkwin.com.glink.usrmgr.CSCommOuterClass;
import www.glinkwin.com.glink.usrmgr.UsrMgr;

import static org.robolectric.Shadows.shadowOf;

/** What every test needs: a fresh stand-in world and app state, and a wait on the app's threads. */
public class TestRun {

	/** The world from devices.txt, no device clients, no account in memory, the OMKER brand. */
	public static void reset() {
		if (SSUDPClientGroup.clientArrayList != null) {
			for (SSUDPClient client : SSUDPClientGroup.clientArrayList) {
				SSUDPClientGroup.deleteClient(client);
			}
		}
		World.reset();
		DeviceConfig.deviceIp = "127.0.0.1"; // where DeviceAP's config port listens
		BleRun.reset();
		UsrMgr.Exit();
		ActivityResultCode.logout = 0;
		ActivityResultCode.restart_camera_list = 0;
		ObveRa_2.PUSH_ENABLE = 0;
		ObveRa_2.type = ObveRa_2.OMKER;
		ObveRa_2.init();
		// the phone's notification sound, which the grids play on a new alarm
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
				RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)), new ShadowMediaPlayer.MediaInfo(1000, 0));
		// the app's alarm sound (MediaPlayer.create(context, R.raw.aa)), which a push alarm plays
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + RuntimeEnvironment.getApplication()
				.getPackageName() + "/" + R.raw.aa), new ShadowMediaPlayer.MediaInfo(1000, 0));
		// the push threads of an earlier test stop; the next push service starts them anew
		SSUDPPushMessage.getInstance().Exit();
		SSUDPPushMessage.stopAlarm();
		ReflectionHelpers.setStaticField(SSUDPPushMessage.class, "singleton", null);
	}

	/** An own device of an account, as the cloud lists it. */
	public static CSCommOuterClass.OwnDev own(String cid, String pwd, String name) {
		return CSCommOuterClass.OwnDev.newBuilder().setCid(ByteString.copyFromUtf8(cid))
				.setPwd(ByteString.copyFromUtf8(pwd)).setName(ByteString.copyFromUtf8(name)).build();
	}

	/** The account data as a login leaves it in UsrMgr. */
	public static void loggedIn(CSCommOuterClass.Account account) {
		UsrMgr.getInstance(RuntimeEnvironment.getApplication()).setAccount(account.toByteArray(), "13800000001", "123456");
	}

	/** Runs the main looper until the condition holds, failing after the given milliseconds. */
	public static void until(Callable<Boolean> condition, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for the app");
			}
			Thread.sleep(20);
		}
	}
}
