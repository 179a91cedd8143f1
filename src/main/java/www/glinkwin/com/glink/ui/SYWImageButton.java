/*
 * Draws text over the button's image on each onDraw, centred both ways; each setter invalidates
 * the view so the new value shows on the next draw.
 */
package www.glinkwin.com.glink.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * 星期按钮：图片上居中写一段文字，文字颜色和大小（按钮高度的比例）由代码设置。
 */
public class SYWImageButton extends ImageButton {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float textSizePercent;
	private String text = "";

	public SYWImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setColor(int argb) {
		paint.setColor(argb);
		invalidate();
	}

	public void setTextSizePercent(float percent) {
		textSizePercent = percent;
		invalidate();
	}

	public void setText(String text) {
		this.text = text;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The size follows the current height on each draw: a height of 120 with 0.25 gives 30 px.
		// Until setTextSizePercent is called, the size is 0.
		paint.setTextSize(getHeight() * textSizePercent);
		// the baseline that centres the text's height on the button
		canvas.drawText(text, getWidth() / 2f, (getHeight() - paint.ascent() - paint.descent()) / 2f, paint);
	}
}
