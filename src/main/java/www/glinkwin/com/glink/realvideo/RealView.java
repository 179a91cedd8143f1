package www.glinkwin.com.glink.realvideo;

import android.app.Activity;

public class RealView extends Activity {
}
