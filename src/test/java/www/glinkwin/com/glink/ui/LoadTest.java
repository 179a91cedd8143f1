/*
 * Starts Load with the launcher's intent and checks that the brand is OMKER, that the splash
 * layout and the database/sound folder exist right after setup, and that login opens at the
 * three-second mark and not before.
 */
package www.glinkwin.com.glink.ui;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

import ObveRa.ObveRa_2;
import www.glinkwin.com.glink.Login.PasswdLogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher's start shows the brand's splash, makes the storage folders, then opens login. */
@RunWith(RobolectricTestRunner.class)
public class LoadTest {

	@Test
	public void splashMakesFoldersThenOpensLoginAfterThreeSeconds() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Load load = Robolectric.buildActivity(Load.class, launcher).setup().get();

		assertEquals(ObveRa_2.OMKER, ObveRa_2.type);
		assertTrue(load.findViewById(www.doorway.com.omker.R.id.load_back) != null);
		assertTrue(new File(FilePathManager.pathname, "database/sound").isDirectory());

		// At 2900 ms login must not have started; 200 ms more crosses 3000 ms, and by then it must
		// have.
		ShadowLooper.idleMainLooper(2900, TimeUnit.MILLISECONDS);
		assertNull(shadowOf(load).getNextStartedActivity());
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		Intent next = shadowOf(load).getNextStartedActivity();
		assertEquals(PasswdLogin.class.getName(), next.getComponent().getClassName());
		// Load must also finish itself once login is started.
		assertTrue(load.isFinishing());
	}
}
