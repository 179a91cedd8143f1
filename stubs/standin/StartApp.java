/*
 * Stand-in for the phone: starts the app in Robolectric from its launcher activity as a phone's
 * launcher would, lets each screen run, follows the screens that it opens, and prints every screen
 * that it reaches with its visible texts (a PNG of each goes to target/screens/).
 * Run: mvn -B -q test-compile exec:exec@start [-Dbrand=CALIMET]
 */
package standin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import www.glinkwin.com.glink.ui.DeviceConfig;
import ObveRa.ObveRa_2;
import www.glinkwin.com.glink.ui.Load;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(StartApp.class);
		if (!result.wasSuccessful()) {
			System.out.println(result.getFailures());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		DeviceConfig.deviceIp = "127.0.0.1"; // where DeviceAP's config port listens
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Activity screen = Robolectric.buildActivity(Load.class, launcher).setup().get();
		// At most five screens are shown and followed, unlike a phone, which has no such limit, so
		// a longer chain of screens stops after the fifth.
		for (int n = 1; screen != null && n <= 5; n++) {
			show(n, screen);
			ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
			Intent next = shadowOf(screen).getNextStartedActivity();
			// An intent with no component is not resolved here, unlike Android, which would look
			// up an activity that matches an implicit intent; the run stops at it, as it does when
			// the screen started nothing.
			if (next == null || next.getComponent() == null) {
				System.out.println(next == null ? "== waits for the user" : "== asks the system: " + next.getAction());
				break;
			}
			if (n == 1 && !System.getProperty("brand", "OMKER").equals("OMKER")) {
				// another brand's package would have set this on the splash
				ObveRa_2.type = ObveRa_2.class.getField(System.getProperty("brand")).getInt(null);
				ObveRa_2.init();
			}
			screen = startScreen(next);
		}
	}

	@SuppressWarnings("unchecked")
	private static Activity startScreen(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
		return controller.setup().get();
	}

	private static void show(int n, Activity screen) throws Exception {
		System.out.println("== screen " + n + ": " + screen.getClass().getSimpleName());
		View root = screen.getWindow().getDecorView();
		printTexts(root);
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		File png = new File(dir, n + "-" + screen.getClass().getSimpleName() + ".png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("   picture: " + png.getPath());
	}

	private static void printTexts(View v) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			String text = t.getText().length() > 0 ? t.getText().toString() : "" + t.getHint();
			if (text.length() > 0 && !text.equals("null")) {
				System.out.println("   [" + text + "]");
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				printTexts(g.getChildAt(i));
			}
		}
	}
}
