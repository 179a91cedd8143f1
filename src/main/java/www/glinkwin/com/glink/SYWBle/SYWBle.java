/*
 * Keeps one Bluetooth LE link to door-control devices. An LE scan feeds devices whose names are 16
 * or 17 characters long into a device list, and a watchdog thread ages each entry once a second.
 * Events go out as Message codes to the handler set by setHandler. Scan results, scan start/stop
 * and service discovery all pass through myHandle, so list updates happen on that handler's
 * thread, and service discovery then records the write characteristic that sendData uses. Each
 * doorway* method builds a command with SmartDoorCtrl, cuts it into 19-byte pieces, wraps each
 * piece with SmartDoorCtrl.bleMakePacket and writes the pieces in order, stopping at the first
 * failed write.
 */
package www.glinkwin.com.glink.SYWBle;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import www.glinkwin.com.glink.BleDoor.SmartDoorCtrl;
import www.glinkwin.com.glink.Utils.ThreadQueue;

/**
 * Implements Runnable, but run() is empty; the background work happens in the aging thread started
 * by the constructor and in the tasks queued on scanQueue.
 */
public class SYWBle implements Runnable {
    public BluetoothManager mBluetoothManager;
    public BluetoothAdapter mBluetoothAdapter;
    public BluetoothLeScanner bluetoothLeScanner;

    /**
     * Codes handled by messageProcess through myHandle; MSG_CONNECT, MSG_DISCONNECT and
     * ON_MSG_CONNECT have no case there and fall into default.
     */
    public static final int MSG_SCAN_ENABLE = 0;
    public static final int MSG_SCAN_DISABLE = 1;
    public static final int MSG_CONNECT = 2;
    public static final int MSG_DISCONNECT = 3;
    public static final int MSG_SCAN_RESULT = 4;
    public static final int MSG_SCAN_RESULT_NEW = 5;
    public static final int MSG_RESCAN = 6;
    public static final int ON_MSG_CONNECT = 25;
    public static final int ON_MSG_DISCONNECT = 26;
    public static final int ON_MSG_DISCOVER_SERVICE =27;
    public static final int ON_MSG_REMOVE =28;

    /**
     * Codes sent to mMsgHandler; BLE_MSG_DEVICE_DELETE and BLE_MSG_FIND_DEVICE carry the device
     * name as a byte array under the Bundle key BLE_NAME.
     */
    public static final int BLE_MSG_DEVICE_DELETE = 95;
    public static final int BLE_MSG_FIND_DEVICE = 96;
    public static final int BLE_MSG_FIND_CTRLPOINT = 97;
    public static final int BLE_MSG_FIND_READPOINT = 98;
    public static final int BLE_MSG_CONNECTED = 102;
    public static final int BLE_MSG_DISCONNECT= 103;
    public static final int BLE_MSG_FIND_SERVICE = 104;
    public static final int BLE_MSG_DATA_RECVED = 105;
    public static final int BLE_MSG_SETPWDOK = 106;
    public static final int BLE_MSG_GETPWDOK = 107;
    public static final int BLE_MSG_PWDERR = 109;
    public static final int BLE_MSG_RELOAD = 112;

    public static final int BLE_MSG_SMARTDOOR_DATA = 108;
    public static final int BLE_MSG_NEED_SETPWD = 136;

    /**
     * Static, so every getInstance call replaces it with the caller's context, even though the
     * shared instance has already been built.
     */
    private static Context mCtx;
    private static final int REQUEST_CODE_ACCESS_COARSE_LOCATION = 1;


    /**
     * Stays null if the adapter is missing; if either early return in the constructor is taken,
     * myHandle also stays null and the aging thread is not started.
     */
    private BluetoothLeClass mBLE;
    public Handler myHandle;
    /**
     * One entry per device name seen by the scan, holding its write characteristic and its
     * countdown; mLeDevices is read by connect, getAddress and sendData through
     * connectBluetoothDevice.
     */
    public ArrayList<BluetoothDeviceArray> mLeDevices;
    public BluetoothDeviceArray connectBluetoothDevice;
    /**
     * Set only inside scanQueue tasks, and read by the aging thread and by MSG_RESCAN to decide
     * whether scanning is running.
     */
    private boolean scanenable;
    /**
     * A queue of GATT objects whose services were discovered, filled by the discovery callback and
     * drained under the SYWBle lock in ON_MSG_DISCOVER_SERVICE.
     */
    private ArrayList<BluetoothGatt> arrayListGatt;
    /**
     * Every device accepted by addDevice, in arrival order; MSG_SCAN_RESULT_NEW uses its index in
     * arg1 to fetch the device.
     */
    private ArrayList<BluetoothDevice>arrayListDevice;

    /**
     * Compared with the first eight characters of a service UUID string, which UUID.toString gives
     * in lower case.
     */
    private final static String Service_HeartRate_UUID = "0000180d";
    private final static String Characteristic_HeartRateControlPoint_UUID = "00002a39";
    public static boolean isExit= false;

    private static SYWBle singleton = null;


    /**
     * The start value of each entry's countdown, one tick per second. Worked: set to 9 on a
     * sighting, the tick reaches 4 after about 5 silent seconds (a rescan) and 0 after about 9 (a
     * delete report).
     */
    private static final int BLE_ACTIVES = 9;


    final String TAG = "SYWBLE";

    /**
     * Counts failed write callbacks up to 5; it is set back to 0 on a successful write and at the
     * start of each sendData.
     */
    private int resendCnt = 0;
    /**
     * Runs the scan start/stop tasks one after another, off the handler thread.
     */
    private ThreadQueue scanQueue = new ThreadQueue();


    // BLE服务连接监听
    private BluetoothLeClass.OnConnectListener mOnServiceConnect = new BluetoothLeClass.OnConnectListener() {
        @Override
        public void onConnect(BluetoothGatt gatt) {
            // Forwards the connect event as BLE_MSG_CONNECTED; nothing is sent while no outward
            // handler has been set.
            if(mMsgHandler!=null){
                mMsgHandler.sendEmptyMessage(SYWBle.BLE_MSG_CONNECTED);
            }
        }
    };

    @Override
    public void run() {
    }
    private Handler mHandler;

    /**
     * The outward event handler, null until setHandler. Most senders check for null; the aging
     * thread does not, and relies on its catch block.
     */
    private Handler mMsgHandler;
    public void setHandler(Handler hhh){
        mMsgHandler = hhh;
    }

    /**
     * The first call creates the instance; later calls return that same object and only swap the
     * stored context.
     */
    public static SYWBle getInstance(Context ctx){
        synchronized(ctx) {  //获得ctx锁
            if (singleton == null) {
                singleton = new SYWBle(ctx);
            }
            mCtx = ctx;
            return singleton;
        }
    }

    public SYWBle(Context ctx) {
        // Resets the static exit flag, so a new instance's aging thread runs even after an earlier
        // one was told to stop.
        isExit = false;
        mCtx = ctx;
        arrayListGatt = new ArrayList<BluetoothGatt>();
        arrayListDevice = new ArrayList<BluetoothDevice>();
        mHandler = new Handler();
        mLeDevices = new ArrayList<BluetoothDeviceArray>();
        mBluetoothManager = (BluetoothManager) mCtx.getSystemService(Context.BLUETOOTH_SERVICE);


        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter != null) {
            // Asks the system to turn Bluetooth on; the call returns before the adapter is
            // actually on.
            mBluetoothAdapter.enable();
        } else {
            return;
        }
        mBLE = new BluetoothLeClass(mCtx);
        if (!mBLE.initialize()) {
            return;
        }

        // Stops any classic discovery in progress before LE scanning is started.
        mBluetoothAdapter.cancelDiscovery();

        // The listeners are registered before any connect, so every GATT callback from mBLE
        // arrives in this class.
        mBLE.setOnServiceDiscoverListener(mOnServiceDiscover);
        mBLE.setOnDataAvailableListener(mOnDataAvailable);

        mBLE.setOnDisconnectListener(mOnServiceDisconnect);
        mBLE.setOnConnectListener(mOnServiceConnect);

        // Handler() binds to the constructing thread's Looper, so the object must be built on a
        // thread that has one. All scan bookkeeping then runs on that thread in message order.
        myHandle = new Handler(){
            @Override
            public void handleMessage(Message msg) {// handle a message send to this Handler.
                messageProcess(msg);
                super.handleMessage(msg);
            }
        };

        // Ages scanned devices once a second while scanning; triggers a rescan and reports devices that went silent
        new Thread(){
            @Override
            public void run() {
                // Loops until the static isExit becomes true.
                while(!isExit){
                    try {
                        sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    try {
                        // Ticks are only counted down while scanning is on; when the scan is off,
                        // every countdown freezes.
                        if(scanenable)
                        {
                            for(int i=0;i<mLeDevices.size();i++) {
                                BluetoothDeviceArray devArr = mLeDevices.get(i);
                                if(devArr.activeTicks>0) {
                                    devArr.activeTicks--;
                                    // At 4 the device has been silent for about five seconds, so
                                    // the scan is stopped and restarted through MSG_RESCAN; the
                                    // countdown keeps running.
                                    if(devArr.activeTicks==4) {
                                        myHandle.sendEmptyMessage(MSG_RESCAN);
                                    }else  if(devArr.activeTicks==0) {
                                        byte[] strs = devArr.device.getName().getBytes();
                                        // Copies as many bytes as the name has characters, which
                                        // is the whole name when every character is a single byte.
                                        byte[] data = new byte[devArr.device.getName().length()];
                                        System.arraycopy(strs, 0, data, 0, data.length);
                                        Message msg = Message.obtain();
                                        Bundle b = new Bundle();
                                        b.putByteArray("BLE_NAME", data);
                                        msg.setData(b);
                                        msg.what= BLE_MSG_DEVICE_DELETE;
                                        mMsgHandler.sendMessage(msg);
                                    }
                                }
                            }
                        }

                    } catch (Exception e) {
                    }
                }
            }
        }.start();
    }

    /**
     * Runs on myHandle's thread. The scan callback only posts messages here, so list bookkeeping
     * happens on this thread.
     */
    private void messageProcess(Message msg) {
        {
            Bundle b = msg.getData();
            switch (msg.what) {
                case MSG_SCAN_ENABLE: {
                    __scanEnable(true);
                }
                break;
                case MSG_SCAN_DISABLE: {
                    __scanEnable(false);
                }
                break;
                case MSG_RESCAN:{
                    // Both tasks are queued in order, so the stop always finishes before the
                    // matching start.
                    if(scanenable) {
                        __scanEnable(false);
                        __scanEnable(true);
                    }
                }
                break;
                // Sent by addDevice for a device that is already known. It finds the mLeDevices
                // entry with exactly this name and refreshes its countdown.
                case MSG_SCAN_RESULT: {
                    if (b != null) {
                        String devname = b.getString("BLE_NAME");
                        if (devname != null) {
                            for (int i = 0; i < mLeDevices.size(); i++) {
                                if (mLeDevices.get(i).device!=null) {
                                    if (mLeDevices.get(i).device.getName().equals(devname)) {
                                        if (mMsgHandler != null) {
                                            // A count below 1 means the aging thread has already
                                            // reported this device as deleted, so it is announced
                                            // again as found before the countdown is refreshed.
                                            if (mLeDevices.get(i).activeTicks<1) {

                                                byte[] strs = devname.getBytes();
                                                byte[] data = new byte[devname.length()];
                                                System.arraycopy(strs, 0, data, 0, data.length);
                                                Message msg_new = Message.obtain();
                                                Bundle b_new = new Bundle();
                                                b_new.putByteArray("BLE_NAME", data);
                                                msg_new.setData(b_new);
                                                msg_new.what = BLE_MSG_FIND_DEVICE;
                                                mMsgHandler.sendMessage(msg_new);

                                            }
                                        }
                                        // Back to the full 9 ticks; the break stops at the first
                                        // entry whose name matches.
                                        mLeDevices.get(i).activeTicks = BLE_ACTIVES;
                                        break;
                                    }
                                }
                            }
                            for (int i = 0; i < mLeDevices.size(); i++) {
                                if (mLeDevices.get(i).device.getName().substring(0, 16).equals(devname.substring(0, 16)))
                                {
                                    break;
                                }
                            }
                        }
                    }
                }
                break;
                // arg1 is the index that addDevice gave the device in arrayListDevice. The two
                // bounds checks cover the list having been cleared by ON_MSG_REMOVE between
                // posting and handling; the return leaves messageProcess before
                // super.handleMessage.
                case MSG_SCAN_RESULT_NEW: {
                    try {
                        if (arrayListDevice.size() < 1) return;
                        if (msg.arg1 >= arrayListDevice.size()) return;
                        BluetoothDevice dev = arrayListDevice.get(msg.arg1);
                        {
                            BluetoothDeviceArray arr = new BluetoothDeviceArray();
                            arr.device = dev;
                            arr.characteristic = null;
                            // The new entry starts with no write characteristic and a full
                            // countdown, and it is announced right away with BLE_MSG_FIND_DEVICE.
                            mLeDevices.add(arr);
                            arr.activeTicks = BLE_ACTIVES;
                            if (mMsgHandler != null) {

                                byte[] strs = dev.getName().getBytes();
                                byte[] data = new byte[dev.getName().length()];
                                System.arraycopy(strs, 0, data, 0, data.length);
                                Message msg_new = Message.obtain();
                                Bundle b_new = new Bundle();
                                b_new.putByteArray("BLE_NAME", data);
                                msg_new.setData(b_new);
                                msg_new.what = BLE_MSG_FIND_DEVICE;
                                mMsgHandler.sendMessage(msg_new);
                            }
                        }
                    }catch (Exception e){}
                }
                break;
                // Forgets every queued GATT object and known device, then asks for scanning again.
                // If the scan is still on, the enable task changes nothing, and each device seen
                // afterwards takes the new-device path and is announced again.
                case ON_MSG_REMOVE: {
                    Log.e("ON_MSG_REMOVE","ON_MSG_REMOVE");
                    try{
                        arrayListGatt.clear();
                    }catch (Exception e){

                    }
                    try{
                        arrayListDevice.clear();
                    }catch (Exception e){

                    }
                    try{
                        mLeDevices.clear();}catch (Exception e){

                    }
                    scanEnable(true);
                }
                break;

                case ON_MSG_DISCONNECT: {
                    Log.e("TAG","ON_MSG_DISCONNECT ");
                }
                break;
                case ON_MSG_DISCOVER_SERVICE: {


                    // Drains the queue. Each onServiceDiscover posts its own message, so a later
                    // message can find the queue already empty and do nothing.
                    while (arrayListGatt.size() > 0) {
                        if(mMsgHandler!=null){
                            mMsgHandler.sendEmptyMessage(BLE_MSG_FIND_SERVICE);
                        }
                        try {
                            // Blocks myHandle's thread for 200 ms per queued GATT object, which
                            // holds back any scan messages waiting behind this one.
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if(mMsgHandler!=null) {
                            synchronized (this) {
                                if(arrayListGatt.size() > 0 ) {
                                    // The services come from mBLE, not from the queued object;
                                    // that object is used for the descriptor writes and to find
                                    // the matching list entry by device.
                                    displayGattServices(mBLE.getSupportedGattServices(), arrayListGatt.get(0));
                                    arrayListGatt.remove(0);
                                }
                            }

                        }else{
                            // With no outward handler, the entry is dropped without parsing, so
                            // the loop still ends.
                            synchronized (this) {
                                arrayListGatt.remove(0);
                            }
                        }


                    }
                }
                break;

                default:
                    break;
            }
        }
    }



    // BLE服务关闭监听
    private BluetoothLeClass.OnDisconnectListener mOnServiceDisconnect = new BluetoothLeClass.OnDisconnectListener() {
        @Override
        public void onDisconnect(BluetoothGatt gatt) {
            Log.e("BLE", "OnDisconnectListener");
            if(mMsgHandler!=null){
                mMsgHandler.sendEmptyMessage(BLE_MSG_DISCONNECT);

            }
            connectBluetoothDevice = null;
            mBLE.close();
        }
    };

    // BLE服务广播监听
    private BluetoothLeClass.OnServiceDiscoverListener mOnServiceDiscover = new BluetoothLeClass.OnServiceDiscoverListener() {
        @Override
        public void onServiceDiscover(BluetoothGatt gatt) {
            // Called from the GATT callback. The object is added under the same SYWBle lock that
            // the drain loop uses, and the parsing is handed to myHandle.
            if(gatt!=null) {
                synchronized (SYWBle.this) {
                    arrayListGatt.add(gatt);
                }
                myHandle.sendEmptyMessage(ON_MSG_DISCOVER_SERVICE);
            }
        }
    };

    // BLE收发数据监听
    private BluetoothLeClass.OnDataAvailableListener mOnDataAvailable = new BluetoothLeClass.OnDataAvailableListener() {
        // BLE数据返回
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // The raw value and its length go to SmartDoorCtrl.bleRecvPacket together with the
            // outward handler; reads and notifications take the same path.
            byte[] result = characteristic.getValue();
            if (mMsgHandler != null) {

                SmartDoorCtrl.bleRecvPacket(result, result.length, mMsgHandler);

            }

        }

        // BLE写入数据回调
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (mMsgHandler != null) {
                // Status 0 is success for GATT operations; the failure count stops growing at 5.
                if (status != 0) {
                    if (resendCnt<5 )resendCnt++;

                } else if (status == 0) {
                    resendCnt = 0;
                }
            }

        }

        // BLE通知数据返回
        @Override
        public void onCharacteristicRecved(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            // Notification payloads are handled exactly like read results.
            byte[] result = characteristic.getValue();

            if (mMsgHandler != null) {

                SmartDoorCtrl.bleRecvPacket(result, result.length, mMsgHandler);

            }

        }
    };

    /**
     * One scanned device: characteristic stays null until service discovery finds the write point,
     * and activeTicks is the countdown kept by the aging thread.
     */
    public class BluetoothDeviceArray {
        public BluetoothDevice device;
        public BluetoothGattCharacteristic characteristic;
        public int activeTicks;
    }

    /**
     * Stores the characteristic on the first entry whose device equals the given one; a device
     * with no entry is left as it is.
     */
    public void setWritePoint(BluetoothDevice device, BluetoothGattCharacteristic point, boolean isread) {
        for (int i = 0; i < mLeDevices.size(); i++) {
            if (mLeDevices.get(i).device.equals(device)) {
                mLeDevices.get(i).characteristic = point;
                break;
            }
        }
    }
    /**
     * Removes the first entry with exactly this name. It also drops the device from
     * arrayListDevice, so its next sighting is treated as new and announced again.
     */
    public void removeDevice(String name)
    {
        for (int i = 0; i < mLeDevices.size(); i++) {
            if (mLeDevices.get(i).device.getName().equals(name)) {
                if (arrayListDevice.size() > 0) {
                    if (arrayListDevice.contains(mLeDevices.get(i).device)) {
                        arrayListDevice.remove(mLeDevices.get(i).device);
                    }
                }
                mLeDevices.remove(i);
                break;
            }
        }
    }
    /**
     * Called from the scan callback. Only names of 16 or 17 characters are kept. An unseen device
     * is appended and its index posted, for example a first device gets arg1 0; a known device
     * posts its name so its countdown is refreshed.
     */
    public void addDevice(BluetoothDevice device)
    {
        if(device==null)return;
        String Name = device.getName().toString();
        if(Name!=null) {
            int lens = Name.length();
            if (lens == 16 || lens == 17) {
                // contains relies on BluetoothDevice.equals, so the same device reporting a new
                // name is still treated as known.
                if (!arrayListDevice.contains(device)) {
                    arrayListDevice.add(device);
                    Message msg = Message.obtain();
                    msg.what = SYWBle.MSG_SCAN_RESULT_NEW;
                    msg.arg1 = arrayListDevice.size() - 1;
                    myHandle.sendMessage(msg);

                }else{
                    Message msg = Message.obtain();
                    Bundle b = new Bundle();
                    b.putString("BLE_NAME", Name);
                    msg.setData(b);
                    msg.what = MSG_SCAN_RESULT;
                    myHandle.sendMessage(msg);

                }
            }
        }



    }
    /**
     * BLE扫描回调
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            try {
                // A quick length filter before addDevice applies the exact 16-or-17 rule; a device
                // with a null name throws here and is skipped by the catch.
                if (device.getName().length() > 15)
                {
                    SYWBle.this.addDevice(device);

                }
            } catch (Exception ex) {
            }
        }
    };

    /**
     * Requests are posted to myHandle so they are handled in order with the other messages. The
     * scan is actually started or stopped on a separate thread, one request after another.
     */
    public void scanEnable(boolean enable) {


        if (enable ) {
            myHandle.sendEmptyMessage(SYWBle.MSG_SCAN_ENABLE);
        } else {
            myHandle.sendEmptyMessage(SYWBle.MSG_SCAN_DISABLE);
        }
    }

    /**
     * Each call queues a task. The scanenable check makes a second enable or disable in a row do
     * nothing, so MSG_RESCAN's stop-then-start pair leaves scanning on.
     */
    private void __scanEnable(boolean enable) {
        scanQueue.addTask(new Runnable() {

            @Override
            public void run() {
                 synchronized (this) {
                    if (enable) {
                            if (!scanenable) {

                                mBluetoothAdapter.startLeScan(mLeScanCallback);
                                scanenable = true;
                            }

                    } else {
                        if (scanenable) {
                            mBluetoothAdapter.stopLeScan(mLeScanCallback);
                            scanenable = false;
                        }
                    }
                }
            }
        }, null);

    }

    /**
     * Acts only when connect has selected a device, and clears the selection; the return value is
     * true in every case.
     */
    public boolean disconnect() {
        if (connectBluetoothDevice != null) {
            mBLE.disconnect();
            connectBluetoothDevice = null;
        }
        return true;

    }

    /**
     * Exact name match against the first entry with a non-null name; returns null for a null name
     * or when nothing matches.
     */
    public String getAddress(String devName) {
        if (devName == null) {
            return null;
        }
        if (mLeDevices != null) {
            for (int i = 0; i < mLeDevices.size(); i++) {
                if (mLeDevices.get(i).device.getName() != null
                        && mLeDevices.get(i).device.getName().toString().equals(devName)) {
                    return mLeDevices.get(i).device.getAddress().toString();
                }
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Drops any current link first, then matches on the first 16 characters only. A 17-character
     * stored name thus matches a 16-character request with the same start, and the first match in
     * list order wins.
     */
    public boolean connect(String devName) {
        boolean ret = false;

        disconnect();

        if (devName == null) {
            return false;
        }

        if (mLeDevices == null) {
            return false;
        }
        // Names shorter than 16 characters can't be cut to the 16-character prefix used for the
        // match.
        if (devName.length() < 16) {
            return false;
        }
        String subName = devName.substring(0, 16);

        for (int i = 0; i < mLeDevices.size(); i++) {
            if (mLeDevices.get(i).device.getName() != null) {
                // Entries added through addDevice have names of 16 or 17 characters, so this cut
                // stays in range for them.
                String thisSuName = mLeDevices.get(i).device.getName().toString().substring(0, 16);
                if (thisSuName.equals(subName)) {
                    try {
                        // The entry is selected before the attempt, so it stays selected even when
                        // mBLE.connect returns false.
                        connectBluetoothDevice = mLeDevices.get(i);
                        ret = mBLE.connect(mLeDevices.get(i).device.getAddress().toString());
                        return ret;
                    } catch (Exception ex) {
                        ret = false;
                    }
                }
            }

        }
        return ret;


    }

    /**
     * Parses only services whose UUID starts with Service_HeartRate_UUID. Characteristics that can
     * notify get notifications switched on, and the characteristic whose UUID starts with 00002a3a
     * becomes the write point for sendData.
     */
    private void displayGattServices(List<BluetoothGattService> gattServices, BluetoothGatt gatt) {
        // Loops through available GATT Services.
        for (BluetoothGattService gattService : gattServices) {
            if (gattService.getUuid().toString().substring(0, 8).equals(Service_HeartRate_UUID)) {

                List<BluetoothGattCharacteristic> gattCharacterisitcList = gattService
                        .getCharacteristics();

                // Loops through available Characteristics.
                for (BluetoothGattCharacteristic gattCharacteristic : gattCharacterisitcList) {
                    final BluetoothGattCharacteristic myGattCharacteristic = gattCharacteristic;
                    int chProperty = myGattCharacteristic.getProperties();

                    // Turns notification on locally, then writes the enable value into every
                    // descriptor of that characteristic, one write after another.
                    if ((chProperty & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                        mBLE.setCharacteristicNotification(myGattCharacteristic, true);

                        List<BluetoothGattDescriptor> listGattDescriptor = gattCharacteristic
                                .getDescriptors();
                        if (listGattDescriptor != null && listGattDescriptor.size() > 0) {
                            for (BluetoothGattDescriptor bluetoothGattDescriptor : listGattDescriptor) {
                                bluetoothGattDescriptor
                                        .setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                gatt.writeDescriptor(bluetoothGattDescriptor);

                            }
                        }
                    }
                    if ((chProperty & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {

                        Log.e("SYWBLE", "PROPERTY_READ:" + myGattCharacteristic.getUuid().toString());
                    }


                    String strCharacteristic = myGattCharacteristic.getUuid().toString().substring(0, 8);

                    if (strCharacteristic.equals("00002a3a")) {
                        Log.e("SYWBLE", "WRITE_TYPE_NO_RESPONSE:" + myGattCharacteristic.getUuid().toString());

                        // Writes to this characteristic don't wait for an acknowledgement, which
                        // is why sendData can send pieces with short pauses.
                        gattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                        setWritePoint(gatt.getDevice(), myGattCharacteristic, false);
                        if(mMsgHandler!=null){


                            // The 50 ms delay lets the write point be stored before the outward
                            // handler reacts to BLE_MSG_FIND_CTRLPOINT; the handler is checked
                            // again at run time because setHandler may have replaced it.
                            mMsgHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if(mMsgHandler!=null){
                                        mMsgHandler.sendEmptyMessage(BLE_MSG_FIND_CTRLPOINT);
                                    }

                                }
                            }, 50);

                        }

                    }
                }

            }
        }
    }


    /**
     * Returns true only when the local switch succeeds and the descriptor write is started. It
     * returns false for null arguments or a missing descriptor.
     */
    private boolean enableNotification(boolean enable, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        boolean success = false;
        if (gatt != null && characteristic != null) {
            if (gatt.setCharacteristicNotification(characteristic, enable)) {
                // The UUID is the standard client characteristic configuration descriptor, which a
                // peripheral reads to decide whether to send notifications.
                BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                if (clientConfig != null) {
                    if (enable) {
                        //使能通知
                        clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    }
                    else {
                        //不使能通知
                        clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    }
                    success = gatt.writeDescriptor(clientConfig);
                }
            }
        }
        return success;
    }

    /**
     * Sends again through the same path, with the same return codes as sendData.
     */
    private int resendData(byte[] Data) {
        return sendData(Data);
    }

    /**
     * Writes one packet to the selected device's write point and blocks the caller. It returns 0
     * on success, or -1 when no device or characteristic is selected or all ten write attempts
     * fail.
     */
    private int sendData(byte[] Data) {
        synchronized (this) {
        boolean isW = false;
        resendCnt = 0;
        if (connectBluetoothDevice == null) {
            Log.e("TAG","connectBluetoothDevice == null");
            return -1;
        }
        if (connectBluetoothDevice.characteristic == null) {
            Log.e("TAG","connectBluetoothDevice.characteristic == null");
            return -1;
        }

        connectBluetoothDevice.characteristic.setValue(Data);
        // Up to ten tries 100 ms apart. Traced: failures at i = 0 to 8 just sleep; a failure at i
        // = 9 sleeps once more and then returns -1, so the worst case is about one second.
        for (int i = 0; i < 10; i++) {
            isW = mBLE.writeCharacteristic(connectBluetoothDevice.characteristic);
            if (isW) {
                break;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (i > 8) {
                return -1;
            }

        }
        // A 40 ms pause after each accepted write spaces the packets of a multi-piece command.
        try {
            Thread.sleep(40);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return 0;
            }
    }

    /**
     * Builds the password, SSID, Wi-Fi password and BSSID payload. The password goes first with no
     * length byte, and each other field gets a one-byte length prefix, hence the +3. Example:
     * lengths 6, 4, 8 and 6 give a 27-byte payload.
     */
    public int doorwayCommandSetPwdSSIDPWD(byte[] pwd, byte[] ssid, byte[] wifipwd,byte[] bssid) {
        byte[] comandBuffer = new byte[192];
        byte[] strbuf = new byte[pwd.length+ssid.length+wifipwd.length+bssid.length+3];
        int idx=0;
        System.arraycopy(pwd, 0, strbuf, idx, pwd.length);
        idx+=pwd.length;
        strbuf[idx++]=(byte)ssid.length;
        System.arraycopy(ssid, 0, strbuf, idx, ssid.length);
        idx+=ssid.length;
        strbuf[idx++]=(byte)wifipwd.length;
        System.arraycopy(wifipwd, 0, strbuf, idx, wifipwd.length);
        idx+=wifipwd.length;
        strbuf[idx++]=(byte)bssid.length;
        System.arraycopy(bssid, 0, strbuf, idx, bssid.length);
        // Fills the 192-byte buffer with the full command and returns its length, which drives the
        // split below.
        int lens = SmartDoorCtrl.bleMakeSetPwdCommandEx(comandBuffer,strbuf);
        int numsend = 0;
        int writelen = 0;
        while (lens > 0) {
            byte[] ndata,pkbuf;
            int slen;
            slen = lens;
            // Pieces are at most 19 bytes. Traced: a 45-byte command goes out as 19, 19 and 7
            // bytes; only the first piece is built with true, so the packet builder can mark where
            // the command starts.
            if (lens > 19) slen = 19;
            lens -= slen;
            pkbuf = new byte[slen];
            System.arraycopy(comandBuffer, writelen, pkbuf, 0, slen);
            writelen += slen;
            ndata = SmartDoorCtrl.bleMakePacket(numsend == 0, pkbuf, slen);
            numsend++;
            // Stops at the first failed piece; pieces already written are not taken back.
            if (sendData(ndata) != 0) return -1;
        }
        return 0;
    }




    /**
     * Same layout as the four-field version without the BSSID, so only two length bytes are added.
     */
    public int doorwayCommandSetPwdSSIDPWD(byte[] pwd, byte[] ssid, byte[] wifipwd) {
        byte[] comandBuffer = new byte[192];
        byte[] strbuf = new byte[pwd.length+ssid.length+wifipwd.length+2];
        int idx=0;
        System.arraycopy(pwd, 0, strbuf, idx, pwd.length);
        idx+=pwd.length;
        strbuf[idx++]=(byte)ssid.length;
        System.arraycopy(ssid, 0, strbuf, idx, ssid.length);
        idx+=ssid.length;
        strbuf[idx++]=(byte)wifipwd.length;
        System.arraycopy(wifipwd, 0, strbuf, idx, wifipwd.length);
        int lens = SmartDoorCtrl.bleMakeSetPwdCommandEx(comandBuffer,strbuf);
        int numsend = 0;
        int writelen = 0;
        while (lens > 0) {
            byte[] ndata,pkbuf;
            int slen;
            slen = lens;
            if (lens > 19) slen = 19;
            lens -= slen;
            pkbuf = new byte[slen];
            System.arraycopy(comandBuffer, writelen, pkbuf, 0, slen);
            writelen += slen;
            ndata = SmartDoorCtrl.bleMakePacket(numsend == 0, pkbuf, slen);
            numsend++;
            if (sendData(ndata) != 0) return -1;
        }
        return 0;
    }


    /**
     * The set-password command is built in a 64-byte buffer and sent as 19-byte pieces, like the
     * other commands.
     */
    public int doorwayCommandSetPwd(byte[] pwd) {
        byte[] comandBuffer = new byte[64];
        int lens = SmartDoorCtrl.bleMakeSetPwdCommand(comandBuffer, pwd);
        int numsend = 0;
        int writelen = 0;
        while (lens > 0) {
            byte[] ndata,pkbuf;
            int slen;
            slen = lens;
            if (lens > 19) slen = 19;
            lens -= slen;
            pkbuf = new byte[slen];
            System.arraycopy(comandBuffer, writelen, pkbuf, 0, slen);
            writelen += slen;
            ndata = SmartDoorCtrl.bleMakePacket(numsend == 0, pkbuf, slen);
            numsend++;
            if (sendData(ndata) != 0) return -1;
        }
        return 0;
    }

    public int doorwayCommandGetStatus() {
        byte[] comandBuffer = new byte[64];
        // The status command comes back as its own array; it is copied into a 64-byte buffer, so
        // an array longer than 64 bytes would make the copy throw.
        byte[] data = SmartDoorCtrl.bleMakeReadDoorStatus();
        int lens = data.length;
        System.arraycopy(data, 0, comandBuffer, 0, lens);
        int numsend = 0;
        int writelen = 0;
        while (lens > 0) {
            byte[] ndata, pkbuf;
            int slen;
            slen = lens;
            if (lens > 19) slen = 19;
            lens -= slen;
            pkbuf = new byte[slen];
            System.arraycopy(comandBuffer, writelen, pkbuf, 0, slen);
            writelen += slen;
            ndata = SmartDoorCtrl.bleMakePacket(numsend == 0, pkbuf, slen);
            numsend++;
            if (sendData(ndata) != 0) return -1;
        }
        return 0;
    }

    /**
     * Builds the key request into a 64-byte buffer and sends it with the same split and
     * stop-on-failure rule.
     */
    public int doorwayGetkeyCommand() {
        byte[] comandBuffer = new byte[64];
        int lens = SmartDoorCtrl.bleMakeCommandRequestKey(comandBuffer);
        int numsend = 0;
        int writelen = 0;
        while (lens > 0) {
            byte[] ndata, pkbuf;
            int slen;
            slen = lens;
            if (lens > 19) slen = 19;
            lens -= slen;
            pkbuf = new byte[slen];
            System.arraycopy(comandBuffer, writelen, pkbuf, 0, slen);
            writelen += slen;
            ndata = SmartDoorCtrl.bleMakePacket(numsend == 0, pkbuf, slen);
            numsend++;
            if (sendData(ndata) != 0) return -1;
        }
        return 0;
    }

    /**
     * Wraps the single command byte with bleMakeSecureCommand and sends the result in 19-byte
     * pieces, returning -1 if any piece fails.
     */
    public int doorwayCommand(byte cmd) {
        byte[] comandBuffer = new byte[64];
        int lens = SmartDoorCtrl.bleMakeSecureCommand(comandBuffer, cmd);
        int numsend = 0;
        int writelen = 0;
        while (lens > 0) {
            byte[] ndata,pkbuf;
            int slen;
            slen = lens;
            if (lens > 19) slen = 19;
            lens -= slen;
            pkbuf = new byte[slen];
            System.arraycopy(comandBuffer, writelen, pkbuf, 0, slen);
            writelen += slen;
            ndata = SmartDoorCtrl.bleMakePacket(numsend == 0, pkbuf, slen);
            numsend++;
            if (sendData(ndata) != 0) return -1;
        }
        return 0;
    }


}
