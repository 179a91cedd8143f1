package www.glinkwin.com.glink.SYWMedia;

import android.app.Activity;

public class SYWMediaPlayer extends Activity {
}
