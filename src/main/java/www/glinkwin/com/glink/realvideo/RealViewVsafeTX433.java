package www.glinkwin.com.glink.realvideo;

import android.app.Activity;

public class RealViewVsafeTX433 extends Activity {
}
