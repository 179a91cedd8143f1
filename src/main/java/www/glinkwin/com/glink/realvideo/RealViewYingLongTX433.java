package www.glinkwin.com.glink.realvideo;

import android.app.Activity;

public class RealViewYingLongTX433 extends Activity {
}
