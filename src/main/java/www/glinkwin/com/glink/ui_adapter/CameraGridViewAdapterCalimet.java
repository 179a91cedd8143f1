package www.glinkwin.com.glink.ui_adapter;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;
import java.util.Map;

public class CameraGridViewAdapterCalimet extends BaseAdapter {
	public Handler handler;

	public CameraGridViewAdapterCalimet(Context context, List<Map<String, Object>> list) { }

	@Override
	public int getCount() { return 0; }

	@Override
	public Object getItem(int position) { return null; }

	@Override
	public long getItemId(int position) { return position; }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) { return convertView; }
}
