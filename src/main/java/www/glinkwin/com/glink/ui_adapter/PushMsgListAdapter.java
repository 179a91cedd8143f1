/*
 * Binds push-message rows, each a map of "date", "msgText", "read", "isdownload", "imageName" and
 * "videoName", into list items showing text with a timestamp, a cover image, a play icon and a
 * download progress bar. The adapter reads the caller's list directly, so the caller changes that
 * list and refreshes the view. Delete and play clicks are not handled here: they go back to the
 * caller's handler as Messages whose arg1 is the row position. Delete also marks the database
 * record for this cid as deleted before notifying.
 */
package www.glinkwin.com.glink.ui_adapter;

import android.content.Context;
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import www.doorway.com.omker.R;
import www.glinkwin.com.glink.Utils.BitmapUtils;
import www.glinkwin.com.glink.Utils.FileController;
import www.glinkwin.com.glink.database.DataBase;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ui.FilePathManager;
import www.glinkwin.com.glink.ui.PushMessageList;

public class PushMsgListAdapter extends BaseAdapter {
	private List<Map<String, Object>> mDatas;
	private LayoutInflater mInflater;
	private Context mContext;
	private Handler mHandler;
	private FileController fileController;
	private String cid;

	public PushMsgListAdapter(Context context,
			List<Map<String, Object>> datas, String strcid,Handler handler) {
		
		this.mDatas = datas;
		this.mContext = context;
		this.cid = strcid;
		mInflater = LayoutInflater.from(mContext);
		fileController= FileController.getInstance();
		mHandler = handler;
	}

	public int getCount() {
		
			return mDatas.size();

	}

	public Object getItem(int position) {
		return mDatas.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;

		if (convertView == null) {

			holder = new ViewHolder();

			convertView = mInflater.inflate(R.layout.pushmsg_listitem,
					parent, false);

			// Row height grows with screen width: for a 1080 px width, 1080*72/128 is 607 in
			// integer math, plus 60 gives 667 px.
			convertView.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.FILL_PARENT,
					fileController.ScreenWidth(mContext) * 72 / 128 + 60));

			holder.progressBar = (ProgressBar) convertView
					.findViewById(R.id.progressBar);
			holder.frame_face = (FrameLayout) convertView
					.findViewById(R.id.frame_face);
			holder.image_play = (ImageView) convertView
					.findViewById(R.id.image_play);
			holder.camera_msg = (TextView) convertView
					.findViewById(R.id.textViewMsgText);		
			
			convertView.setTag(holder);

			holder.progressBar.setMax(100);
		} else {

			holder = (ViewHolder) convertView.getTag();
		}
		// "date" holds seconds parsed as an int, so it must fit in an int; the 1000L factor widens
		// to long before multiplying, e.g. "100" becomes 100000 ms.
		long ctime= Integer.parseInt(mDatas.get(position)
				.get("date").toString()) * 1000L;
		SimpleDateFormat sDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		String  date = sDateFormat.format(ctime);
		holder.camera_msg.setText(mDatas.get(position)
				.get("msgText")
				.toString()+"  "+date);
		
		int isread= Integer.parseInt(mDatas.get(position)
				.get("read").toString());
		
		// A "read" value of 0 marks the message unread and shows it red; every other value shows
		// gray.
		if(isread ==0)
			holder.camera_msg.setTextColor(Color.RED);
		else
			holder.camera_msg.setTextColor(Color.GRAY);
		
		// A missing "isdownload" key counts as not downloading, which hides the progress bar
		// below.
		boolean isdown= false;
		
		if(mDatas.get(position)
				.get("isdownload") !=null)
		isdown=(Boolean) mDatas.get(position).get("isdownload");
		String imageName= mDatas.get(position)
				.get("imageName").toString();
		
		String videoName= mDatas.get(position)
				.get("videoName").toString();
		
		// INVISIBLE rather than GONE keeps the play icon's space, so rows with and without video
		// keep the same layout.
		if(videoName == null ||videoName.length()<1)
			{
			holder.image_play.setVisibility(View.INVISIBLE);
			}
		else
			holder.image_play.setVisibility(View.VISIBLE);
		
		
		  if (imageName != null && imageName.length() > 0) {

				// The cover is loaded from this cid's photo directory on every bind; clearing the
				// background when there is no image or no bitmap stops a recycled row from showing
				// an earlier message's cover.
				Bitmap bitmap = BitmapUtils
						.getDeviceCover(FilePathManager
								.getCamPhotoPath(cid) + "/" +imageName);
				
				 if (bitmap != null) {
		                	
		                	holder.frame_face.setBackgroundDrawable(new BitmapDrawable(
									bitmap));
		                	
		                } else
		                    	holder.frame_face
					.setBackgroundDrawable(null);
				
	        } else
	        	holder.frame_face.setBackgroundDrawable(null);

		// The delete view is looked up and its listener set again on each bind, so the captured
		// position always matches the row now shown.
		TextView camera_msg_del = (TextView) convertView
				.findViewById(R.id.textViewMsgTextDelete);
		camera_msg_del.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// The record is found by cid and its "date" string, and the third argument is the
				// update clause that sets isdel to 1.
				DataBase.getInstance().updatePushMsg(cid, mDatas.get(position)
						.get("date").toString(), "isdel=" + 1);
				
				if (mHandler != null) {

					Message message = Message.obtain();
					message.what = PushMessageList.MSG_DELETE;
					message.arg1 = position;
					mHandler.sendMessage(message);

				}

			}
		});
		
	
		
		if (isdown) {
			holder.progressBar.setVisibility(View.VISIBLE);
		} else
			holder.progressBar.setVisibility(View.INVISIBLE);
	

		// 视频按钮
		holder.image_play.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {			

				// The stored video name is only checked for null; the actual file path is rebuilt
				// from the video directory, the alarm string, "-", the formatted date and ".avi".
				String videoName= mDatas.get(position)
						.get("videoName").toString();

				long ctime= Integer.parseInt(mDatas.get(position)
						.get("date").toString()) * 1000L;
				SimpleDateFormat sDateFormat = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				String  date = sDateFormat.format(ctime);
				
				if (videoName != null) {
					videoName = FilePathManager.getCamVideoPath(cid)+ "/"
							  +mContext.getString(R.string.str_alarm)+"-"+date+".avi";

					File file =new File(videoName);
					    
					// An existing file asks the caller to play it; otherwise the caller is asked
					// to download it, both with the row position in arg1.
					if(file.exists())
					{				
						Message message = Message.obtain();
						message.what = PushMessageList.MSG_PLAYVIDEO;// 播放视频
						message.arg1 = position;
						mHandler.sendMessage(message);
						
					}else
					{
						
						Message message = Message.obtain();
						message.what = PushMessageList.MSG_DOWNLOAD;// 下载视频
						message.arg1 = position;
						mHandler.sendMessage(message);
					}

				}

			}
		});
	
		return convertView;
	} // get View

	/**
	 * Returns the connection flag of the client at the given index in SSUDPClientGroup.
	 */
	private boolean isConnect(int index) {

		return SSUDPClientGroup.objectOfIndex(index).isConnected;

	}

	/**
	 * Caches the row's views so findViewById runs only when a row is inflated; this adapter fills
	 * only camera_msg, frame_face, image_play and progressBar.
	 */
	class ViewHolder {
		TextView camera_name;

		TextView camera_sts;

		TextView camera_msg;
		
		FrameLayout frame_face;

		LinearLayout device_setting;

		LinearLayout monitor_info;

		LinearLayout voice_call;

		LinearLayout cloud_disk;

		ImageView image_play;

		ProgressBar progressBar;

	}
}
