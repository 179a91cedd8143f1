package www.glinkwin.com.glink.AviFileVideo;

import android.app.Activity;

public class AviFilePlayer extends Activity {
}
