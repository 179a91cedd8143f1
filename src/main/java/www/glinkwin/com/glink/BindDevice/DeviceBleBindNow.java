package www.glinkwin.com.glink.BindDevice;

import android.app.Activity;

public class DeviceBleBindNow extends Activity {
}
