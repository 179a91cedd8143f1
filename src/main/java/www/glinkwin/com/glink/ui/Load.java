/*
 * Splash screen shown at launch. It maps the app's package name to a brand value in ObveRa_2.type,
 * initializes ObveRa_2, and shows the layout and background chosen for that brand. It then
 * prepares the storage folders through FilePathManager. After a 3000 ms delay on the main thread,
 * it opens either the pattern login or the password login and finishes itself; onDestroy cancels
 * that pending step.
 */
package www.glinkwin.com.glink.ui;

import ObveRa.ObveRa_2;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Map;

import www.doorway.com.omker.R;
import www.glinkwin.com.glink.Login.LockPatternLogin;
import www.glinkwin.com.glink.Login.PasswdLogin;
import www.glinkwin.com.glink.usrmgr.WifiMgr;

public class Load extends Activity
{
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The no-title feature and the fullscreen flag are applied before setContentView, because
        // Android requires requestWindowFeature to come before the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                , WindowManager.LayoutParams.FLAG_FULLSCREEN);

        String appid = this.getApplication().getPackageName();

        // Keys are package names of the build variants. get returns null for a package that is not
        // in the map.
        Map<String, Integer> appidmap = new HashMap<String, Integer>();
        appidmap.put("www.calimet.com.calimet", ObveRa_2.CALIMET);
        appidmap.put("www.doorway.com.smartdoor", ObveRa_2.SMARTDOOR);
        appidmap.put("www.doorway.com.jetway", ObveRa_2.JETWAY);
        appidmap.put("www.doorway.com.yinglong", ObveRa_2.YINGLONG);
        appidmap.put("www.doorway.com.omker", ObveRa_2.OMKER);
        appidmap.put("www.doorway.com.vsafe", ObveRa_2.VSAFE);
        appidmap.put("www.doorway.com.juguang", ObveRa_2.JUGUANG);
        appidmap.put("www.doorway.com.jinshang", ObveRa_2.JINSHANG);
        appidmap.put("www.doorway.com.fuchang", ObveRa_2.FUCHANG);
        appidmap.put("www.doorway.com.zhongtian", ObveRa_2.ZHONGTIAN);
        appidmap.put("www.doorway.com.aidoor", ObveRa_2.AIDOOR);

        // ObveRa_2.type is set before init(), and the branches below read it.
        ObveRa_2.type = appidmap.get(appid);
        ObveRa_2.init();

        // If the type matches no branch, no content view is set.
        if (ObveRa_2.type == ObveRa_2.YINGLONG) {
            setContentView(R.layout.activity_yinglong_load);
        } else if (ObveRa_2.type == ObveRa_2.OMKER) {
            setContentView(R.layout.activity_omker_load);
        } else if (ObveRa_2.type == ObveRa_2.SMARTDOOR) {
            setContentView(R.layout.activity_load);
        } else if (ObveRa_2.type == ObveRa_2.JETWAY) {
            setContentView(R.layout.activity_load_jetway);
        } else if (ObveRa_2.type == ObveRa_2.VSAFE) {
            setContentView(R.layout.activity_vsafe_load);
        } else if (ObveRa_2.type == ObveRa_2.JUGUANG) {
            setContentView(R.layout.activity_juguang_load);
        } else if (ObveRa_2.type == ObveRa_2.JINSHANG) {
            setContentView(R.layout.activity_jinshang_load);
        } else if (ObveRa_2.type == ObveRa_2.FUCHANG) {
            setContentView(R.layout.activity_fuchang_load);
        } else if (ObveRa_2.type == ObveRa_2.ZHONGTIAN) {
            setContentView(R.layout.zt_load);
        } else if (ObveRa_2.type == ObveRa_2.CALIMET) {
            setContentView(R.layout.calimet_load);
        } else if (ObveRa_2.type == ObveRa_2.AIDOOR) {
            setContentView(R.layout.aidoor_load);
        }

        // Only SMARTDOOR and OMKER change a background by locale, and the country code "CN" picks
        // the Chinese image. For OMKER, other countries keep the layout's own background.
        if( ObveRa_2.type == ObveRa_2.SMARTDOOR) {
            LinearLayout load = (LinearLayout) findViewById(R.id.load_logo);
            if (Load.this.getResources().getConfiguration().locale.getCountry().equals("CN")) {
                load.setBackgroundResource(R.drawable.smartdoor_ch);
            } else {
                load.setBackgroundResource(R.drawable.smartdoor_en);
            }
        }

        if( ObveRa_2.type == ObveRa_2.OMKER) {
            LinearLayout load = (LinearLayout) findViewById(R.id.load_back);
            if (Load.this.getResources().getConfiguration().locale.getCountry().equals("CN")) {
                load.setBackgroundResource(R.drawable.load_omker_cn);
            }
        }

		// Creates the SmartDoorBH folder tree on external storage and sets the static paths that
		// FilePathManager's getters depend on.
		FilePathManager.getInstance().initGlobalPath("SmartDoorBH");
        WifiMgr.disconnectAP(Load.this);

        int delayms = 3000;
        handler = new Handler();
        // The Handler is bound to the main thread, so run() executes there after 3000 ms, unless
        // the splash is destroyed first. finish() removes the splash screen, so Back from login
        // does not return to it.
        handler.postDelayed(new splashhandler(), delayms);
    }

    @Override
    protected void onDestroy() {
        // Removes the pending splashhandler, so a splash closed early, for example by Back, does
        // not start a login screen afterwards.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
    class splashhandler implements Runnable{
        public void run() {
            // A stored pattern is asked for, unless LockPatternLogin switched to the password
            // ("login_normal") or wiped the pattern ("login_no").
            SharedPreferences userinfo = getSharedPreferences("USERINFO", 0);
            // For example, a non-empty password with loginMode "" opens LockPatternLogin. The same
            // password with loginMode "login_normal" opens PasswdLogin, and so does an empty
            // password with any mode.
            String loginMode = userinfo.getString("loginMode", "");
            boolean pattern = !userinfo.getString("password", "").isEmpty()
                    && !loginMode.equals("login_normal") && !loginMode.equals("login_no");
            Intent intent = new Intent(Load.this, pattern ? LockPatternLogin.class : PasswdLogin.class);
            Load.this.startActivity(intent);
            Load.this.finish();
        }
    }
}
