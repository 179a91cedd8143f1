/*
 * Draws a 3x3 dot grid and records a gesture. Every touch event adds, in order, each dot the
 * finger is within a radius of. On lift, the chosen indices joined as digits go to the listener.
 * Lines join the chosen dots, with a trailing line to the finger while drawing, drawn in red after
 * markError. The saved pattern sits in SharedPreferences, and verifyPassword never matches while
 * none is saved.
 */
package www.glinkwin.com.glink.Login;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 手势密码：3x3 的点阵。手指经过的点依次连成图案，抬起时把图案（点的序号 0-8 连成的字符串）交给
 * OnCompleteListener。保存的图案在 SharedPreferences "USERINFO" 的 "password" 里。
 */
public class LocusPassWordView extends View {
	public interface OnCompleteListener {
		void onComplete(String password);
	}

	private OnCompleteListener listener;
	private final List<Integer> selected = new ArrayList<Integer>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float moveX, moveY;
	private boolean drawing = false;
	private boolean error = false;

	public LocusPassWordView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// 第 i 个点的圆心与半径
	private float cx(int i) {
		// Dot i sits in column i%3 and row i/3, at odd sixths of the view. Dot 5 is at x = 5/6 and
		// y = 3/6 of the size.
		return getWidth() * (i % 3 * 2 + 1) / 6f;
	}

	private float cy(int i) {
		return getHeight() * (i / 3 * 2 + 1) / 6f;
	}

	private float radius() {
		// The radius is a tenth of the shorter side. On a 600x900 view the radius is 60, and
		// neighbouring centres are 200 apart horizontally, so dots never overlap.
		return Math.min(getWidth(), getHeight()) / 10f;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int color = error ? Color.RED : Color.rgb(0x2a, 0x5a, 0xaf);
		paint.setColor(color);
		paint.setStrokeWidth(radius() / 4);
		for (int i = 1; i < selected.size(); i++) {
			canvas.drawLine(cx(selected.get(i - 1)), cy(selected.get(i - 1)), cx(selected.get(i)), cy(selected.get(i)), paint);
		}
		if (drawing && !selected.isEmpty()) {
			int last = selected.get(selected.size() - 1);
			canvas.drawLine(cx(last), cy(last), moveX, moveY, paint);
		}
		for (int i = 0; i < 9; i++) {
			paint.setStyle(selected.contains(i) ? Paint.Style.FILL : Paint.Style.STROKE);
			paint.setColor(selected.contains(i) ? color : Color.GRAY);
			canvas.drawCircle(cx(i), cy(i), radius(), paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Each new touch starts a fresh pattern and also clears the red error mark.
			clearPassword();
			drawing = true;
		}
		moveX = event.getX();
		moveY = event.getY();
		for (int i = 0; i < 9; i++) {
			// The contains check adds each dot at most once, so a pattern has 1 to 9 distinct
			// digits.
			if (!selected.contains(i) && Math.hypot(moveX - cx(i), moveY - cy(i)) < radius()) {
				selected.add(i);
			}
		}
		if (event.getAction() == MotionEvent.ACTION_UP) {
			drawing = false;
			// A touch that crossed no dot reports nothing.
			if (!selected.isEmpty() && listener != null) {
				StringBuilder password = new StringBuilder();
				for (int i : selected) {
					password.append(i);
				}
				listener.onComplete(password.toString());
			}
		}
		invalidate();
		return true;
	}

	public void setOnCompleteListener(OnCompleteListener l) {
		listener = l;
	}

	/** 保存新的手势密码 */
	public void resetPassWord(String password) {
		getContext().getSharedPreferences("USERINFO", 0).edit().putString("password", password).commit();
	}

	/** 清除画出的图案 */
	public void clearPassword() {
		selected.clear();
		error = false;
		invalidate();
	}

	private String saved() {
		return getContext().getSharedPreferences("USERINFO", 0).getString("password", "");
	}

	public boolean isPasswordEmpty() {
		return saved().isEmpty();
	}

	public boolean verifyPassword(String password) {
		// An empty saved value means no pattern is set, so even an empty input never matches.
		return !saved().isEmpty() && saved().equals(password);
	}

	/** 把画出的图案标成错误（红色），下次按下时清除 */
	public void markError() {
		error = true;
		invalidate();
	}
}
