/*
 * TextView carrying a public int index, readable directly or through getIdx and setIdx; it starts
 * at 0.
 */
package www.glinkwin.com.glink.Login;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class MyTextView extends TextView {
	public int idx;

	public MyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public int getIdx() {
		return idx;
	}

	public void setIdx(int index) {
		this.idx = index;
	}
}
