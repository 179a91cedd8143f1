/*
 * Shows the device list in a grid and funnels every event for it through one Handler, mhandler,
 * which is created in onCreateView and handed to each SSUDP client, the BLE scanner, the adapter
 * and AppUpdate. messageProcess dispatches on msg.what: notify packets go to notifyProcess, BLE
 * messages flag the matching client, alarms mark a title, and three large codes open a screen for
 * the grid position in arg1. notifyProcess keeps each client's local and remote message ids and
 * runs one firmware update check at a time. onResume and onActivityResult re-register mhandler
 * with every client, and onPause detaches it from BLE.
 */
package www.glinkwin.com.glink.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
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
import android.widget.GridView;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import www.doorway.com.omker.R;
import www.glinkwin.com.glink.BleDoor.TX433;
import www.glinkwin.com.glink.SYWBle.SYWBle;
import www.glinkwin.com.glink.SYWMedia.SYWMediaPlayer;
import www.glinkwin.com.glink.database.DataBase;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ssudp.SSUDPClientNotify;
import www.glinkwin.com.glink.ssudp.SSUDPConst;
import www.glinkwin.com.glink.ssudp.SSUDPUpdate;
import www.glinkwin.com.glink.ui_adapter.CameraGridViewAdapterCalimet;

public class CameraGridViewListCalimet extends Fragment{

    /**
     * Handled in messageProcess by reading the "alarmcid" string from the message bundle.
     */
    public static final int MSG_ALARM = 0x1000;

    private SSUDPClientGroup ssudpClientGroup;
    private SSUDPUpdate ssudpUpdate;
    /**
     * Lets only one firmware check run at a time in notifyProcess. It is set before isNeedUpdate
     * and cleared only when no update is needed, so after UpdateApp is launched no further check
     * runs until onCreateView resets it.
     */
    private boolean isUpdate=false;
    SSUDPClientNotify notify;

    AppUpdate appUpdate;
    /**
     * Static so other code can post to the current fragment; each onCreateView replaces it, and
     * since it is built there with no looper argument it runs on the main thread.
     */
    public static Handler mhandler = null;

    private CameraGridViewAdapterCalimet adapter;
    MediaPlayer mp;

    private List<Map<String, Object>> cam_list;
    private GridView listView;
    private SYWBle ble;

    /**
     * Runs for every message posted to mhandler; each case that changes client state ends with
     * adapter.notifyDataSetChanged so the grid redraws.
     */
    private void messageProcess(Message msg){
        Bundle bundle = msg.getData();
        switch (msg.what) {

            case 0:
                adapter.notifyDataSetChanged();
                break;

            case 2:
                byte[] buffer = bundle.getByteArray("notify");

                notifyProcess(buffer, msg.arg1);
                break;

            case 3: // app ver :
                showUpdateDialog();
                break;


            case SYWBle.BLE_MSG_DEVICE_DELETE://0x5f
                // BLE names are cut to their first 16 characters before matching, so a
                // 20-character name matches a client whose strcid equals its first 16 characters.
                String strcid = new String(bundle.getByteArray("BLE_NAME"));
                if(strcid.length()>16)strcid=strcid.substring(0,16);

                for(int i=0;i<ssudpClientGroup.clientCounts();i++) {
                    SSUDPClient client = ssudpClientGroup.clientArrayList.get(i);
                    if(strcid.equals(client.device.strcid)) {
                        client.bleDevice.bleConnected=false;
                        client.bleDevice.strstatus=" ";
                        adapter.notifyDataSetChanged();
                        break;
                    }
                }

                break;


            case SYWBle.BLE_MSG_FIND_DEVICE://0x60 ble device found
                // Guards against a find message posted without a name; the delete case above has
                // no such check.
                if(bundle!=null&&bundle.getByteArray("BLE_NAME")!=null){

                    strcid = new String(bundle.getByteArray("BLE_NAME"));
                    if(strcid.length()>16)strcid=strcid.substring(0,16);

                    for(int i=0;i<ssudpClientGroup.clientCounts();i++) {
                        SSUDPClient client = ssudpClientGroup.clientArrayList.get(i);
                        // Unlike the delete case, matching here uses clientCfg.strcid; the loop
                        // stops at the first matching client.
                        if(strcid.equals(client.clientCfg.strcid)) {
                            client.bleDevice.bleConnected=true;
                            client.bleDevice.strstatus=getString(R.string.str_blefinddevice);
                            adapter.notifyDataSetChanged();
                            break;
                        }
                    }
                }
                break;


            case SSUDPConst.SSUDP_MSG_STREAM://recived data from remote device
                byte[] stream = bundle.getByteArray("stream");
                int index = msg.arg1;
                if(index < ssudpClientGroup.clientArrayList.size()){

                    int lens = stream.length;
                    if( stream[0]==0x60 && lens==16)//find device
                    {
                    }
                }
                break;

            case SSUDPConst.SSUDP_MSG_EVENT:
                adapter.notifyDataSetChanged();
                break;

            case MSG_ALARM:
                if(bundle!=null){
                    String cid = bundle.getString("alarmcid");
                    if(cid!=null){
                        // Marks every client with that cid, not just the first, then refreshes the
                        // grid once after the loop.
                        for (int i = 0; i < ssudpClientGroup.clientCounts(); i++) {
                            SSUDPClient client = ssudpClientGroup.clientArrayList.get(i);
                            Log.e(cid,client.device.strcid);
                            if(cid.equals(client.device.strcid)) {
                                client.device.strAlarmTitle = "(Alarm!)";
                            }
                        }

                        adapter.notifyDataSetChanged();
                    }
                }

                break;


            // These three codes carry the grid position in arg1, which the opened screen reads as
            // "device_position"; onActivityResult handles all of them without checking
            // requestCode.
            case 1111111:
                Intent intent = new Intent(getContext(), SYWMediaPlayer.class);
                intent.putExtra("device_position",msg.arg1);
                startActivityForResult(intent,0);
                break;

            case 3333333:
                Intent intent2 = new Intent(getContext(), Cloud_disk.class);
                intent2.putExtra("device_position",msg.arg1);
                startActivityForResult(intent2,2);
                break;

            case 4444444:
                Intent intent3 = new Intent(getContext(), Device_Setting.class);
                intent3.putExtra("device_position",msg.arg1);
                startActivityForResult(intent3,0);

            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        // One parser is reused for every packet, so each notifyProcess call overwrites its cmd,
        // offsets and msgid.
        notify      = new SSUDPClientNotify();

        isUpdate=false;
        ssudpUpdate=SSUDPUpdate.getInstance();

        mp = new MediaPlayer();

        // Forwards to messageProcess before the default handling.
        mhandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                CameraGridViewListCalimet.this.messageProcess(msg);
                super.handleMessage(msg);
            }
        };

        // AppUpdate gets mhandler, which is how message 3 can reach showUpdateDialog.
        appUpdate = new AppUpdate(mhandler, getContext());

        isUpdate=false;

        View view = inflater.inflate(R.layout.calimet_cameragridview, container, false);

        ssudpClientGroup = SSUDPClientGroup.getInstance();

        Log.e("onCreateView","onCreateView:"+ssudpClientGroup.clientCounts());

        // Registers the handler with each existing client so their messages land in
        // messageProcess.
        for(int i=0; i<ssudpClientGroup.clientCounts(); i++){
            SSUDPClient client      = ssudpClientGroup.clientArrayList.get(i);
            client.registerMsgHandle(mhandler);
        }

        //process all device command or stream
        for(int i=0;i<ssudpClientGroup.clientCounts();i++) {
            ssudpClientGroup.clientArrayList.get(i).processStream(3);
        }

        listView = (GridView) view.findViewById(R.id.camGridView);

        //设置适配器
        adapter = new CameraGridViewAdapterCalimet(getActivity(), this.cam_list);

        // Gives the adapter the same handler, so anything it posts lands in messageProcess.
        adapter.handler=mhandler;
        listView.setAdapter(adapter);


        ble = SYWBle.getInstance(getContext());
        ble.setHandler(mhandler);
        ble.scanEnable(true);
        // Queued rather than handled at once, so the first grid refresh runs after the view has
        // been returned.
        mhandler.sendEmptyMessage(SSUDPConst.SSUDP_MSG_EVENT);

        return view;
    }

    /**
     * Shown for message 3. The dialog can't be cancelled, so the user must pick a button. OK
     * starts the download only while external storage is mounted; otherwise the dialog just
     * closes.
     */
    private void showUpdateDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setTitle("APP更新");
        builder.setMessage("有新版本:" + appUpdate.appVer + " 可以更新,需要更新吗?");
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.str_ok),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
                            appUpdate.downFile(appUpdate.appUrl);
                        }

                    }
                });
        builder.setNegativeButton(getString(R.string.str_cancle),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        builder.create().show();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Detaching the handler and stopping the scan stops BLE messages from reaching a paused
        // fragment; onResume restores both.
        ble.setHandler(null);
        ble.scanEnable(false);
    }

    @Override
    public void onResume() {super.onResume();

        // Fetches the group again and re-registers mhandler on each client, then restarts the scan
        // that onPause stopped.
        ssudpClientGroup = SSUDPClientGroup.getInstance();

        //process all device message
        for(int i=0; i<ssudpClientGroup.clientCounts(); i++){
            SSUDPClient client      = ssudpClientGroup.clientArrayList.get(i);
            client.registerMsgHandle(mhandler);
        }
        Log.e("onResume","onResume:"+ssudpClientGroup.clientCounts());
        //scan ble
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

        // Runs for any requestCode. A resultCode of 32768 marks every client's alarms as read by
        // setting localMsgid to remoteMsgid, and every client gets mhandler back.
        for(int i=0;i<SSUDPClientGroup.clientArrayList.size();i++) {
            SSUDPClient client = SSUDPClientGroup.clientArrayList.get(i);
            if(resultCode==32768){
                client.device.localMsgid = client.device.remoteMsgid;
            }
            SSUDPClientGroup.clientArrayList.get(i).registerMsgHandle(mhandler);
        }
        adapter.notifyDataSetChanged();
    }


    /**
     * Parses one notify packet for the client at index; an index past the end of the list is
     * ignored.
     */
    void notifyProcess(byte[] buffer, int index) {

        if(index < ssudpClientGroup.clientArrayList.size())
        {
            SSUDPClient client = ssudpClientGroup.clientArrayList.get(index);
            // Fills notify's cmd, msgOffset, msgLens and msgid, which the branches below read.
            notify.byte2member(buffer, buffer.length);
            if(notify.cmd==SSUDPConst.MSG_NOTIFY_SUBDEV) { // subdevice notify message
                TX433 tx433 = new TX433();
                // A subdevice packet that fails to parse clears client.tx433, so old subdevice
                // data is not kept.
                if( tx433.parseSubdeviceNotify(buffer, notify.msgOffset, notify.msgLens) ){
                    client.tx433 = tx433;
                }
                else {
                    client.tx433 = null;
                }

            } else if(notify.cmd==SSUDPConst.MSG_NOTIFY_INFO) { // device's basic info
                // The lens angle falls back to 0 when the payload number can't be parsed.
                try {
                    client.device.lensAngle = SSUDPUpdate.getLensAngle(notify.buffer, notify.msgOffset, notify.msgLens);
                }catch(NumberFormatException e){
                    client.device.lensAngle = 0;
                }
                // Locking the fragment makes the test and set of isUpdate one step.
                synchronized (this){
                    if(isUpdate==false){

                        isUpdate=true;

                        ssudpUpdate.context = getContext();
                        ssudpUpdate.mClient=client;
                        if(ssudpUpdate.isNeedUpdate(notify.buffer, notify.msgOffset, notify.msgLens)==false){
                            isUpdate=false;
                        }else{

                            try {
                                Thread.sleep(2*1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            startActivity( new Intent(getContext(), UpdateApp.class));

                        }
                    }
                    // Set for every info packet, whether or not an update check ran.
                    client.device.version = ""+ssudpUpdate.getVersion(notify.buffer, notify.msgOffset, notify.msgLens);
                }

                // Example: local 0 and remote 5 gives local 5, saved to the database, with no
                // alert. Local 7 and remote 5 also resets local to 5. Local 3 and remote 5 keeps
                // local at 3, which raises the alert below.
                client.device.remoteMsgid       = notify.msgid;//use "msgid" from dev as remote msgid
                if( client.device.localMsgid>client.device.remoteMsgid || client.device.localMsgid==0) {
                    client.device.localMsgid = client.device.remoteMsgid;
                    DataBase.getInstance().updateDevice(client.clientCfg.strcid,
                            String.format("msgid=%d",client.device.localMsgid));
                }

                // Refreshes the grid through case 0 of messageProcess.
                mhandler.sendEmptyMessage(0);
                if(client.device.remoteMsgid != client.device.localMsgid )
                {//new alarm message received!!!
                    if(client.device.remoteMsgid < client.device.localMsgid )
                        client.device.remoteMsgid = client.device.localMsgid;
                    // msgcnt is the unread alarm count; with local 3 and remote 5 it is 2, so the
                    // title becomes str_alarmtitle followed by "2]".
                    int msgcnt=client.device.remoteMsgid - client.device.localMsgid;
                    if(msgcnt>0) {
                        client.device.strAlarmTitle=getString(R.string.str_alarmtitle)+msgcnt+"]" ;
                    }
                    else
                        client.device.strAlarmTitle="";

                    // An IOException from setDataSource or prepare only skips the sound; the alarm
                    // title is already set.
                    try {
                        if( mp!=null ){
                            Vibrator vib =  (Vibrator) getContext().getSystemService("vibrator");
                            // Vibrator patterns start with an off time, so this waits 500 ms,
                            // buzzes 1000 ms four times with 500 ms gaps, and -1 means no repeat.
                            long[] pat = {500, 1000, 500, 1000,500,1000,500,1000,500};
                            vib.vibrate(pat, -1);

                            // reset returns the player to idle, which MediaPlayer requires before
                            // setDataSource can be called again.
                            if(mp.isPlaying()){
                                mp.stop();
                            }
                            mp.reset();

                            // Uses the system's default notification sound.
                            mp.setDataSource(getContext(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                            mp.prepare();

                            mp.start();
                        }
                    } catch (IOException e) {
                    }


                }

            } else if(notify.cmd==SSUDPConst.MSG_NOTIFY_PUSH) {

                if(mp!=null)
                {
                }

            }


        }
    }



}
