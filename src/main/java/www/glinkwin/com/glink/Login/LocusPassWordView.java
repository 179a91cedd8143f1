package www.glinkwin.com.glink.Login;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class LocusPassWordView extends View {
	public interface OnCompleteListener {
		void onComplete(String password);
	}

	public LocusPassWordView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnCompleteListener(OnCompleteListener l) { }
	public void resetPassWord(String password) { }
	public void clearPassword() { }
	public boolean isPasswordEmpty() { return true; }
	public boolean verifyPassword(String password) { return false; }
	public void markError() { }
}
