/*
 * Holds one BluetoothGatt connection for SYWBle. initialize() must get the adapter first; without
 * it connect returns false. connect(address) closes any earlier GATT and opens a new one with the
 * shared callback. The callback forwards connect, disconnect, discovered services and
 * characteristic reads, writes and notifications to whichever listeners are set, skipping null
 * ones. A connect event starts service discovery at once, so the service listener follows the
 * connect listener when discovery succeeds.
 */
package www.glinkwin.com.glink.SYWBle;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * SYWBle 用的 GATT 客户端: 按地址连一个蓝牙设备, 连上后发现服务, 把连接、断开、服务和数据交给
 * SYWBle 的监听。回调在蓝牙的线程上到来。
 */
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
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * This is null until connect and again after close. disconnect leaves it set, so a later close
	 * or connect still releases it.
	 */
	private BluetoothGatt mBluetoothGatt;
	private OnConnectListener mOnConnectListener;
	private OnDisconnectListener mOnDisconnectListener;
	private OnServiceDiscoverListener mOnServiceDiscoverListener;
	private OnDataAvailableListener mOnDataAvailableListener;

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				if (mOnConnectListener != null) mOnConnectListener.onConnect(gatt);
				// Discovery is started for every connection, so callers never request it
				// themselves.
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				if (mOnDisconnectListener != null) mOnDisconnectListener.onDisconnect(gatt);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// A failed discovery calls no listener, so the caller hears only of the connect.
			if (status == BluetoothGatt.GATT_SUCCESS && mOnServiceDiscoverListener != null) {
				mOnServiceDiscoverListener.onServiceDiscover(gatt);
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (mOnDataAvailableListener != null) mOnDataAvailableListener.onCharacteristicRead(gatt, characteristic, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (mOnDataAvailableListener != null) mOnDataAvailableListener.onCharacteristicWrite(gatt, characteristic, status);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			if (mOnDataAvailableListener != null) {
				// Notifications have no status, so GATT_SUCCESS is passed; listeners tell them
				// apart from reads by which method is called.
				mOnDataAvailableListener.onCharacteristicRecved(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
			}
		}
	};

	public BluetoothLeClass(Context c) {
		mContext = c;
	}

	public boolean initialize() {
		BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
		if (manager == null) return false;
		mBluetoothAdapter = manager.getAdapter();
		return mBluetoothAdapter != null;
	}

	public void setOnServiceDiscoverListener(OnServiceDiscoverListener l) { mOnServiceDiscoverListener = l; }
	public void setOnDataAvailableListener(OnDataAvailableListener l) { mOnDataAvailableListener = l; }
	public void setOnDisconnectListener(OnDisconnectListener l) { mOnDisconnectListener = l; }
	public void setOnConnectListener(OnConnectListener l) { mOnConnectListener = l; }

	/** 没有连接时为空表 */
	public List<BluetoothGattService> getSupportedGattServices() {
		// The field is copied to a local, so the null check and the call use the same object even
		// if close runs on another thread.
		BluetoothGatt gatt = mBluetoothGatt;
		return gatt == null ? new ArrayList<BluetoothGattService>() : gatt.getServices();
	}

	public void close() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
	}

	public void disconnect() {
		// This only asks the link to drop. The GATT object stays until close(), and the disconnect
		// listener fires when the state changes.
		if (mBluetoothGatt != null) mBluetoothGatt.disconnect();
	}

	/** 先关掉旧的连接; 连上与否由 OnConnectListener 告知 */
	public boolean connect(String address) {
		if (mBluetoothAdapter == null || address == null) return false;
		// Closing first means this object never holds more than one GATT.
		close();
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		// autoConnect false makes a direct attempt. A non-null result means only that the request
		// was made; OnConnectListener reports the actual connection.
		mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
		return mBluetoothGatt != null;
	}

	public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
		// This turns on local delivery of changes to onCharacteristicChanged for this
		// characteristic; without a connection it does nothing.
		if (mBluetoothGatt != null) mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
	}

	public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
		BluetoothGatt gatt = mBluetoothGatt;
		// Returns false when there is no connection or the stack refuses to queue the write. The
		// outcome arrives later in onCharacteristicWrite.
		return gatt != null && gatt.writeCharacteristic(characteristic);
	}
}
