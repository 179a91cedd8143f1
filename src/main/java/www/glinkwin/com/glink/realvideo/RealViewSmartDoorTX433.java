package www.glinkwin.com.glink.realvideo;

import android.app.Activity;

public class RealViewSmartDoorTX433 extends Activity {
}
