package www.glinkwin.com.glink.Utils;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen size in pixels, read from the context's display metrics on every call.
 */
public class FileController {

	private static FileController singleton = null;

	public static FileController getInstance() {
		if (singleton == null) {
			singleton = new FileController();
		}
		return singleton;
	}

	public int ScreenWidth(Context ctx) {
		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
		return dm.widthPixels;
	}

	public int ScreenHeight(Context ctx) {
		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
		return dm.heightPixels;
	}
}
