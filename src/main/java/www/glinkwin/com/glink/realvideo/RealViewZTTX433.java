package www.glinkwin.com.glink.realvideo;

import android.app.Activity;

public class RealViewZTTX433 extends Activity {
}
