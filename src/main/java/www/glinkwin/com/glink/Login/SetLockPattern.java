/*
 * Records a new unlock pattern in two passes. The first completed drawing is kept in password, and
 * the title asks for it again. The second drawing is compared with the first; on a match
 * LocusPassWordView.resetPassWord stores it and loginMode becomes "login_pattern". On a mismatch a
 * toast shows and the drawing clears, while the screen stays in the confirm pass.
 */
package www.glinkwin.com.glink.Login;

import ObveRa.ObveRa_2;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import www.doorway.com.omker.R;

public class SetLockPattern extends Activity {

    private LocusPassWordView lpwv;
    private TextView tvtitle;
    private String password;
    /**
     * False for the first drawing and true once one is captured. Nothing sets it back, so every
     * retry after a mismatch is compared with the first pattern.
     */
    private boolean needverify = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(ObveRa_2.type == ObveRa_2.YINGLONG) {
            setContentView(R.layout.setlockpattern_yinglong);
        }
        else if(ObveRa_2.type == ObveRa_2.OMKER){
            setContentView(R.layout.setlockpattern_omker);
        }
        else if(ObveRa_2.type == ObveRa_2.VSAFE){
            setContentView(R.layout.setlockpattern_vsafe);
        }
        else if(ObveRa_2.type == ObveRa_2.JUGUANG){
            setContentView(R.layout.setlockpattern_juguang);
        }
        else if(ObveRa_2.type == ObveRa_2.JINSHANG){
            setContentView(R.layout.setlockpattern_jinshang);
        }
        else if(ObveRa_2.type == ObveRa_2.FUCHANG){
            setContentView(R.layout.setlockpattern_fuchang);
        }
        else if(ObveRa_2.type == ObveRa_2.ZHONGTIAN){
            // ZHONGTIAN shares the jinshang layout.
            setContentView(R.layout.setlockpattern_jinshang);
        }
        else {
            setContentView(R.layout.setlockpattern);
        }
        lpwv = (LocusPassWordView) findViewById(R.id.mLocusPassWordView);
        tvtitle = (TextView) findViewById(R.id.tv_locktitle);
        tvtitle.setText(R.string.str_lockpatterntitle);

        lpwv.setOnCompleteListener(new LocusPassWordView.OnCompleteListener() {
            @Override
            public void onComplete(String mPassword) {

                if (needverify) {
                    // password is set before needverify becomes true, so it is non-null here.
                    if (password.equals(mPassword)) {
                        lpwv.resetPassWord(password);
                        // The pattern is the start's login again (Load reads loginMode).
                        getSharedPreferences("USERINFO", 0).edit().putString("loginMode", "login_pattern").commit();
                        finish();
                    } else {
                        Toast.makeText(SetLockPattern.this, getString(R.string.str_input_two_not_same),
                                Toast.LENGTH_LONG).show();
                        lpwv.clearPassword();
                    }
                } else {
                    // The title switches to the repeat prompt and the view clears so the pattern
                    // can be drawn again.
                    tvtitle.setText(R.string.str_lockpatternagain);
                    password = mPassword;
                    needverify = true;
                    lpwv.clearPassword();
                }
            }
        });
        // When no pattern is stored yet, a hint toast is shown as setup begins.
        if(lpwv.isPasswordEmpty()) {
            needverify = false;
            Toast.makeText(this, getString(R.string.device_pwd_hint),
                    Toast.LENGTH_LONG).show();
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
