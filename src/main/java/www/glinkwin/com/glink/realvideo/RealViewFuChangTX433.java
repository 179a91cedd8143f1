package www.glinkwin.com.glink.realvideo;

import android.app.Activity;

public class RealViewFuChangTX433 extends Activity {
}
