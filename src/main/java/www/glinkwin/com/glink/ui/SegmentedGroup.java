package www.glinkwin.com.glink.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

public class SegmentedGroup extends RadioGroup {
	public SegmentedGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void updateBackground() { }
}
