package www.glinkwin.com.glink.ui;

import android.app.Activity;

public class SmartDoorFunctionDlg extends Activity {
}
