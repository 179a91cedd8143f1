/*
 * Shows a grid with one cell for each client in the shared SSUDPClientGroup and reacts to client
 * events through one static Handler, mhandler. onCreateView and onResume register mhandler with
 * each client and with the SYWBle scanner, so network notifications, stream data, alarm posts and
 * Bluetooth discoveries arrive as Messages that messageProcess dispatches on msg.what. Most cases
 * update fields on the matching client and then call notifyDataSetChanged so the grid redraws.
 * Notify payloads go on to notifyProcess, which parses them into sub-device, info or push data and
 * may open the update screen or raise a vibration and sound alert. onPause detaches the handler
 * from the scanner and stops scanning until onResume attaches both again.
 */
package www.glinkwin.com.glink.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import www.doorway.com.omker.R;
import www.glinkwin.com.glink.BleDoor.TX433;
import www.glinkwin.com.glink.SYWBle.SYWBle;
import www.glinkwin.com.glink.database.DataBase;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ssudp.SSUDPClientNotify;
import www.glinkwin.com.glink.ssudp.SSUDPConst;
import www.glinkwin.com.glink.ssudp.SSUDPUpdate;
import www.glinkwin.com.glink.ui_adapter.ZTCameraGridViewAdapter;

public class ZTCameraGridViewList extends Fragment {
    private GridView listView;
    /**
     * A message with this code carries the alarming device's id under "alarmcid" in its data
     * bundle.
     */
    public static final int MSG_ALARM = 4096;
    private BaseAdapter adapter;
    private SSUDPClientGroup ssudpClientGroup;
    AppUpdate appUpdate;
    private SYWBle ble;
    private SSUDPUpdate ssudpUpdate;
    /**
     * Lets only one firmware update check run at a time. notifyProcess sets it before isNeedUpdate
     * and clears it only when no update is needed, so once UpdateApp is started it stays true
     * until onCreateView resets it.
     */
    private boolean isUpdate = false;
    private List<Map<String, Object>> cam_list;
    /**
     * One parser is reused for every notify payload. byte2member overwrites its fields on each
     * call, so they are valid only during a single notifyProcess run.
     */
    SSUDPClientNotify notify;
    /**
     * Player for the alert sound. It is null after onDestroyView, and notifyProcess checks for
     * that before vibrating or ringing.
     */
    MediaPlayer mp;
    /**
     * Public and static, so any class can post to it, for example with MSG_ALARM. Each
     * onCreateView replaces it with a new handler bound to the newest fragment instance.
     */
    public static Handler mhandler = null;

    public ZTCameraGridViewList() {

    }

    /**
     * Runs through mhandler and picks the action by msg.what. Codes 0 and SSUDP_MSG_EVENT only
     * redraw. Code 1 opens SmartDoorFunctionDlg for grid position arg1. Code 2 passes the "notify"
     * bytes and client index arg1 to notifyProcess. Code 3 shows the update prompt. The alarm and
     * BLE cases match a device id against the client list.
     */
    private void messageProcess(Message msg) {
        Intent intent;
        SSUDPClient bleClient;
        String strcid = null;
        Bundle bundle = msg.getData();
        switch (msg.what) {
            case 0:
                adapter.notifyDataSetChanged();
                break;
            case 1: {
                intent = new Intent(getContext(), SmartDoorFunctionDlg.class);
                intent.putExtra("device_position", msg.arg1);
                startActivityForResult(intent, 0);
            }
            break;
            case 2: {
                byte[] buffer = bundle.getByteArray("notify");
                notifyProcess(buffer, msg.arg1);
            }
            break;

            case 3: {
                showUpdateDialog();
            }
            break;
            case SSUDPConst.SSUDP_MSG_STREAM: {
                byte[] buffer = bundle.getByteArray("stream");
                if (msg.arg1 < ssudpClientGroup.clientArrayList.size()) {
                    int lens = buffer.length;
                    if (buffer[0] == 96 && lens == 16) {
                    }
                }
            }
            break;
            case SSUDPConst.SSUDP_MSG_EVENT: {
                adapter.notifyDataSetChanged();
            }
            break;
            case MSG_ALARM: {
                if (bundle != null) {
                    strcid = bundle.getString("alarmcid");
                    if (strcid != null) {
                        // Marks every client whose device id equals the alarm id, not only the
                        // first one, and then redraws once after the loop.
                        for (int i = 0; i < ssudpClientGroup.clientCounts(); i++) {
                            bleClient = ssudpClientGroup.clientArrayList.get(i);
                            Log.e(strcid, bleClient.device.strcid);
                            if (strcid.equals(bleClient.device.strcid)) {
                                bleClient.device.strAlarmTitle = "(Alarm!)";
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
            // The advertised name is cut to its first 16 characters before comparing. So
            // "ABCDEFGHIJKLMNOPQR" matches a client whose clientCfg.strcid is "ABCDEFGHIJKLMNOP".
            // Only the first match is flagged as connected.
            case SYWBle.BLE_MSG_FIND_DEVICE:
                if (bundle != null)
                    if (bundle.getByteArray("BLE_NAME") != null) {
                        strcid = new String(bundle.getByteArray("BLE_NAME"));
                        if (strcid.length() > 16) {
                            strcid = strcid.substring(0, 16);
                        }
                        for (int i = 0; i < ssudpClientGroup.clientCounts(); i++) {
                            bleClient = ssudpClientGroup.clientArrayList.get(i);
                            if (strcid.equals(bleClient.clientCfg.strcid)) {
                                bleClient.bleDevice.bleConnected = true;
                                bleClient.bleDevice.strstatus = getString(R.string.str_blefinddevice);
                                adapter.notifyDataSetChanged();
                                break;
                            }
                        }
                    }
                break;
            // Uses the same 16-character trimming as discovery but compares against device.strcid.
            // The first match is marked disconnected and its status is set to a single space.
            case SYWBle.BLE_MSG_DEVICE_DELETE:

                strcid = new String(bundle.getByteArray("BLE_NAME"));
                if (strcid.length() > 16) {
                    strcid = strcid.substring(0, 16);
                }
                for (int i = 0; i < ssudpClientGroup.clientCounts(); i++) {
                    bleClient = ssudpClientGroup.clientArrayList.get(i);
                    if (strcid.equals(bleClient.device.strcid)) {
                        bleClient.bleDevice.bleConnected = false;
                        bleClient.bleDevice.strstatus = " ";
                        adapter.notifyDataSetChanged();
                        break;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Order matters here: mhandler must exist before it is registered with the clients, copied
     * into the adapter by newAdapter and handed to the BLE scanner.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        notify = new SSUDPClientNotify();
        isUpdate = false;
        ssudpUpdate = SSUDPUpdate.getInstance();

        mp = new MediaPlayer();

        // This Handler binds to the looper of the thread running onCreateView, the main thread, so
        // every message is handled there whichever thread posted it.
        mhandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                messageProcess(msg);
                super.handleMessage(msg);
            }
        };

        isUpdate = false;

        View view = inflater.inflate(R.layout.cameragridview, container, false);

        ssudpClientGroup = SSUDPClientGroup.getInstance();

        for (int i = 0; i < ssudpClientGroup.clientCounts(); i++) {
            SSUDPClient bleClient = ssudpClientGroup.clientArrayList.get(i);
            bleClient.registerMsgHandle(mhandler);
        }

        for (int i = 0; i < ssudpClientGroup.clientCounts(); i++) {
            ssudpClientGroup.clientArrayList.get(i).processStream(3);
        }

        listView = (GridView) view.findViewById(R.id.camGridView);
        adapter = newAdapter();
        listView.setAdapter(adapter);

        ble = SYWBle.getInstance(getContext());
        ble.setHandler(mhandler);
        ble.scanEnable(true);

        return view;
    }

    /** The grid's adapter, which posts message 1 with the position to mhandler. */
    protected BaseAdapter newAdapter() {
        ZTCameraGridViewAdapter adapter = new ZTCameraGridViewAdapter(getActivity(), null);
        // The adapter keeps the handler that exists at this moment. A later onCreateView builds a
        // new adapter that holds the new handler.
        adapter.handler = mhandler;
        return adapter;
    }

    /**
     * The dialog cannot be cancelled, so it closes only through a button. OK starts the download
     * of appUpdate.appUrl only when external storage is mounted and otherwise just closes. Cancel
     * only closes the dialog.
     */
    private void showUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setTitle("APP更新");
        builder.setMessage("有新版本:" + appUpdate.appVer + " 可以更新,需要更新吗?");
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.str_ok),
                new android.content.DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog,
                                        int which) {
                        String state = Environment.getExternalStorageState();
                        if (state.equals(Environment.MEDIA_MOUNTED)) {
                            appUpdate.downFile(appUpdate.appUrl);
                        }
                    }
                });
        builder.setNegativeButton(getString(R.string.str_cancle),
                new android.content.DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog,
                                        int which) {
                    }
                });
        builder.create().show();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The handler is cleared before scanning stops, so no discovery message reaches the paused
        // fragment. onResume restores both.
        ble.setHandler(null);
        ble.scanEnable(false);
    }

    @Override
    public void onResume() {
        // Fetches the group again and registers mhandler with every client currently in it, so
        // clients added while the fragment was paused also report here.
        super.onResume();
        int i;
        SSUDPClient bleClient;
        ssudpClientGroup = SSUDPClientGroup.getInstance();
        for (i = 0; i < ssudpClientGroup.clientCounts(); i++) {
            bleClient = ssudpClientGroup.clientArrayList.get(i);
            bleClient.registerMsgHandle(mhandler);
        }
        ble.setHandler(mhandler);
        ble.scanEnable(true);
        adapter.notifyDataSetChanged();
        Log.e("main", "onResume end");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The player made in onCreateView goes with its view; notifyProcess skips the alert while
        // mp is null.
        mp.release();
        mp = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("main", "onActivityResult");
        // Ignores requestCode. For result code 32768, each client's localMsgid is set to
        // remoteMsgid, which brings the count notifyProcess shows to zero. Every client is then
        // given mhandler again before the grid redraws.
        for (int i = 0; i < SSUDPClientGroup.clientArrayList.size(); i++) {
            SSUDPClient ssudpClient = SSUDPClientGroup.clientArrayList.get(i);
            if (resultCode == 32768)
                ssudpClient.device.localMsgid = ssudpClient.device.remoteMsgid;
            ssudpClient.registerMsgHandle(mhandler);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Decodes one notify payload for the client at index selmsg and drops indexes past the end of
     * the list. byte2member fills cmd, msgOffset, msgLens and msgid, and cmd selects the branch
     * that reads the payload slice.
     */
    void notifyProcess(byte[] buffer, int selmsg) {

        if (selmsg >= ssudpClientGroup.clientArrayList.size())
            return;


        SSUDPClient bleClient = ssudpClientGroup.clientArrayList.get(selmsg);
        notify.byte2member(buffer, buffer.length);
        // sub-device list
        if (notify.cmd == SSUDPConst.MSG_NOTIFY_SUBDEV) {
            TX433 tx433 = new TX433();
            // If the payload fails to parse, tx433 is cleared rather than left holding the
            // previous sub-device list.
            if (tx433.parseSubdeviceNotify(buffer, notify.msgOffset, notify.msgLens))
                bleClient.tx433 = tx433;
            else
                bleClient.tx433 = null;

        // device info: lens angle, firmware version and message id
        } else if (notify.cmd == SSUDPConst.MSG_NOTIFY_INFO) {
            // A lens angle that is not a valid number is stored as 0, and the rest of the info
            // handling still runs.
            try {
                bleClient.device.lensAngle = ssudpUpdate.getLensAngle(notify.buffer, notify.msgOffset, notify.msgLens);
            } catch (NumberFormatException e) {
                bleClient.device.lensAngle = 0;
            }

            // Locks on the fragment so only one client at a time can claim the update check. The
            // version is still recorded for every client, whether or not the check ran.
            synchronized (this) {
                if (!isUpdate) {
                    isUpdate = true;
                    ssudpUpdate.context = getContext();
                    ssudpUpdate.mClient = bleClient;
                    if (ssudpUpdate.isNeedUpdate(notify.buffer, notify.msgOffset, notify.msgLens) == true) {
                        startActivity(new Intent(getContext(), UpdateApp.class));
                    } else {
                        isUpdate = false;
                    }
                }
                bleClient.device.version = "" + ssudpUpdate.getVersion(notify.buffer, notify.msgOffset, notify.msgLens);
            }

            bleClient.device.remoteMsgid = notify.msgid;
            // Local id 0, or a local id above the remote one, is replaced by the remote id and
            // saved as "msgid=N". A remote id above a nonzero local id is left as it is, and that
            // gap becomes the alert count.
            if (bleClient.device.localMsgid > bleClient.device.remoteMsgid ||
                    bleClient.device.localMsgid == 0) {
                bleClient.device.localMsgid = bleClient.device.remoteMsgid;
                DataBase.getInstance().updateDevice(bleClient.clientCfg.strcid,
                        String.format("msgid=%d", bleClient.device.localMsgid));
            }
            // The redraw is queued before the early return, so a new version or lens angle shows
            // even when there is nothing to alert.
            mhandler.sendEmptyMessage(0);
            if (bleClient.device.remoteMsgid == bleClient.device.localMsgid)
                return;
            if (bleClient.device.remoteMsgid < bleClient.device.localMsgid)
                bleClient.device.remoteMsgid = bleClient.device.localMsgid;
            // With local 5 and remote 8, msgcnt is 3 and the title becomes the str_alarmtitle text
            // followed by "3]". With local 0 and remote 8, local was set to 8 above, so the method
            // returned earlier.
            int msgcnt = bleClient.device.remoteMsgid - bleClient.device.localMsgid;
            if (msgcnt > 0)
                bleClient.device.strAlarmTitle = getString(R.string.str_alarmtitle) + msgcnt + "]";
            else
                bleClient.device.strAlarmTitle = "";
            try {
                if (mp != null) {

                    Vibrator vib = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                    // Durations in milliseconds alternate between off and on, starting with a 500
                    // ms pause. The repeat index -1 plays the pattern once.
                    long[] pattern = {500, 1000, 500, 1000, 500, 1000, 500, 1000, 500};
                    vib.vibrate(pattern, -1);
                    // The shared player is stopped and reset before each alert so setDataSource,
                    // which needs an idle player, succeeds even if the previous sound is still
                    // playing.
                    if (mp.isPlaying())
                        mp.stop();
                    mp.reset();

                    Uri uri;

                    // Plays the system default notification sound. If loading it fails, the
                    // IOException is swallowed, but the vibration has already started.
                    uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    mp.setDataSource(getContext(), uri);
                    mp.prepare();
                    mp.start();
                }
            } catch (IOException ignored) {
            }

        } else if (notify.cmd == SSUDPConst.MSG_NOTIFY_PUSH) {
            if (mp != null) {
            }
        }
    }

}
