package www.glinkwin.com.glink.Utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;

public class BitmapUtils {

	/**
	 * Returns null when there is no file at path or it cannot be decoded as an image.
	 */
	public static Bitmap getDeviceCover(String path) {
		File file = new File(path);
		if (!file.isFile()) {
			return null;
		}
		return BitmapFactory.decodeFile(path);
	}

	/**
	 * Takes every bitmap background, and every bitmap image of an ImageView, off the view and all
	 * views below it, so the bitmaps can be freed. They are not recycled: a bitmap loaded from a
	 * resource is shared with every other view showing that resource, and drawing a recycled bitmap
	 * throws.
	 */
	public static void ReleaseImgResource(View v) {
		if (v == null) {
			return;
		}
		if (v.getBackground() instanceof BitmapDrawable) {
			v.setBackgroundDrawable(null);
		}
		if (v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable) {
			((ImageView) v).setImageDrawable(null);
		}
		if (v instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) v;
			for (int i = 0; i < group.getChildCount(); i++) {
				ReleaseImgResource(group.getChildAt(i));
			}
		}
	}
}
