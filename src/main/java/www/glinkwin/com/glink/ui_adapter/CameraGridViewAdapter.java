/*
 * Shows one grid tile per client in the shared SSUDPClientGroup. Each tile shows the device name
 * with any alarm title, a stored cover image or a default chosen by the device id prefix, a type
 * icon, the connection message, and a header colour based on connection state. Tapping the picture
 * clears a pending alarm when push is enabled. It then opens a live view, a door screen or a
 * Bluetooth screen, chosen from the build type in ObveRa_2, the two-character cid prefix and the
 * connection state. Tapping the name bar posts message 0x0001 with the position to the public
 * handler, which the owner assigns.
 */
package www.glinkwin.com.glink.ui_adapter;

import ObveRa.ObveRa_2;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import www.doorway.com.omker.R;
import www.glinkwin.com.glink.BleDoor.BleDoor;
import www.glinkwin.com.glink.Utils.BitmapUtils;
import www.glinkwin.com.glink.Utils.FileController;
import www.glinkwin.com.glink.realvideo.RealView;
import www.glinkwin.com.glink.realvideo.RealView3D;
import www.glinkwin.com.glink.realvideo.RealView3DJetway;
import www.glinkwin.com.glink.realvideo.RealViewFuChangTX433;
import www.glinkwin.com.glink.realvideo.RealViewJinShangTX433;
import www.glinkwin.com.glink.realvideo.RealViewJuGuangTX433;
import www.glinkwin.com.glink.realvideo.RealViewOmkerTX433;
import www.glinkwin.com.glink.realvideo.RealViewSmartDoor;
import www.glinkwin.com.glink.realvideo.RealViewSmartDoorTX433;
import www.glinkwin.com.glink.realvideo.RealViewVsafeTX433;
import www.glinkwin.com.glink.realvideo.RealViewYingLongTX433;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ssudp.SSUDPPushMessage;
import www.glinkwin.com.glink.ui.FilePathManager;

public class CameraGridViewAdapter extends BaseAdapter {
	private Context mContext;  
    private LayoutInflater mInflater;  
    private FileController fileController;
    /**
     * Tiles are drawn from the static SSUDPClientGroup rather than from an adapter-owned list. So
     * the owner must call notifyDataSetChanged whenever that group changes.
     */
    public CameraGridViewAdapter(Context acontext, List<Map<String, Object>> datas) {
    	mContext = acontext;
    	mInflater = LayoutInflater.from(mContext);
    	fileController=FileController.getInstance();
	}  
   
    @Override  
    public int getCount() {  
        // The count follows the live size of the shared client group, so it must match the group
        // at the moment the grid lays out.
        return SSUDPClientGroup.size();  
    }  
  
    @Override  
    public Object getItem(int position) { 
    	return SSUDPClientGroup.objectOfIndex(position);  
    }  
  
    @Override  
    public long getItemId(int position) {  
        return position;  
    }  
    @Override  
    public View getView(final int position, View convertView, ViewGroup parent) {  
    	SSUDPClient ssudpClient=null;
    	// The lookup is guarded so that a position past the end of the group leaves ssudpClient
    	// null instead of calling objectOfIndex.
    	if(position<SSUDPClientGroup.size()){
    		ssudpClient=SSUDPClientGroup.objectOfIndex(position);
    	}
        ViewHolder holder=null; 
        if (convertView == null) {  
        	holder=new ViewHolder();  
            convertView = mInflater.inflate(R.layout.camera_gridviewitem, parent, false);  
            // Sets each tile's height to one third of the screen height. This is done only when a
            // view is first inflated, and recycled views keep that height.
            convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,fileController.ScreenHeight(mContext)/3));  
            holder.camera_type = (ImageView) convertView.findViewById(R.id.imageViewDeviceType);
            holder.layout_device_name = (LinearLayout) convertView.findViewById(R.id.layout_device_name);
            holder.frame_face = (ImageView) convertView.findViewById(R.id.image_backgroud);
            holder.camera_name = (TextView) convertView.findViewById(R.id.device_name);  
            holder.camera_sts = (TextView) convertView.findViewById(R.id.camera_sts);  
            holder.image_play = (ImageView) convertView.findViewById(R.id.image_play);  
            holder.voice_call = (LinearLayout) convertView.findViewById(R.id.voice_call);  
            holder.cloud_disk = (LinearLayout) convertView.findViewById(R.id.cloud_disk);  
            holder.device_setting = (LinearLayout) convertView.findViewById(R.id.device_setting);  
            convertView.setTag(holder);  
        } else {    
            holder=(ViewHolder) convertView.getTag();  
        }  
        // The unread count is clamped at zero. With remoteMsgid 7 and localMsgid 10, remoteMsgid
        // is raised to 10 and the count is 0. With 12 and 10, the count is 2.
        int remoteMsgid = ssudpClient.device.remoteMsgid;
        int localMsgid = ssudpClient.device.localMsgid;
        if (remoteMsgid < localMsgid)
            remoteMsgid = localMsgid;
        int unreadedCount = remoteMsgid - localMsgid;
        String device_name = ssudpClient.device.name;
        if(ssudpClient != null){
            holder.camera_name.setText(ssudpClient.device.name);
        }
        // An alarm title longer than three characters turns the name red and appends the title to
        // it. Otherwise the name is white and shows only the device name set just above.
        if(ssudpClient.device.strAlarmTitle.length()>3){
        	holder .camera_name.setTextColor(0xFFFF0000);
            holder.camera_name.setText(ssudpClient.device.name+ssudpClient.device.strAlarmTitle);
        }else{
            holder.camera_name.setTextColor(0xFFFFFFFF);
        }
        BitmapDrawable bd =null;  
        BitmapDrawable tpbd =null;
        //根据cid前缀选择默认背景和类型图标
        String filename = ssudpClient.device.strcid;
        // The cid needs at least two characters for substring(0,2). D1 and BH get the door
        // background, with the camera-door icon for D1 and the Bluetooth-door icon for BH. Any
        // other prefix gets the video background and camera icon.
        if(filename.substring(0,2).equals("D1") || filename.substring(0,2).equals("BH")){
			bd = (BitmapDrawable) mContext.getResources().getDrawable(R.drawable.door_default);
			if(filename.substring(0,2).equals("D1"))
				tpbd = (BitmapDrawable) mContext.getResources().getDrawable(R.drawable.camera_door_icon);
			else
				tpbd = (BitmapDrawable) mContext.getResources().getDrawable(R.drawable.ble_door_icon);
		}else{
			bd = (BitmapDrawable) mContext.getResources().getDrawable(R.drawable.default_videobk);
			tpbd = (BitmapDrawable) mContext.getResources().getDrawable(R.drawable.camera_icon);
		}
        Bitmap typebitmap = tpbd.getBitmap();
        //没有封面时显示默认背景
        String cameraName = ssudpClient.device.name;
        // The cover path is built from clientCfg.strcid, while the default chooser above reads
        // device.strcid. When BitmapUtils returns a stored cover, it replaces the default
        // background.
        String cachePath = FilePathManager.getInstance().getFacePhotoName(ssudpClient.clientCfg.strcid);
		Bitmap bmp = BitmapUtils.getDeviceCover(cachePath);
		if (bmp == null) {
			bmp = bd.getBitmap();
		}
		holder.frame_face.setImageBitmap(bmp);
		holder.camera_type.setImageBitmap(typebitmap);
        // The listener is rebound on every getView, so a recycled tile always acts on the position
        // it currently shows.
        holder.frame_face.setOnClickListener(new View.OnClickListener() {  
            @Override  
            public void onClick(View v) {  
                // The client is looked up again by position at click time, so the tap acts on the
                // group as it is when tapped.
                final SSUDPClient client = SSUDPClientGroup.objectOfIndex(position);
                String cid = client.clientCfg.strcid;
                String TypeCid = cid.substring(0,2);
                // When push is enabled, tapping any tile clears that device's alarm title and
                // stops the alarm, before any connection check.
                if(ObveRa_2.PUSH_ENABLE == 1){
					client.device.strAlarmTitle="";
					SSUDPPushMessage.stopAlarm();
                }
                // In JUGUANG builds, nothing opens unless the client is connected. D3 and D2 open
                // the JuGuang 433 view, BH opens the Bluetooth door screen, and any other prefix
                // opens the plain live view.
                if(ObveRa_2.type == ObveRa_2.JUGUANG) {
                	if(!client.isConnected)
                		return;
                	if(TypeCid.equals("D3") || TypeCid.equals("D2")){
                		Intent intent = new Intent(mContext,RealViewJuGuangTX433.class);
                		intent.putExtra("device_position", position);
                		mContext.startActivity(intent);
                	} else if(TypeCid.equals("BH")){
                		Intent intent = new Intent(mContext,BleDoor.class);
                		intent.putExtra("device_position", position);
                		mContext.startActivity(intent);
                	}
                	else {
                		Intent intent = new Intent(mContext,RealView.class);
                		intent.putExtra("device_position", position);
                		mContext.startActivity(intent);
                	}
                } else if(ObveRa_2.type == ObveRa_2.JETWAY) {
                	Intent intent = new Intent(mContext,RealView3DJetway.class);
                	intent.putExtra("device_position", position);
                	mContext.startActivity(intent);
                }
                else if(TypeCid.equals("BH")){
					Intent intent = new Intent(mContext,BleDoor.class);
					intent.putExtra("device_position", position);
					mContext.startActivity(intent);
                }
                else if(TypeCid.equals("D2")){
                	// A D2 tile opens only when connected. It goes to the 433 view that matches
                	// the build type, and falls back to the smart-door 433 view for any unlisted
                	// build.
                	if(isConnect(position)){
                		Intent intent = null;
                		if(ObveRa_2.type == ObveRa_2.YINGLONG) {
                			intent = new Intent(mContext, RealViewYingLongTX433.class);
                		} else if(ObveRa_2.type == ObveRa_2.OMKER) {
                			intent = new Intent(mContext, RealViewOmkerTX433.class);
                		} else if(ObveRa_2.type == ObveRa_2.VSAFE) {
                			intent = new Intent(mContext, RealViewVsafeTX433.class);
                		} else if(ObveRa_2.type == ObveRa_2.JUGUANG) {
							intent = new Intent(mContext, RealViewJuGuangTX433.class);
						} else if(ObveRa_2.type == ObveRa_2.JINSHANG) {
							intent = new Intent(mContext, RealViewJinShangTX433.class);
						}else if(ObveRa_2.type == ObveRa_2.FUCHANG) {
							intent = new Intent(mContext, RealViewFuChangTX433.class);
						} else {
                			intent = new Intent(mContext, RealViewSmartDoorTX433.class);
                		}
                		intent.putExtra("device_position", position);
                		mContext.startActivity(intent);
                	}
                }
                else if(TypeCid.equals("D1")){
                	//已连接则进入可视门铃，否则进入蓝牙门锁
                	if(isConnect(position)){
                		Intent intent = new Intent(mContext,RealViewSmartDoor.class);
                		intent.putExtra("device_position", position);
                		mContext.startActivity(intent);
                	}else{
                		Intent intent = new Intent(mContext,BleDoor.class);
                		intent.putExtra("device_position", position);
                		mContext.startActivity(intent);
                	}
                }
                else{
	                // Any other prefix opens only when connected. A lensAngle of 180 or more picks
	                // the 3D view: for example, 180 opens RealView3D and 120 opens RealView.
	                if(isConnect(position)){  
						if(client.device.lensAngle >= 180)
						{
							Intent intent = new Intent(mContext,RealView3D.class);
							intent.putExtra("device_position", position);
							mContext.startActivity(intent);
						}else
						{
							Intent intent = new Intent(mContext,RealView.class);
							intent.putExtra("device_position", position);
							mContext.startActivity(intent);
						}
	                }  
                }
            }  
        }); 
        holder.layout_device_name.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The name bar only forwards message 0x0001 with the tile position in arg1. With
				// no handler set, the tap is dropped.
				if(handler != null){

					Message msg = Message.obtain();
					msg.what = 0x0001;
					msg.arg1 = position;
					handler.sendMessage(msg);
				}
			}
		});
        if(ssudpClient != null){
        	if(ssudpClient.bleDevice.isBle){
        		
        	}
			// The status line shows whatever text the client's getShowMsg builds for this context.
			String connectMsg = ssudpClient.getShowMsg(mContext);
	
			holder.camera_sts.setText(connectMsg);
        }
        // A Bluetooth or network connection gives the header the build's listTitleColor. With
        // neither connection, it is grey 102,102,102.
        if(ssudpClient != null){
	        if(ssudpClient.bleDevice.bleConnected){
	        	holder.layout_device_name.setBackgroundColor(Color.parseColor(ObveRa_2.listTitleColor));
	        }else if(ssudpClient.isConnected){
	        	holder.layout_device_name.setBackgroundColor(Color.parseColor(ObveRa_2.listTitleColor));
	        }
	        else {
	        	holder.layout_device_name.setBackgroundColor(Color.rgb(102, 102, 102));
	        }
        }else if(ssudpClient == null || (!ssudpClient.isConnected && !ssudpClient.bleDevice.bleConnected)){
        	holder.layout_device_name.setBackgroundColor(Color.rgb(102, 102, 102));
        }
        else{
        	holder.layout_device_name.setBackgroundColor(Color.parseColor(ObveRa_2.titleColor));
        }
        
        return convertView;  
    }  
    
    
    /**
     * Holds the views found once at inflation. It is stored in the view's tag so recycled tiles
     * skip the findViewById lookups.
     */
    class ViewHolder { 
    	ImageView camera_type;
        LinearLayout layout_device_name;
        ImageView frame_face;  
        ImageView image_play;  
        ImageView monitor_info;  
        TextView camera_name;
        TextView camera_sts;
        LinearLayout voice_call;  
        LinearLayout cloud_disk;  
        LinearLayout device_setting;
       
    } 
    /**
     * Looks up the client by position when called and reports only its network isConnected flag,
     * not the Bluetooth one.
     */
    private boolean isConnect(int position) {
        SSUDPClient client = SSUDPClientGroup.objectOfIndex(position);
       return client.isConnected;
		
	}
    /**
     * Assigned by the owner to receive name-bar taps, delivered with what = 0x0001 and arg1 = tile
     * position.
     */
    public Handler handler;

}
