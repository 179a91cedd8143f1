/*
 * Shows one grid cell for each client in the shared SSUDPClientGroup list; the count, items and
 * cell data all come from that group. Each cell shows the device name on a button, a status line
 * from the client and an image picked from the cid's first character. Tapping the image may clear
 * an active alarm, then opens the BleDoor screen for "BH" cids or, for the ZHONGTIAN type with a
 * network connection, a live view screen, passing the position as "device_position". Tapping the
 * button sends what=1 with the position to the public handler field, which the caller sets after
 * construction.
 */
package www.glinkwin.com.glink.ui_adapter;

import ObveRa.ObveRa_2;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import www.doorway.com.omker.R;
import www.glinkwin.com.glink.BleDoor.BleDoor;
import www.glinkwin.com.glink.Utils.FileController;
import www.glinkwin.com.glink.realvideo.IOTZTTX433;
import www.glinkwin.com.glink.realvideo.RealViewZTTX433;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ssudp.SSUDPPushMessage;

public class ZTCameraGridViewAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	public Handler handler;
	private FileController fileController;
	private Context mContext;

	public ZTCameraGridViewAdapter(Context context, List<Map<String, Object>> datas) {
		
		this.mContext = context;

		mInflater = LayoutInflater.from(mContext);
		fileController= FileController.getInstance();
		
	}

	@Override
	public int getCount() {
		
			return SSUDPClientGroup.getInstance().clientCounts();
	}

	@Override
	public Object getItem(int position) {

		return SSUDPClientGroup.clientArrayList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		SSUDPClient sUdpClient=SSUDPClientGroup.clientArrayList.get(position);
		ViewHolder holder = null;

		if (convertView == null) {

			holder = new ViewHolder();

			convertView = mInflater.inflate(R.layout.zt_camera_gridviewitem, parent, false);
			
			// Each cell is one third of the screen height, e.g. 640 px on a 1920 px screen.
			convertView.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.FILL_PARENT,
					fileController.ScreenHeight(mContext)/3));

			holder.frame_face = (ImageView) convertView
					.findViewById(R.id.image_backgroud);

			holder.camera_name = (TextView) convertView
					.findViewById(R.id.device_name);
			holder.camera_btn=(Button)convertView
					.findViewById(R.id.carDoorButton);
			holder.camera_sts = (TextView) convertView
					.findViewById(R.id.camera_sts);
			holder.image_play = (ImageView) convertView.findViewById(R.id.image_play);
			holder.voice_call = (LinearLayout) convertView
					.findViewById(R.id.voice_call);
			holder.cloud_disk = (LinearLayout) convertView
					.findViewById(R.id.cloud_disk);
			holder.device_setting = (LinearLayout) convertView.findViewById(R.id.device_setting);
			convertView.setTag(holder);
		
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		
		
		// Raising remoteMsgid to at least localMsgid keeps the difference from going negative:
		// remote 5 and local 8 give 0, remote 12 and local 8 give 4.
		int remoteMsgid=sUdpClient.device.remoteMsgid;
		int msgid=sUdpClient.device.localMsgid;		
		if(remoteMsgid<msgid)
			remoteMsgid=msgid;		
		int i=remoteMsgid-msgid;		
		
		String name = sUdpClient.device.name;
		if(sUdpClient!=null)
			holder.camera_btn.setText(sUdpClient.device.name);
		
		if(sUdpClient.device.strAlarmTitle.length()>3)
		{
		}

		String strcid = sUdpClient.device.strcid;
		
		
        // strcid must be non-empty for substring; a leading "I" shows the car image, anything else
        // shows the camera image.
        if(sUdpClient.clientCfg.strcid.substring(0, 1).equals("I"))
        {
        	holder.frame_face.setImageResource(R.drawable.zt_car);
        	
        }
		else
		{
			holder.frame_face.setImageResource(R.drawable.zt_camera);
		}
        
		
        holder.frame_face.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// The client is read again at click time by position, so changes to the list since
				// the bind are seen.
				SSUDPClient sUdpClient=SSUDPClientGroup.clientArrayList.get(position);
				String cid= sUdpClient.clientCfg.strcid.substring(0, 2);
				// When push is enabled, clearing the alarm title and stopping the alarm runs
				// before any screen opens.
				if (ObveRa_2.PUSH_ENABLE == 1) {
					
					sUdpClient.device.strAlarmTitle="";			
					SSUDPPushMessage.stopAlarm();
				}
				
				// The "BH" branch opens BleDoor without checking either connection.
				if(cid.equals("BH"))
				{
				Intent ezijiaIntent = new Intent(mContext,
							BleDoor.class);
					
					
					ezijiaIntent.putExtra("device_position", position);
					mContext.startActivity(ezijiaIntent);
				}else if( sUdpClient.isConnected|| sUdpClient.bleDevice.bleConnected)				
				{
				cid= sUdpClient.clientCfg.strcid.substring(0, 1);
				// Only a network connection opens a live view; a client connected only over BLE
				// passes the outer check but starts nothing here.
				if(ObveRa_2.type == ObveRa_2.ZHONGTIAN) 
				{
					if(sUdpClient.isConnected)						
						{
						if(cid.equals("I"))
							{
							Intent realvideo = new Intent(mContext,
									IOTZTTX433.class);
							realvideo.putExtra("device_position", position);
							mContext.startActivity(realvideo);
						}else
						{
						Intent realvideo = new Intent(mContext,
								RealViewZTTX433.class);
						realvideo.putExtra("device_position", position);				
						mContext.startActivity(realvideo);					
						}		
						}
				}
			}
			}
		});  

		holder.camera_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				// With no handler set, button taps do nothing.
				if (handler != null) {
				
					android.os.Message msg = android.os.Message.obtain();
					msg.what = 1;
					msg.arg1 = position;
					handler.sendMessage(msg);

					}
			}
		});
		

		if(sUdpClient!=null)
		{
			if(sUdpClient.bleDevice.isBle)
			{
			}
		
			// Status text comes from the client itself, using the context for its strings.
			holder.camera_sts.setText(sUdpClient.getShowMsg(mContext));
		}

		if (sUdpClient != null) {
			if (sUdpClient.bleDevice.bleConnected
					|| !sUdpClient.isConnected) {
			}
		} else if (!sUdpClient.isConnected && sUdpClient.bleDevice.bleConnected) {
		}
		
		return convertView;
	} // get View

	/**
	 * Reads the network connection flag straight from the shared client list by index.
	 */
	private boolean isConnect(int index) {

		return SSUDPClientGroup.clientArrayList.get(index).isConnected;

	}
	/**
	 * Holds the views found when a cell is inflated; getView fills frame_face, camera_name,
	 * camera_btn, camera_sts, image_play, voice_call, cloud_disk and device_setting.
	 */
	class ViewHolder {
		TextView camera_name;
		Button camera_btn;
		ImageView camera_type;

		ImageView frame_face;
		
		TextView camera_sts;
		
		
		LinearLayout layout_device_name;
		
		LinearLayout device_setting;

		LinearLayout monitor_info;

		LinearLayout voice_call;

		LinearLayout cloud_disk;

		ImageView image_play;
		
	} 
	
}
