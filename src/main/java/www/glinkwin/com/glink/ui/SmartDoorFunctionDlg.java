package www.glinkwin.com.glink.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import www.doorway.com.omker.R;

/**
 * The device menu that the grids open for a device: alarm messages, voice call, cloud disk and
 * device settings. The chosen screen's result is handed back to the grid, so 32768 from the alarm
 * messages clears the unread count there.
 */
public class SmartDoorFunctionDlg extends Activity implements View.OnClickListener {

	private int device_position;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.smartdoor_function_dlg);
		device_position = getIntent().getIntExtra("device_position", 0);
		findViewById(R.id.function_msg).setOnClickListener(this);
		findViewById(R.id.function_voice).setOnClickListener(this);
		findViewById(R.id.function_cloud).setOnClickListener(this);
		findViewById(R.id.function_setting).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
			case R.id.function_msg:
				intent = new Intent(this, PushMessageList.class);
				break;
			case R.id.function_voice:
				intent = new Intent(this, Voice_call.class);
				break;
			case R.id.function_cloud:
				intent = new Intent(this, Cloud_disk.class);
				break;
			default:
				intent = new Intent(this, Device_Setting.class);
				break;
		}
		intent.putExtra("device_position", device_position);
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		setResult(resultCode);
		finish();
	}
}
