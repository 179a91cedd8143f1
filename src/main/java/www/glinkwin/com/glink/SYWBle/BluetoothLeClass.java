package www.glinkwin.com.glink.SYWBle;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import java.util.List;

public class BluetoothLeClass {
	public interface OnConnectListener { void onConnect(BluetoothGatt gatt); }
	public interface OnDisconnectListener { void onDisconnect(BluetoothGatt gatt); }
	public interface OnServiceDiscoverListener { void onServiceDiscover(BluetoothGatt gatt); }
	public interface OnDataAvailableListener {
		void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);
		void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);
		void onCharacteristicRecved(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);
	}

	private Context mContext;

	public BluetoothLeClass(Context c) { mContext = c; }

	public boolean initialize() {
		android.bluetooth.BluetoothManager m = (android.bluetooth.BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
		return m != null && m.getAdapter() != null;
	}
	public void setOnServiceDiscoverListener(OnServiceDiscoverListener l) { }
	public void setOnDataAvailableListener(OnDataAvailableListener l) { }
	public void setOnDisconnectListener(OnDisconnectListener l) { }
	public void setOnConnectListener(OnConnectListener l) { }
	public List<BluetoothGattService> getSupportedGattServices() { return null; }
	public void close() { }
	public void disconnect() { }
	public boolean connect(String address) { return false; }
	public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) { }
	public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) { return false; }
}
