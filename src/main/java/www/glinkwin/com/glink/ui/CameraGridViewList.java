package www.glinkwin.com.glink.ui;

import android.os.Handler;
import android.support.v4.app.Fragment;

public class CameraGridViewList extends Fragment {
	public static Handler mhandler;
}
