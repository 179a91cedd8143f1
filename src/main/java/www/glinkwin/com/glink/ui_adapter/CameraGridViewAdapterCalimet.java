package www.glinkwin.com.glink.ui_adapter;

import android.content.Context;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;
import java.util.Map;

import www.doorway.com.omker.R;

/**
 * CALIMET's grid cells: those of CameraGridViewAdapter, whose play, cloud disk and settings
 * controls post 1111111, 3333333 and 4444444 with the position to the owner's handler. Only this
 * grid shows the cell's bar, with the two controls that it binds.
 */
public class CameraGridViewAdapterCalimet extends CameraGridViewAdapter {

	public CameraGridViewAdapterCalimet(Context context, List<Map<String, Object>> list) {
		super(context, list);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		view.findViewById(R.id.item_bar).setVisibility(View.VISIBLE);
		post(view.findViewById(R.id.image_play), 1111111, position);
		post(view.findViewById(R.id.cloud_disk), 3333333, position);
		post(view.findViewById(R.id.device_setting), 4444444, position);
		return view;
	}

	private void post(View control, final int what, final int position) {
		control.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (handler != null) {
					Message msg = Message.obtain();
					msg.what = what;
					msg.arg1 = position;
					handler.sendMessage(msg);
				}
			}
		});
	}
}
