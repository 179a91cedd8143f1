/*
 * Screen that drives a door device through the SSUDP client picked by the "device_position" extra,
 * and manages TX433 entries shown as segmented radio buttons. Door buttons send SmartDoorCtrl
 * commands and set doorOpcode. A background thread re-posts positive doorOpcode values to the UI
 * handler every 100 ms to animate the door image. Transmit packets from the client arrive through
 * the stream listener and are posted as message 0, which updates the status label and may move
 * doorOpcode to a final open or closed code. Index i of radioButtonList matches index i of
 * mClient.tx433.items, so adds and removes change both together.
 */
package www.glinkwin.com.glink.realvideo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Random;

import www.doorway.com.omker.R;
import www.glinkwin.com.glink.BleDoor.SmartDoorCtrl;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ssudp.SSUDPConst;
import www.glinkwin.com.glink.ui.SegmentedGroup;

public class IOTZTTX433 extends Activity implements RadioGroup.OnCheckedChangeListener, View.OnClickListener{
    /**
     * Set true in onDestroy; the polling thread's loop and the stream listener both check it.
     */
    private boolean isExit = false;
    private LinearLayout videoLayout;
    private PowerManager powerManager = null;

    private PowerManager.WakeLock wakeLock = null;

    RelativeLayout layoutVideoView;

    private MoveImageView imageViewDoor;

    SSUDPClient mClient;

    /**
     * These four status bytes are filled from bytes 4 to 7 of each DOOR_READ payload that is at
     * least 10 bytes long.
     */
    private byte ac_power_sts;
    private byte bt_power_sts;
    private byte door_op_sts;
    private byte door_pos_sts;

    private TextView labelACPowerSts;
    private TextView labelBTPowerSts;
    private TextView labelDoorSts;

    String tx433Name;

    private Handler handler;
    /**
     * -1 means no command since the screen opened, 0 stop, 3 up, 4 down, 33 fully open and 44
     * fully closed. Values above zero are also used as handler message codes by the polling
     * thread.
     */
    private int doorOpcode = -1;

    /**
     * Ignores packets from other clients and packets that arrive after exit. For TAGID_TRANSMIT
     * packets it copies the payload that follows a 4-byte header and posts it to the UI handler as
     * message 0 under the key DOOR_READ.
     */
    private SSUDPClientGroup.OnStreamRecvedListener mOnStreamRecvedListener = new SSUDPClientGroup.OnStreamRecvedListener() {
        @Override
        public void OnStreamRecved(SSUDPClient client) {
            if (client != mClient) return;

            if (isExit) return;

            switch (client.stream.type)
            {
                case SSUDPConst.TAGID_TRANSMIT:
                    if (handler != null) {
                        // The payload must fit after the 4-byte header. For example, a 20-byte
                        // buffer allows a length of up to 16, and anything larger drops the
                        // packet.
                        if (client.stream.buffer == null || client.stream.length < 0
                                || client.stream.length > client.stream.buffer.length - 4) {
                            break;
                        }
                        // The handler runs later on the UI thread, so it is given its own array
                        // rather than a reference into client.stream.buffer.
                        byte[] data = new byte[client.stream.length];

                        System.arraycopy(client.stream.buffer,4,data,0, client.stream.length);

                        Message msg = Message.obtain();
                        msg.what = 0;
                        Bundle b = new Bundle();
                        b.putByteArray("DOOR_READ", data);
                        msg.setData(b);

                        handler.sendMessage(msg);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private ArrayList<RadioButton> radioButtonList = new ArrayList<RadioButton>();
    private int btn_step = 0;
    private int current_select_ctrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideStatusBar();
        // hideStatusBar calls requestWindowFeature, which has to run before setContentView, so the
        // order here matters.
        setContentView(R.layout.zt_iot_tx433);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        Intent  intent        = this.getIntent();
        // Defaults to 0 and is used directly as an index into clientArrayList, so an index out of
        // range throws here.
        int     clientIndex   = intent.getIntExtra("device_position",0);

        videoLayout = (LinearLayout) findViewById(R.id.videoview_tool_layout);
        layoutVideoView = (RelativeLayout) findViewById(R.id.videoviewsmartdoor);

        imageViewDoor = (MoveImageView)findViewById(R.id.imageViewDoor);

        mClient    = SSUDPClientGroup.getInstance().clientArrayList.get(clientIndex);

        labelDoorSts   = (TextView)findViewById(R.id.textViewDoor);

        handler = new Handler()
        {
            @Override
            public void handleMessage(Message msg) {
                messageProcess(msg);
                super.handleMessage(msg);
            }
        };

        // Holds a full wake lock for the whole life of the screen; onDestroy releases it.
        CloseSleep();

        findViewById(R.id.imageButtonRotate).setOnClickListener(this);
        findViewById(R.id.imageButtonMic).setOnClickListener(this);
        findViewById(R.id.imageButtonPlayback).setOnClickListener(this);
        findViewById(R.id.imageButtonAdd).setOnClickListener(this);
        findViewById(R.id.imageButtonDel).setOnClickListener(this);

        findViewById(R.id.doorpanel_stop).setOnClickListener(this);
        findViewById(R.id.doorpanel_up).setOnClickListener(this);
        findViewById(R.id.doorpanel_dn).setOnClickListener(this);
        findViewById(R.id.imageButtonExit).setOnClickListener(this);


        ImageButton imageButtonCapture   = (ImageButton) findViewById(R.id.imageButtonPhoto);
        imageButtonCapture.setOnClickListener(this);

        ImageButton imageButtonRec       = (ImageButton) findViewById(R.id.imageButtonRecord);
        imageButtonRec.setOnClickListener(this);

        // Needs mClient, which is set above, because it reads and sends the TX433 entries.
        initButton();

        // The listener is removed by the polling thread once its loop ends, not in onDestroy.
        SSUDPClientGroup.getInstance().addOnStreamRecvedListener(mOnStreamRecvedListener);

        // Command 20 is sent only when connected. Replies carrying cmd 20 are the ones
        // messageProcess uses to set the door label.
        if (mClient.isConnected) mClient.sendExtCommand(SmartDoorCtrl.mkNewCmd((byte) 20));
        isExit = false;
        doorOpcode = -1;

        // Polls the current door operation and forwards it to the UI handler for animation
        new Thread(){
            @Override
            public void run() {
                while (!isExit) {
                    try {
                        sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // Only 3, 4, 33 and 44 are posted. Stop (0) and the initial -1 halt the posts,
                    // so the image stays wherever its last move left it.
                    if (doorOpcode > 0)
                    {
                        handler.sendEmptyMessage(doorOpcode);
                    }
                }
                // Runs up to about 100 ms after onDestroy; in that time the isExit check in the
                // listener drops incoming packets.
                SSUDPClientGroup.getInstance().removeOnStreamRecvedListener(mOnStreamRecvedListener);
            }
        }.start();

    }

    private void releaseSleep() {
        wakeLock.release();
    }

    /**
     * Acquired once in onCreate and paired with releaseSleep in onDestroy.
     */
    private void CloseSleep() {
        powerManager = (PowerManager) this
                .getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(
                PowerManager.FULL_WAKE_LOCK, "Bklight Lock");
        wakeLock.acquire();
    }

    private void hideStatusBar()
    {
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        int flag = WindowManager.LayoutParams.FLAG_FULLSCREEN;

        Window curwin = getWindow();
        curwin.setFlags(flag, flag);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return true;
    }

    @Override
    protected void onDestroy() {
        // Set before the rest of teardown so the polling thread and the listener stop on their
        // next check.
        isExit = true;
        super.onDestroy();
        releaseSleep();
    }


    /**
     * Appends to radioButtonList and to the group at the same time, so the button's list index
     * equals its position in the group.
     */
    private void addButton(SegmentedGroup group, String name)
    {
        RadioButton radioButton = (RadioButton) getLayoutInflater().inflate(
                R.layout.radio_button_item, null);

        radioButtonList.add(radioButton);

        radioButton.setText(name);

        group.addView(radioButton);

        group.updateBackground();
    }

    /**
     * The index select must refer to the same entry in radioButtonList and in tx433.items. The
     * view, the list entry and the TX433 item are removed, and a delete for that item's id is sent
     * to the device.
     */
    private void removeButton(int select){

        SegmentedGroup group = (SegmentedGroup) findViewById(R.id.segmented5);
        // Does nothing when the group or the list is empty, or when select is past the end of the
        // list.
        if (group.getChildCount() < 1 || radioButtonList.size() < 1) return;
        if (select >= radioButtonList.size()) return;

        group.removeView(radioButtonList.get(select));
        radioButtonList.remove(select);
        // The id is read before delItem, because afterwards index select points at a different
        // item or none.
        mClient.send433del(mClient.tx433.items.get(select).id);
        mClient.tx433.delItem(select);

        if (group.getChildCount() < 1) return;

        group.updateBackground();

        // Gives the new last child zero margins.
        RadioGroup.LayoutParams rprms = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT,RadioGroup.LayoutParams.WRAP_CONTENT);

        rprms.setMargins(0, 0, 0, 0);
        group.getChildAt(group.getChildCount()-1).setLayoutParams(rprms);

    }

    /**
     * Saves the selected index under "selected" in the "tx433-selected" preferences; initButton
     * reads it back.
     */
    @Override
    public void onPause(){
        super.onPause();
        SharedPreferences sharedata = getSharedPreferences("tx433-selected", 0);

        SharedPreferences.Editor sharedataEditor = sharedata.edit();//获取编辑器
        sharedataEditor.putInt("selected",current_select_ctrl);
        sharedataEditor.commit();//提交修改
    }

    /**
     * When tx433 is null, no buttons are made and the selection stays 0.
     */
    private void initButton(){
        int i;
        current_select_ctrl = 0;
        if (null == mClient.tx433) {
            return;
        }

        String label = "ABCDEFG";

        // Pads the list to four entries, naming each by the letter at its index. For example, with
        // cnt of 1, the entries "B", "C" and "D" are added, and each one is also sent to the
        // device.
        for (i = mClient.tx433.cnt; i < 4; i++)
        {
            addTX433Obj(label.substring(i,i+1));
        }

        SharedPreferences sharedata = getSharedPreferences("tx433-selected", 0);

        current_select_ctrl = sharedata.getInt("selected",0);
        // A saved index that is no longer valid falls back to the first entry.
        if (current_select_ctrl >= mClient.tx433.cnt){
            current_select_ctrl = 0;
        }

        SegmentedGroup segmented5 = (SegmentedGroup) findViewById(R.id.segmented5);

        for (i = 0; i < mClient.tx433.cnt; i++)
        {
            addButton(segmented5,mClient.tx433.items.get(i).name);
            segmented5.setOnCheckedChangeListener(this);
            if (i == current_select_ctrl)
            radioButtonList.get(current_select_ctrl).setChecked(true);

        }

    }

    /**
     * checkedId is not used. The list is scanned instead, and the index of the checked button
     * becomes the selection.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {

        int child = group.getChildCount();

        for(int i =0;i<radioButtonList.size();i++){
            if(radioButtonList.get(i).isChecked()){//判断点击哪个按钮
                current_select_ctrl = i;
            }
        }
    }


    /**
     * Asks for a name. Empty input only shows a toast. A name longer than 32 characters is cut to
     * its first 30, so a 40-character name becomes 30 characters while a 32-character name is
     * kept. Message 2 then adds the button and the entry on the UI thread.
     */
    public void addTX433Context()
    {
        tx433Name = null;
        final EditText et = new EditText(this);
        et.setMaxLines(1);
        et.setSingleLine();

        new AlertDialog.Builder(this).setTitle(getString(R.string.str_input_name))
                .setIcon(android.R.drawable.ic_input_add)
                .setView(et)
                .setPositiveButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String input = et.getText().toString();
                        if (input.equals("")) {
                            Toast.makeText(getApplicationContext(),getString(R.string.str_devicename_null) + input, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            tx433Name = et.getText().toString();

                            if (tx433Name != null)
                            {
                                if (tx433Name.length() > 32) tx433Name = tx433Name.substring(0,30);
                                handler.sendEmptyMessage(2);
                            }
                        }
                    }
                })
                .setNegativeButton(getString(R.string.str_cancle), null)
                .show();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId())
        {
            case R.id.doorpanel_lock:
                if (null != mClient.tx433&&mClient.tx433.items.size()>0)
                {
                    // Sends code 8 for the selected entry's id, and only when at least one entry
                    // exists.
                    mClient.send433cmd(mClient.tx433.items.get(current_select_ctrl).id,8);
                }
                break;

            case R.id.doorpanel_up://向上

                // Setting the opcode makes the polling thread start the upward animation; command
                // 18 goes to the device.
                doorOpcode = 3;
                labelDoorSts.setText(getString(R.string.str_ble_door_opening));

                mClient.sendExtCommand(SmartDoorCtrl.mkNewCmd((byte) 18));
                break;

            case R.id.doorpanel_stop://停止
                labelDoorSts.setText(getString(R.string.str_ble_door_sts_idle));
                // 0 halts the polling posts; command 9 goes to the device.
                doorOpcode = 0;
                mClient.sendExtCommand(SmartDoorCtrl.mkNewCmd((byte) 9));
                break;

            case R.id.doorpanel_dn://向下
                labelDoorSts.setText(getString(R.string.str_ble_door_closeing));
                // 4 starts the downward animation through the polling thread; command 19 goes to
                // the device.
                doorOpcode = 4;
                mClient.sendExtCommand(SmartDoorCtrl.mkNewCmd((byte) 19));
                break;

            case R.id.imageButtonExit:
                finish();
                Log.e("v","finish");
                break;

            case R.id.imageButtonMic:
                // The mic and playback buttons only swap their icon and selected state.
                if (v.isSelected())
                {
                    ((ImageButton)v).setImageDrawable(getResources().getDrawable(R.drawable.videoview_mic));

                    v.setSelected(false);
                }
                else
                {
                    ((ImageButton)v).setImageDrawable(getResources().getDrawable(R.drawable.videoview_mic_enable));
                    v.setSelected(true);
                }
                break;

            case R.id.imageButtonAdd://增加

                // At most 8 entries can be made.
                if (null == mClient.tx433||mClient.tx433.cnt >= 8) return;

                addTX433Context();

                break;

            case R.id.imageButtonDel://减减

                if (null == mClient.tx433||radioButtonList.size() < 1) return;

                AlertDialog.Builder builder = new AlertDialog.Builder(IOTZTTX433.this);
                // Shows the name of the selected entry so the user can confirm the delete.
                AlertDialog dialog = builder.setTitle(getString(R.string.str_set_remove_device_sure))
                        .setMessage(mClient.tx433.items.get(current_select_ctrl).name)
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                removeButton(current_select_ctrl);
                                // After a delete the selection returns to the first button, if any
                                // button remains.
                                current_select_ctrl = 0;
                                if (radioButtonList.size() > 0) {
                                    radioButtonList.get(0).setChecked(true);
                                }
                            }
                        })
                        .setNegativeButton(getString(R.string.str_cancle), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create();
                dialog.show();
                break;

            case R.id.imageButtonPlayback:
                if (v.isSelected())
                {
                    ((ImageButton)v).setImageDrawable(getResources().getDrawable(R.drawable.videoview_playback));

                    v.setSelected(false);
                }
                else
                {
                    ((ImageButton)v).setImageDrawable(getResources().getDrawable(R.drawable.videoview_playback_enable));
                    v.setSelected(true);
                }
                break;

            default:
                break;
        }

    }

    /**
     * Gives the new entry a random id in the range 0 to 0xFFFFFE. It then sends an add using the
     * id of the last item in items, together with the name.
     */
    void addTX433Obj(String name)
    {
        Random         r    = new Random();
        mClient.tx433.addItem(r.nextInt(0xFFFFFF),name);
        mClient.send433add(mClient.tx433.items.get(mClient.tx433.items.size()-1).id,name);
    }

    /**
     * Message codes: 2 adds a named entry, 0 handles a status payload, and 3, 4, 33, 44 and -1
     * move the door image.
     */
    void messageProcess(Message msg)
    {
        Bundle b = msg.getData();
        byte[] buffer;

        switch (msg.what)
        {
            case 2://增加433
                if (tx433Name != null) {
                    SegmentedGroup segmented5 = (SegmentedGroup) findViewById(R.id.segmented5);

                    addButton(segmented5, tx433Name);

                    segmented5.setOnCheckedChangeListener(this);

                    addTX433Obj(tx433Name);

                    // When the group had no buttons before this one, the new button is checked and
                    // selected.
                    if (segmented5.getChildCount() < 2){
                        radioButtonList.get(0).setChecked(true);
                        current_select_ctrl = 0;
                    }
                }
                break;

            case 0:
                buffer = b.getByteArray("DOOR_READ");

                // Payloads shorter than 10 bytes are ignored, which leaves both the label and the
                // status bytes unchanged.
                if (buffer.length >= 10) {

                    SmartDoorCtrl.IOTDevice dev = new SmartDoorCtrl.IOTDevice(buffer);

                    // A status reply. param[0] of 0 reads as closed and 100 as open. While moving,
                    // reaching the end position switches the opcode to 44 or 33, so the polling
                    // thread starts posting the close or open animation.
                    if (dev.cmd == 20) {

                        switch (doorOpcode) {

                            // Stop uses the same label rules as the initial state.
                            case 0:

                            case -1:
                                if (dev.param[0] == 0) {
                                    labelDoorSts.setText(getString(R.string.str_ble_door_closed));
                                } else {
                                    if (dev.param[0] == 100) {
                                        labelDoorSts.setText(getString(R.string.str_ble_door_sts_opened));
                                    } else {
                                        labelDoorSts.setText(getString(R.string.str_ble_door_sts_idle));
                                    }
                                }
                                break;

                            case 4://下降
                                if (dev.param[0] == 0) {
                                    labelDoorSts.setText(getString(R.string.str_ble_door_closed));
                                    doorOpcode = 44;
                                } else {
                                    labelDoorSts.setText(getString(R.string.str_ble_door_closeing));
                                }
                                break;

                            case 3://上升
                                if (dev.param[0] == 100) {
                                    labelDoorSts.setText(getString(R.string.str_ble_door_sts_opened));
                                    doorOpcode = 33;
                                } else {
                                    labelDoorSts.setText(getString(R.string.str_ble_door_opening));
                                }
                                break;

                            default:
                                break;
                        }

                    }

                    ac_power_sts = buffer[ 4 ];
                    bt_power_sts = buffer[ 5 ];
                    door_op_sts  = buffer[ 6 ];
                    door_pos_sts = buffer[ 7 ];

                    updataDoorLabel();
                }

                break;

            case 3://向上
                imageViewDoor.MoveUp();
                break;

            case 4://向下
                imageViewDoor.MoveDown();
                break;

            case 33://open
                imageViewDoor.MoveOpen();
                break;

            case 44://close
                imageViewDoor.MoveClose();
                break;

            case -1://停止
                imageViewDoor.MoveStop();
                break;

            default:
                break;
        }
    }

    void updataDoorLabel()
    {
    }

    /**
     * Builds a command in a 16-byte buffer and sends only the bytes RemoteMakeCommand reports, as
     * a transmit packet. Callers are serialized on the activity, and the result of sendPacket is
     * returned.
     */
    int SmartDoorCtrl(byte cmd)
    {
        synchronized (this) {
            byte sendbuf[] = new byte[16];
            int lens = SmartDoorCtrl.RemoteMakeCommand(cmd, sendbuf);

            return mClient.sendPacket(SSUDPConst.TAGID_TRANSMIT, sendbuf, lens);
        }
    }
}
