/*
 * Stand-in for the BLE part of a door (BH BLE doors, D1 door phones) as the phone's Bluetooth sees it
 * through Robolectric's Bluetooth shadows: it advertises to every LE scan under its CID with "*"
 * (17 characters), takes GATT connections (service 0000180d: write point 00002a3a, notifying
 * 00002a37), answers the key request with proof of its device password, then door commands and
 * status requests with its door state, and takes a new password and Wi-Fi settings.
 * Frames and checks are the app's BLE door protocol (described in SmartDoorCtrl).
 */
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

public class BleLock implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
	static final UUID SERVICE = uuid("180d"), WRITE = uuid("2a3a"), NOTIFY = uuid("2a37"), CCC = uuid("2902");

	public final Device device;
	public final String address;
	private final BluetoothAdapter adapter;
	private final BluetoothDevice bt;
	// Status bytes: AC power (0x11 on, 0x4D off), battery (0x11 good, 0x7D low), door action
	// (0x22 opening, 0x35 closing, 0x4B locked, 0x66 still), door position 0..100.
	public volatile int ac = 0x11, battery = 0x11;
	private int action = 0x66, position = 0, direction;
	private long moved = System.nanoTime();
	public volatile String ssid, psk;
	public volatile byte[] bssid;

	BleLock(Device device) {
		this.device = device;
		int h = device.cid.hashCode();
		address = String.format("C0:5A:%02X:%02X:%02X:%02X", h >>> 24, (h >> 16) & 0xFF, (h >> 8) & 0xFF, h & 0xFF);
		adapter = BluetoothAdapter.getDefaultAdapter();
		bt = adapter.getRemoteDevice(address);
		shadowOf(bt).setName(device.cid + "*");
		shadowOf(bt).setGattConnectionInterceptor(this);
		Thread radio = new Thread("ble " + device.cid) {
			@Override
			public void run() {
				advertise();
			}
		};
		radio.setDaemon(true);
		radio.start();
	}

	private static UUID uuid(String id) {
		return UUID.fromString("0000" + id + "-0000-1000-8000-00805f9b34fb");
	}

	/** Twice a second, while the device is on and still in the world, to every LE scan of the phone. */
	private void advertise() {
		byte[] name = (device.cid + "*").getBytes();
		byte[] record = new byte[name.length + 2];
		record[0] = (byte) (name.length + 1);
		record[1] = 0x09; // complete local name
		System.arraycopy(name, 0, record, 2, name.length);
		while (true) {
			try {
				Thread.sleep(500);
				if (World.get().device(device.cid) != device) {
					return;
				}
				if (device.online) {
					List<BluetoothAdapter.LeScanCallback> scans =
							new ArrayList<BluetoothAdapter.LeScanCallback>(shadowOf(adapter).getLeScanCallbacks());
					for (BluetoothAdapter.LeScanCallback scan : scans) {
						scan.onLeScan(bt, -60, record);
					}
				}
			} catch (InterruptedException e) {
				return;
			} catch (RuntimeException e) {
				// the scan list changed under the copy: next time
			}
		}
	}

	@Override
	public void onNewGattConnection(BluetoothGatt gatt) {
		BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
				BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
		BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		notify.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(write);
		service.addCharacteristic(notify);
		final ShadowBluetoothGatt shadow = shadowOf(gatt);
		shadow.addDiscoverableService(service);
		shadow.allowCharacteristicNotification(notify);
		shadow.setGattCallback(new Session(shadow.getGattCallback(), notify));
		// the link comes up a moment later, if the device is on
		new Thread() {
			@Override
			public void run() {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					return;
				}
				if (device.online) {
					shadow.notifyConnection(address);
				}
			}
		}.start();
	}

	/** The door's position now: it travels 20 % a second and stops at either end. */
	public synchronized int position() {
		long steps = (System.nanoTime() - moved) / 50000000L;
		moved += steps * 50000000L;
		if (direction != 0) {
			position = (int) Math.max(0, Math.min(100, position + direction * steps));
			if (position == (direction > 0 ? 100 : 0)) {
				direction = 0;
				action = 0x66;
			}
		}
		return position;
	}

	synchronized void door(byte cmd) {
		position();
		switch (cmd) {
		case 0x04:
			action = 0x22;
			direction = 1;
			break;
		case 0x06:
			action = 0x35;
			direction = -1;
			break;
		case 0x10:
			action = 0x66;
			direction = 0;
			break;
		case 0x12:
			action = 0x4B;
			direction = 0;
			break;
		default:
			break;
		}
	}

	synchronized byte[] status() {
		int pos = position();
		return new byte[] { (byte) ac, (byte) battery, (byte) action, (byte) pos };
	}

	static byte[] mac(byte[] key, byte[]... parts) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			md.update(key);
			for (byte[] p : parts) {
				md.update(p);
			}
			return Arrays.copyOf(md.digest(), 4);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** One GATT link: relays the phone's callbacks, reads what it writes, answers by notification. */
	private class Session extends BluetoothGattCallback {
		private final BluetoothGattCallback app;
		private final BluetoothGattCharacteristic notify;
		private boolean notifying;
		private byte[] key;
		private final byte[] frame = new byte[256];
		private int length = -1;

		Session(BluetoothGattCallback app, BluetoothGattCharacteristic notify) {
			this.app = app;
			this.notify = notify;
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				key = null;
			}
			app.onConnectionStateChange(gatt, status, newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			app.onServicesDiscovered(gatt, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
			if (d.getUuid().equals(CCC)) {
				notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			}
			app.onDescriptorWrite(gatt, d, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
			byte[] packet = c.getValue();
			app.onCharacteristicWrite(gatt, c, status);
			if (c.getUuid().equals(WRITE) && device.online) {
				receive(gatt, packet);
			}
		}

		/** A packet: flag 0x80 starts a frame, the low 5 bits give its length. */
		private void receive(BluetoothGatt gatt, byte[] p) {
			int n = p[0] & 0x1F;
			if ((p[0] & 0x80) != 0) {
				length = 0;
			} else if (length < 0) {
				return;
			}
			if (n > p.length - 1 || length + n > frame.length) {
				length = -1;
				return;
			}
			System.arraycopy(p, 1, frame, length, n);
			length += n;
			if (length < 4 || length < 4 + (frame[2] & 0xFF)) {
				return;
			}
			byte[] f = Arrays.copyOf(frame, length);
			length = -1;
			int sum = 0;
			for (int i = 1; i < f.length; i++) {
				sum += i == 3 ? 0 : f[i];
			}
			if (f[0] == (byte) 0xA5 && f[3] == (byte) sum) {
				answer(gatt, f[1], Arrays.copyOfRange(f, 4, f.length));
			}
		}

		private void answer(BluetoothGatt gatt, byte cmd, byte[] in) {
			byte[] pwd = device.pwd.getBytes();
			switch (cmd) {
			case 0x01: // key request with the phone's nonce: our nonce and proof of the password
				byte[] r = new byte[4];
				new SecureRandom().nextBytes(r);
				key = mac(pwd, r, in);
				byte[] out = Arrays.copyOf(r, 8);
				System.arraycopy(mac(pwd, in, r), 0, out, 4, 4);
				send(gatt, 0x81, out);
				break;
			case 0x02: // door command, checked with the session key
				if (key != null && in.length == 5
						&& Arrays.equals(Arrays.copyOfRange(in, 1, 5), mac(key, new byte[] { 0x02, in[0] }))) {
					door(in[0]);
					send(gatt, 0x83, status());
				}
				break;
			case 0x03:
				if (key != null && Arrays.equals(in, mac(key, new byte[] { 0x03 }))) {
					send(gatt, 0x83, status());
				}
				break;
			case 0x04: // new password
				if (in.length > 0) {
					device.pwd = new String(in);
					send(gatt, 0x84, new byte[0]);
				}
				break;
			case 0x05: // 8-byte password, then length-prefixed SSID, Wi-Fi password and (maybe) BSSID
				byte[][] fields = new byte[3][];
				int at = 8;
				for (int i = 0; i < 3 && at < in.length; i++) {
					int n = in[at] & 0xFF;
					if (at + 1 + n > in.length) {
						return;
					}
					fields[i] = Arrays.copyOfRange(in, at + 1, at + 1 + n);
					at += 1 + n;
				}
				if (fields[1] == null || at != in.length) {
					return;
				}
				device.pwd = new String(in, 0, 8);
				ssid = new String(fields[0]);
				psk = new String(fields[1]);
				bssid = fields[2];
				send(gatt, 0x85, new byte[0]);
				break;
			default:
				break;
			}
		}

		/** A frame to the phone by notification, in packets of at most 19 bytes. */
		private void send(BluetoothGatt gatt, int cmd, byte[] payload) {
			if (!notifying) {
				return;
			}
			byte[] f = new byte[4 + payload.length];
			int sum = cmd + payload.length;
			for (int i = 0; i < payload.length; i++) {
				sum += payload[i];
			}
			f[0] = (byte) 0xA5;
			f[1] = (byte) cmd;
			f[2] = (byte) payload.length;
			f[3] = (byte) sum;
			System.arraycopy(payload, 0, f, 4, payload.length);
			for (int at = 0; at < f.length; at += 19) {
				int n = Math.min(19, f.length - at);
				byte[] p = new byte[n + 1];
				p[0] = (byte) ((at == 0 ? 0x80 : 0) | n);
				System.arraycopy(f, at, p, 1, n);
				notify.setValue(p);
				app.onCharacteristicChanged(gatt, notify, p);
			}
		}
	}
}
