/*
 * Switches on the 3D view by overriding is3D and adds a mode button that steps the renderer's draw
 * mode through 0, 1 and 2 and back again. Every other button goes to RealView.
 */
package www.glinkwin.com.glink.realvideo;

import android.os.Bundle;
import android.view.View;

import www.doorway.com.omker.R;

/**
 * 广角（180 度及以上）摄像机的实时视频：3D 画面，手指拖动转动画面，模式键切换画法。
 */
public class RealView3D extends RealView {
	/** The 3D renderer's draw modes, switched in turn. */
	final static int DRAW_MODES = 3;
	private int drawMode = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 2D 画面的布局没有模式键（RealView3DJetway）
		View mode = findViewById(R.id.imageButtonMode);
		if (mode != null) {
			mode.setOnClickListener(this);
		}
	}

	@Override
	boolean is3D() {
		return true;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.imageButtonMode) {
			// From 2, (2 + 1) % 3 wraps back to 0.
			drawMode = (drawMode + 1) % DRAW_MODES;
			mView.setDrawMode(drawMode);
		} else {
			super.onClick(v);
		}
	}
}
