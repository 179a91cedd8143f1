package www.glinkwin.com.glink.ui;

import android.content.Context;
import android.os.Handler;

public class AppUpdate {
	public String appVer;
	public String appUrl;

	public AppUpdate(Handler handler, Context context) { }

	public void downFile(String url) { }
}
