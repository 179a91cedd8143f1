/*
 * Runs an update through the shared SSUDPUpdate instance by calling updateStart, installing a
 * handler as its mHandler, then calling updateNow. Either the back button or the system back key
 * calls updateEnd before closing. The handler shows a status text for three message codes
 * (extracting, failed, succeeded) and ignores every other code.
 */
package www.glinkwin.com.glink.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import www.doorway.com.omker.R;
import www.glinkwin.com.glink.ssudp.SSUDPUpdate;

public class UpdateApp extends Activity
{
	private SSUDPUpdate mUpdate = SSUDPUpdate.getInstance();
	
	private TextView btn_back;
	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.updateapp);
		btn_back = (TextView)findViewById(R.id.back);
		mUpdate.updateStart();
	        
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mUpdate.updateEnd();
				finish();
			}
		});
		
        final TextView textView = (TextView)findViewById(R.id.textViewUpdate);
        
        handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1915748355:
					textView.setText("正在解压...");
					break;
				case 1915748353:
					textView.setText("升级失败");
					break;
				case 1915748354:
					textView.setText("升级成功");
					break;
				default:
					break;
				}			
				super.handleMessage(msg);
			}
        };
        
        // The handler is assigned before updateNow, so messages sent during the update reach this
        // screen.
        mUpdate.mHandler = handler;
        mUpdate.updateNow();
	}

	@Override
	public void onBackPressed() {
		// The system back key ends the update as the back button does.
		mUpdate.updateEnd();
		super.onBackPressed();
	}
}
