package www.glinkwin.com.glink.realvideo;

import android.app.Activity;

public class RealViewJinShangTX433 extends Activity {
}
