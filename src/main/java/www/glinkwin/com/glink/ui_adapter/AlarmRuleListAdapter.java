/*
 * Binds each alarm rule to one list row. Each rule is a map of fields keyed by name, and the row
 * shows seven weekday buttons lit from the bits of the rule's week mask, the start and end times,
 * the detection mode, and the sound and push settings. The owner passes in the list of maps at
 * construction. It gets clicks back through an optional OnEditButtonClickListener, which receives
 * 0 for edit or 1 for delete plus the row position. Rows are reused through the convertView tag,
 * but each getView call looks up every view again and rewrites every field.
 */
package www.glinkwin.com.glink.ui_adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import www.doorway.com.omker.R;
import www.glinkwin.com.glink.AlarmConfig.AlarmRule;
import www.glinkwin.com.glink.Utils.FileController;
import www.glinkwin.com.glink.ui.SYWImageButton;

/**
 * alarmruler的listview使用的adapter
 */
public class AlarmRuleListAdapter extends BaseAdapter {
	private Context mContext;
	private List<Map<String, Object>> mDatas;
	private LayoutInflater mInflater;
	/**
	 * Callback for a row's edit and delete labels. ctrl is 0 for edit and 1 for delete, and
	 * position is the row index into the data list.
	 */
	public interface OnEditButtonClickListener{

		void OnEditButtonClick(int ctrl,int position);
	}
	private FileController fileController;
	private OnEditButtonClickListener mOnEditButtonClickListener;
	public void setEditButtonClickListener(OnEditButtonClickListener l)
	{
		// The listener can be set or replaced at any time, because the click handlers read this
		// field only when a click happens. While it is null, both labels do nothing.
		mOnEditButtonClickListener=l;
	}
	/**
	 * Keeps a reference to the caller's list, so later changes show after notifyDataSetChanged.
	 * Each map must hold Integer values for week, starttime, endtime, ivstype, ruleenable,
	 * soundenable, msgpush and soundrep, plus a soundname entry.
	 */
	public AlarmRuleListAdapter(Context acontext, List<Map<String, Object>> datas) {
		mDatas = datas;
		mContext = acontext;
		mInflater = LayoutInflater.from(mContext);
		fileController=FileController.getInstance();
	}

	@Override
	public int getCount() {
		return mDatas.size();
	}

	@Override
	public Object getItem(int position) {
		return mDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row index doubles as the id, so an id moves with its row when rules are inserted or
		// removed.
		return position;
	}

	/**
	 * Refilled with the current row's seven buttons on every getView call, so it only ever holds
	 * the most recently bound row.
	 */
	ArrayList<SYWImageButton> btnWeekArray;
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.alarmrule_listitem, parent, false);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
        // Buttons are added in Week1 to Week7 order so that list index i matches bit i of the week
        // mask and entry i of AlarmRule.getWeekLst.
        btnWeekArray = new ArrayList<SYWImageButton>(); 
        btnWeekArray.add((SYWImageButton) convertView.findViewById(R.id.imageButtonWeek1));
        btnWeekArray.add((SYWImageButton) convertView.findViewById(R.id.imageButtonWeek2)) ;
        btnWeekArray.add((SYWImageButton) convertView.findViewById(R.id.imageButtonWeek3)) ;
        btnWeekArray.add((SYWImageButton) convertView.findViewById(R.id.imageButtonWeek4)) ;
        btnWeekArray.add((SYWImageButton) convertView.findViewById(R.id.imageButtonWeek5)) ;
        btnWeekArray.add((SYWImageButton) convertView.findViewById(R.id.imageButtonWeek6)) ;
        btnWeekArray.add((SYWImageButton) convertView.findViewById(R.id.imageButtonWeek7)) ;
        for(int i=0;i<btnWeekArray.size();i++){
        	// For example, week = 5 (binary 101) lights buttons 0 and 2 with week_on in blue and
        	// leaves the other five on week_off in grey. Bits above bit 6 are never tested.
        	int week=(int)mDatas.get(position).get("week");
        	//week的第i位表示第i天是否有效
        	if((week&(1<<i))==0){
        		btnWeekArray.get(i).setImageResource(R.drawable.week_off);
        		btnWeekArray.get(i).setColor(0xFF888888);
        		btnWeekArray.get(i).setTextSizePercent(0.35f);
        	}else{
        		btnWeekArray.get(i).setImageResource(R.drawable.week_on);
        		btnWeekArray.get(i).setColor(0xFF0000FF);
        		btnWeekArray.get(i).setTextSizePercent(0.35f);
        	}
            // The label is taken from AlarmRule.getWeekLst at the same index, so that list must
            // hold at least seven entries.
            btnWeekArray.get(i).setText(AlarmRule.getWeekLst(mContext).get(i).toString());
        }
		// starttime and endtime are seconds from midnight. For example, 30600 formats as 08:30,
		// since 30600/3600 = 8 and 30600%3600/60 = 30. Leftover seconds are dropped.
		int min=(int)mDatas.get(position).get("starttime");
		int max=(int)mDatas.get(position).get("endtime");
		// ivstype is used as an index into AlarmRule.getAlarmType2String, so it must be a valid
		// position in that list.
		int ivs=(int)mDatas.get(position).get("ivstype");
		int itemenable=(int)mDatas.get(position).get("ruleenable");
		int ruleenablecolor;
		// Any nonzero ruleenable counts as enabled and colours the row strip blue. Zero makes it
		// grey.
		if(itemenable!=0){
			ruleenablecolor=0xFF399DFA;
		}else{
			ruleenablecolor=0xFF777777;
		}
		LinearLayout ruleItemEnable=(LinearLayout)convertView.findViewById(R.id.ruleItemEnable);
		ruleItemEnable.setBackgroundColor(ruleenablecolor);
		((TextView) convertView.findViewById(R.id.textViewTimeStart)).setText(String.format(mContext.getString(R.string.str_starttime)+":%02d:%02d",(min/3600),(min%3600/60)));
		((TextView) convertView.findViewById(R.id.textViewTimeEnd)).setText(String.format(mContext.getString(R.string.str_endtime)+":%02d:%02d",(max/3600),(max%3600/60)));
		((TextView) convertView.findViewById(R.id.textViewIVSMode)).setText(mContext.getString(R.string.str_ivsmode)
				+":"+AlarmRule.getAlarmType2String(mContext).get(ivs).toString());
		((TextView) convertView.findViewById(R.id.textViewSoundName)).setText(mContext.getString(R.string.str_soundenable)
				+":"+mDatas.get(position).get("soundname").toString());
		String strEnable;
		// soundenable and msgpush reuse strEnable. Each one is read and turned into the enabled or
		// disabled string just before its own label is set.
		int enable=(int)mDatas.get(position).get("soundenable");
		if(enable!=0){
			strEnable=mContext.getString(R.string.str_open_enable);
		}else{
			strEnable=mContext.getString(R.string.str_open_disable);
		}
		((TextView) convertView.findViewById(R.id.textViewSoundEnable)).setText(mContext.getString(R.string.str_soundenable)+":"+strEnable);
		enable=(int)mDatas.get(position).get("msgpush");
		if(enable!=0){
			strEnable=mContext.getString(R.string.str_open_enable);
		}else{
			strEnable=mContext.getString(R.string.str_open_disable);
		}
		((TextView) convertView.findViewById(R.id.textViewPushEnable)).setText(mContext.getString(R.string.str_pushenable)+":"+strEnable);
		((TextView) convertView.findViewById(R.id.textViewRepeat)).setText(mContext.getString(R.string.str_repeat)
				+":"+(int)mDatas.get(position).get("soundrep"));
		((TextView) convertView.findViewById(R.id.textViewEdit)).setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) { 
				if(mOnEditButtonClickListener!=null)
				{
					// The position is captured when the row is bound. Because the listeners are
					// replaced on every getView, a reused view reports the position it was last
					// bound to.
					mOnEditButtonClickListener.OnEditButtonClick(0,position);
				}
			} 
		});
		((TextView) convertView.findViewById(R.id.textViewDelete)).setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) { 
				if(mOnEditButtonClickListener!=null)
				{
					mOnEditButtonClickListener.OnEditButtonClick(1,position);
				}
			} 
		});
		
		return convertView;
	}
	class ViewHolder {
		ImageView image_play;
		TextView camera_name;
		TextView camera_sts;
		LinearLayout frame_face;
		LinearLayout monitor_info;
		LinearLayout voice_call;
		LinearLayout cloud_disk;
		LinearLayout device_setting;
	}
}
