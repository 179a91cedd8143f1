/*
 * Button with a public int index and a boxed Boolean checked flag, which stays null until a caller
 * sets it.
 */
package www.glinkwin.com.glink.Login;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class MyButton extends Button {
	public int index;
	public Boolean checked;

	public MyButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
