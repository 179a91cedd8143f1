package www.glinkwin.com.glink.realvideo;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The garage door picture of IOTZTTX433: the door rolls up out of the view as it opens. MoveUp and
 * MoveDown, which the screen repeats every 100 ms while the door moves, roll it a tenth of its
 * height; MoveOpen and MoveClose put it fully up or down; MoveStop leaves it where it is.
 */
public class MoveImageView extends ImageView {
	private int open = 0; // 0 closed .. 100 open

	public MoveImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void MoveUp() {
		moveTo(open + 10);
	}

	public void MoveDown() {
		moveTo(open - 10);
	}

	public void MoveOpen() {
		moveTo(100);
	}

	public void MoveClose() {
		moveTo(0);
	}

	public void MoveStop() {
		moveTo(open);
	}

	private void moveTo(int percent) {
		open = Math.max(0, Math.min(100, percent));
		scrollTo(0, getHeight() * open / 100);
	}
}
