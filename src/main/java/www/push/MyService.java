package www.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ssudp.SSUDPPushMessage;

/**
 * 推送服务：把设备列表中的每个设备登记到推送并开启推送。
 * SSUDPPushMessage takes each uuid once, so a device's push id is the app's uuid and its cid.
 * A device already registered is skipped, so each start registers only the devices added since.
 */
public class MyService extends Service {
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		SSUDPPushMessage push = SSUDPPushMessage.getInstance();
		for (SSUDPClient client : SSUDPClientGroup.clientArrayList) {
			SSUDPPushMessage.PushMessager msg = push.new PushMessager();
			msg.uuid = client.clientCfg.struuid + client.device.strcid;
			msg.cid = client.device.strcid;
			msg.pushEnable = 1;
			push.add(msg, this);
		}
		push.setEnable();
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
