package www.glinkwin.com.glink.realvideo;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class MoveImageView extends ImageView {
	public MoveImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void MoveUp() { }
	public void MoveDown() { }
	public void MoveOpen() { }
	public void MoveClose() { }
	public void MoveStop() { }
}
