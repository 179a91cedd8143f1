package www.glinkwin.com.glink.Utils;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.readystatesoftware.systembartint.SystemBarTintManager;

public class WindowStyleUtils {

	/**
	 * Makes the status bar translucent and tints it with color ("#rrggbb" or "#aarrggbb").
	 * fitsSystemWindows true lays the content out below the status bar; false lets the content run
	 * up under it. Works before or after setContentView, since it sets the content frame itself.
	 */
	public static void setWindowStyle(Activity activity, boolean fitsSystemWindows, String color) {
		Window window = activity.getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		View content = window.findViewById(android.R.id.content);
		content.setFitsSystemWindows(fitsSystemWindows);
		SystemBarTintManager tintManager = new SystemBarTintManager(activity);
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setTintColor(Color.parseColor(color));
	}
}
