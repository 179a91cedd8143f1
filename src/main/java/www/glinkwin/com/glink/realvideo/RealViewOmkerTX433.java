package www.glinkwin.com.glink.realvideo;

import android.app.Activity;

public class RealViewOmkerTX433 extends Activity {
}
