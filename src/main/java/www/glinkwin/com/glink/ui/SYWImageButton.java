package www.glinkwin.com.glink.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class SYWImageButton extends ImageButton {
	public SYWImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setColor(int argb) { }
	public void setTextSizePercent(float percent) { }
	public void setText(String text) { }
}
