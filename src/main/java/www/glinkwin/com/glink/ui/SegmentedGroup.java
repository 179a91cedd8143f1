package www.glinkwin.com.glink.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.RadioGroup;

import ObveRa.ObveRa_2;

/**
 * A row of RadioButtons drawn as one segmented control. updateBackground, called after a button
 * is added or removed, rounds the outer ends of the first and last button and gives the checked
 * one the brand's title colour.
 */
public class SegmentedGroup extends RadioGroup {
	public SegmentedGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void updateBackground() {
		float r = 8 * getResources().getDisplayMetrics().density;
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			float left = i == 0 ? r : 0;
			float right = i == count - 1 ? r : 0;
			float[] radii = {left, left, right, right, right, right, left, left};
			StateListDrawable bg = new StateListDrawable();
			bg.addState(new int[] {android.R.attr.state_checked}, segment(radii, 0xff000000 | ObveRa_2.nTitleColor));
			bg.addState(new int[0], segment(radii, Color.WHITE));
			getChildAt(i).setBackground(bg);
		}
	}

	private GradientDrawable segment(float[] radii, int color) {
		GradientDrawable d = new GradientDrawable();
		d.setCornerRadii(radii);
		d.setColor(color);
		d.setStroke(1, 0xff000000 | ObveRa_2.nTitleColor);
		return d;
	}
}
