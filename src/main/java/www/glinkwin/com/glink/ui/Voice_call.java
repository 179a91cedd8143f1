/*
 * Two-way voice screen for the device at the "device_position" index in SSUDPClientGroup. Each
 * onResume builds a fresh SSUDPVoip, an 8000 Hz recorder started on that voip but paused, and a
 * player opened at 8000 Hz, then reapplies the microphone and speaker states kept in the buttons'
 * selected flags. onPause disables both and destroys the player and the recorder. Incoming
 * channel-0 packets from this client are decoded into pcmbuf and handed to the player. The mic and
 * mute buttons toggle those states, while the ring button and back both close the screen.
 */
package www.glinkwin.com.glink.ui;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.readystatesoftware.systembartint.SystemBarTintManager;

import www.doorway.com.omker.R;
import www.glinkwin.com.glink.AudioPlay.AudioPlay;
import www.glinkwin.com.glink.AudioRecord.SYWAudioRecord;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ssudp.SSUDPVoip;

public class Voice_call extends Activity implements View.OnClickListener {
	/**判断开麦按钮是否按下,默认为未按压*/
	private boolean isMic = false;
	/**判断手机静音按钮是否按下,默认为未按下*/
	private boolean isMute = false;
	/**判断仿真铃声按钮是否按下,默认为未按下*/
	private boolean isRing = false;
	ImageView btnMic;
	ImageView btnMute;
	private ImageView image_mic;
	private ImageView image_mute;
	private ImageView image_ring;
	private TextView tv_back;
	private SSUDPClient mClient;
	
	private SSUDPVoip voip;
	
	private Handler handler;
	private SYWAudioRecord audioRecord;
	private AudioPlay audioPlay;
	/**
	 * Receives the decoded PCM of one voice packet; only the length Decoder returns is passed to
	 * the player.
	 */
	private byte[] pcmbuf = new byte[1024];
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_voice_call);

		initView();
		
		// Falls back to index 0 when the extra is missing.
		int clientIndex = this.getIntent().getIntExtra("device_position", 0);
		mClient = SSUDPClientGroup.objectOfIndex(clientIndex);
		
		btnMic = (ImageView)findViewById(R.id.image_mic);
		btnMute = (ImageView)findViewById(R.id.image_mute);
		// Both buttons start selected, so the first onResume turns on both microphone and speaker.
		btnMic.setSelected(true);
		btnMute.setSelected(true);
		btnMic.setBackgroundResource(R.drawable.mic_pressed);
		btnMute.setBackgroundResource(R.drawable.mute_pressed);
		
		handler = null;
		
		SSUDPClientGroup.getInstance().addOnChannelRecvedListener(mOnChannelRecvedListener); 
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// A new voip, recorder and player are built on every resume, pairing with the teardown in
		// onPause.
		voip = new SSUDPVoip(mClient);
		audioRecord = new SYWAudioRecord(8000);
		audioRecord.startVoip(voip);
		// The recorder starts paused; only enableMicrophone(true) lets captured audio through.
		audioRecord.pause(true);
		audioPlay = AudioPlay.getSingleton(audioRecord);
		audioPlay.open(8000);
		audioPlay.play();
		SSUDPClientGroup.getInstance().addOnChannelRecvedListener(mOnChannelRecvedListener);
		
		// The selected flags carry the user's mic and speaker choices across pause and resume.
		if(btnMic.isSelected()){
			enableMicrophone(true);
		}
		
		if(btnMute.isSelected()){
			enableVoice(true);
		}
		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// The listener is removed before the player and recorder are destroyed, so incoming
		// packets stop being handed to audioPlay first.
		SSUDPClientGroup.getInstance().removeOnChannelRecvedListener(mOnChannelRecvedListener);
		
		enableVoice(false);
		enableMicrophone(false);
        audioPlay.destroy();
        audioRecord.destroy();
	}
	
    private void enableMicrophone(boolean enable){             
        //设置麦克风录音是否有效
        if(enable){           
            // The voip token id is synced before the recorder is unpaused, so recording resumes
            // after the sync.
            voip.syncVoipTokenid();
            audioRecord.pause(false);            
        } else {
            audioRecord.pause(true);
        }
    }
    
    private void enableVoice(boolean enable){
        // The speaker toggle only switches remote audio on the voip; the local player keeps
        // running.
        voip.setRemoteAudioEnable(enable);     
    }
    
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;

		case R.id.image_mic:
			// Selected means the feature is on, so a click on a selected button turns it off; the
			// flag is flipped after the state change.
			if (v.isSelected()) {
                v.setBackgroundResource(R.drawable.mic_normal);
                enableMicrophone(false);
            }else {
                v.setBackgroundResource(R.drawable.mic_pressed);
                enableMicrophone(true);
            }
			v.setSelected(!v.isSelected());
			break;
			
		case R.id.image_mute:
			if (v.isSelected()) {
                v.setBackgroundResource(R.drawable.mute_normal);
                enableVoice(false);
            }else {
                v.setBackgroundResource(R.drawable.mute_pressed);
                enableVoice(true);
            }
			v.setSelected(!v.isSelected());
			break;

		case R.id.image_ring:
			if (v.isSelected()) {
				v.setBackgroundResource(R.drawable.ring_off_normal);
			} else {
				v.setBackgroundResource(R.drawable.ring_off_pressed);				
			}
			v.setSelected(!v.isSelected());
			// The ring button always closes the call screen after updating its image.
			finish();
			break;

		default:
			break;
		}
	}

	private void initView() {
		// 沉浸式状态栏
		SystemBarTintManager tintManager = new SystemBarTintManager(this);
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setTintColor(Color.parseColor("#399DFA"));

		tv_back = (TextView) findViewById(R.id.back);

		image_mic = (ImageView) findViewById(R.id.image_mic);
		image_mute = (ImageView) findViewById(R.id.image_mute);
		image_ring = (ImageView) findViewById(R.id.image_ring);

		image_mic.setOnClickListener(this);
		image_mute.setOnClickListener(this);
		image_ring.setOnClickListener(this);

		tv_back.setOnClickListener(this);

	}
	
	private SSUDPClientGroup.OnChannelRecvedListener mOnChannelRecvedListener = new SSUDPClientGroup.OnChannelRecvedListener() {
		
		@Override
		public void OnChannelRecved(SSUDPClient client) {
			
			// Packets from any other client are ignored.
			if(client != mClient)
				return;
			
			switch(client.packet.channel){
			case 0: {
				// 语音数据
        		if(voip != null){
					int lens = voip.Decoder( client.packet.buffer, client.packet.length, pcmbuf);
					
					// A zero or negative length from Decoder means nothing is played.
					if(lens > 0){
						audioPlay.sendAudio(pcmbuf, lens);
					}
        		}
				
				break;
			}
			default:
				break;
			}

		}
	};
	
}
