package www.glinkwin.com.glink.realvideo;

import android.app.Activity;

public class RealViewJuGuangTX433 extends Activity {
}
