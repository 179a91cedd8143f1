/*
 * Watches the push-message service for new alarm dates on registered devices. It raises a local
 * alarm with vibration, looping sound, an activity launch and a handler message. The first
 * successful add() opens the push channel and starts a receive loop and a keep-alive loop, which
 * both idle while the enable flag is off. Exit() stops the keep-alive loop, which then clears
 * sendmsg so the receive loop ends and closes the channel. The static alarm fields are guarded by
 * the class lock, and each alarm gets a timer thread that cancels and releases it.
 */
package www.glinkwin.com.glink.ssudp;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Message;
import android.os.Vibrator;

import java.util.ArrayList;

import www.doorway.com.omker.R;
import www.glinkwin.com.glink.ui.CameraGridViewList;
import www.glinkwin.com.glink.ui.SmartDoorMainActivity;

/*********************** 
 *推送消息
 ************************/

public class SSUDPPushMessage {
	private static SSUDPPushMessage singleton = null;
	/**
	 * Created by the private constructor, so it is null until getInstance() runs. Entries are
	 * unique by both cid and uuid, as add() enforces.
	 */
	public static ArrayList<PushMessager> pushMsgArray;
	private static Vibrator vib;
	private static MediaPlayer mediaPlayer01;
	private static volatile boolean alarmEnable = false;
	/**
	 * Inner, non-static class: each instance needs an enclosing object, as in getInstance().new
	 * PushMessager().
	 */
	public class PushMessager{
		/**
		 * Filled by ssudpPushMsgRecv; only element 0 is read here, where it is compared against
		 * maxDate.
		 */
		public int[] dateCode = new int[8];
		public int maxDate;
		public int pushEnable;
		public String uuid;
		public String cid;
	}
	
	public static SSUDPPushMessage getInstance(){
		if(singleton == null){
			singleton = new SSUDPPushMessage();
		}
		return singleton;
	}
	private volatile boolean enalbe = false;
	public void setEnable(){
		enalbe = true;
	}
	public void setDisable(){
		enalbe = false;
	}
	
	/**
	 * The keep-alive loop checks isExit only between passes, which can take over 43 s, and only
	 * after that does it end the receive loop by clearing sendmsg.
	 */
	public void Exit(){
		enalbe = false;
		isExit = true;
	}
	
	private SSUDPPushMessage(){
		pushMsgArray = new ArrayList<PushMessager>();	
    }
	/**
	 * Changes only the first entry with this cid. The new value goes out with the next keep-alive
	 * or receive send.
	 */
	public boolean pushEnable(String strcid, int on){
		for(int i=0; i<pushMsgArray.size(); i++){
			PushMessager msg = pushMsgArray.get(i);
			if(msg.cid.equals(strcid)){
				msg.pushEnable = on;
				return true;
			}
		}
		return false;
	}
	/**
	 * Returns false when either the cid or the uuid is already registered. Threads start only on
	 * the first accepted entry. threadrun and isExit are never reset, so after Exit() later adds
	 * register entries without restarting the loops.
	 */
	public boolean add(PushMessager pmsg, final Context context){
		for(int i=0; i<pushMsgArray.size(); i++){
			if(pmsg.cid.equals(pushMsgArray.get(i).cid)){
				return false;
			}
			if(pmsg.uuid.equals(pushMsgArray.get(i).uuid)){
				return false;
			}
		}
		pushMsgArray.add(pmsg);
		if(threadrun){
			return true;
		}
		threadrun = true;
		SSUDPClient.ssudpPushMsgOpen();
		new Thread(){
			public void run() {
				sendmsg = true;
				while(sendmsg){
					if(!enalbe){
						delayms(1000);						
					}
					else{
						for(int i=0; i<pushMsgArray.size(); i++){
							PushMessager msg = pushMsgArray.get(i);  
							int ret = SSUDPClient.ssudpPushMsgRecv(msg.dateCode);
							if(ret > 0){
								SSUDPClient.ssudpPushSend(msg.uuid.getBytes(), msg.cid.getBytes(), msg.maxDate, msg.pushEnable);
								// Any change counts, including a smaller value. Example: with
								// maxDate 5, a received 7 raises the alarm and stores 7, and a
								// repeated 7 does not.
								if(msg.maxDate != msg.dateCode[0]){
									msg.maxDate = msg.dateCode[0];
									startAlarm(context);
									Intent intent = new Intent(context, SmartDoorMainActivity.class);  
									// Required when starting an activity from a context that is
									// not an activity.
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									context.startActivity(intent);  
							        if(CameraGridViewList.mhandler != null)
							        {
								        Message msgalarm = Message.obtain();
							        	
								         Bundle b = new Bundle(); 
							        	 b.putString("alarmcid", msg.cid);
							        	 msgalarm.setData(b);
							        	 msgalarm.what = CameraGridViewList.MSG_ALARM;
							             CameraGridViewList.mhandler.sendMessage(msgalarm);
							        }
								}
							}
						}
						delayms(400);
					}
				}
				SSUDPClient.ssudpPushMsgClose();
			}
		}.start();
		
		
		//定时器，定期向服务器提交保活命令
		new Thread(){
			public void run() {
				while(!isExit){
					if(!enalbe){
						delayms(1000);						
					}
					else{
						for(int i=0; i<pushMsgArray.size(); i++){
							PushMessager msg = pushMsgArray.get(i);
							SSUDPClient.ssudpPushSend(msg.uuid.getBytes(), msg.cid.getBytes(), msg.maxDate, msg.pushEnable);
							delayms(10);
						}
						// This 43-step wait ignores setDisable() and Exit(); the flags are checked
						// only after it finishes.
						for(int i=0; i<43; i++){
							delayms(1000);//保活间隔43秒
							
						}
					}
				}
				sendmsg = false;
			}
		}.start();
		return true;
	}
	private volatile boolean sendmsg = true;
	public boolean threadrun = false;
	private volatile boolean isExit = false; //保活发送退出
	/**
	 * Synchronizes on the class. Vibration repeats from index 0; the alarm stops itself after
	 * 200 × 100 ms = 20 s, or earlier once stopAlarm() clears the flag. Only the call that turns
	 * the alarm on starts a timer, and that timer releases only the alarm it started.
	 */
	public static void startAlarm(final Context context){
		// Set inside the lock, so the timer below refers to the player this call created even if a
		// later call replaces mediaPlayer01.
		MediaPlayer started = null;
		synchronized (SSUDPPushMessage.class) {
			if(!alarmEnable){
				// an alarm stopped so lately that its timer has not released it yet
				if(vib != null){
					disableAlarm();
				}
				alarmEnable = true;
				vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		        // One cycle lasts 10 + 50 + 100 + 200 = 360 ms, and repeat index 0 loops the whole
		        // pattern until cancel().
		        long[] pattern = {10,50,100,200};   // 停止 开启 停止 开启
		        vib.vibrate(pattern, 0);
		        mediaPlayer01 = MediaPlayer.create(context, R.raw.aa);     
		        mediaPlayer01.setLooping(true); 	
		        mediaPlayer01.start();
		        started = mediaPlayer01;
			}
		}
        if(started != null){
        	final MediaPlayer player = started;
        	new Thread(){
        		public void run() {
        			for(int i=0;i<200; i++){
        				// Polls every 100 ms, so stopAlarm() takes effect within about 100 ms.
        				delay(100);
        				if(!alarmEnable){
        					break;
        				}
        			}

        			synchronized (SSUDPPushMessage.class) {
        				if(mediaPlayer01 == player){
        					disableAlarm();
        				}
        			}
        		}
        	}.start();
        }
	}
	/**
	 * Needs a prior startAlarm(), because vib and mediaPlayer01 are set only there. Its callers
	 * hold the class lock.
	 */
	public static void disableAlarm(){
		vib.cancel();
        mediaPlayer01.stop(); 
        mediaPlayer01.release();
        // A null vib is the marker startAlarm checks for an unreleased alarm. mediaPlayer01 keeps
        // the released reference, which timers compare only by identity.
        vib = null;
        alarmEnable = false;
	}
	public static void stopAlarm(){
		synchronized (SSUDPPushMessage.class) {
			// Only clears the flag; the running timer stops and releases the alarm.
			if(alarmEnable){
				alarmEnable = false;		
			}
		}
	}
	
	/**
	 * Static twin of delayms, needed by the timer thread created inside the static startAlarm.
	 */
	private static void delay(int ms){
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}	
	}
	private void delayms(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
