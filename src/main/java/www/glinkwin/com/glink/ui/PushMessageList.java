/*
 * Lists a device's push alarm messages and fetches their media from the device. onCreate loads the
 * stored messages and starts downloading the device's rtmsg.lst. When that download finishes,
 * OnProgressChange parses its records into the database, reloads the list, and downloads each
 * missing image one at a time, with each completion starting the next. The adapter and SYWNetMedia
 * are given the same main-thread handler, and messageProcess dispatches its messages by their what
 * code. A video is downloaded to an AVI file named from the message date, then opened in
 * AviFilePlayer.
 */
package www.glinkwin.com.glink.ui;

import ObveRa.ObveRa_2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import www.doorway.com.omker.R;
import www.glinkwin.com.glink.AviFileVideo.AviFilePlayer;
import www.glinkwin.com.glink.SYWMedia.SYWNetMedia;
import www.glinkwin.com.glink.database.DataBase;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ssudp.SSUDPFtp;
import www.glinkwin.com.glink.ssudp.SSUDPRTMSG;
import www.glinkwin.com.glink.ui_adapter.PushMsgListAdapter;

public class PushMessageList extends Activity implements View.OnClickListener
{
    String camPhotoPath;
    String camVideoPath;
    public static final int MSG_DOWNLOAD  = 96;
    public static final int MSG_DELETE  = 97;
    public static final int MSG_PLAYVIDEO = 98;
    private int clientIndex;
    SYWNetMedia netMedia;
    /**
     * Guards MSG_DOWNLOAD so only one video download runs at a time. It is cleared when
     * SYWNetMedia reports done or failed.
     */
    boolean isdownloading = false;

    private List<Map<String, Object>> msg_list;
    Handler handler;
    SSUDPFtp mftp;
    /**
     * Cursor into msg_list for the image download chain; each pass through OnProgressChange
     * resumes from here.
     */
    int downloadIndex = 0;
    String  listFileName;
    /**
     * Stays true until the first successful completion callback, which is treated as the rtmsg.lst
     * transfer. Later completions count as image downloads.
     */
    private boolean islist = true;
    /**
     * Row whose video is downloading; MSG_VIDEO_DONE plays this row.
     */
    int playerIndex;
    private PushMsgListAdapter adapter;
    private ListView listView;
    SSUDPClient mClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pushmsglist);

        findViewById(R.id.layoutTitle).setBackgroundColor(Color.parseColor(ObveRa_2.titleColor));

        clientIndex = this.getIntent().getIntExtra("device_position", 0);
        mClient = SSUDPClientGroup.objectOfIndex(clientIndex);

        camPhotoPath = FilePathManager.getCamPhotoPath( mClient.clientCfg.strcid );
        camVideoPath = FilePathManager.getCamVideoPath( mClient.clientCfg.strcid );
        
        mftp = new SSUDPFtp(mClient);
        
        // Brings localMsgid up to remoteMsgid, clears strAlarmTitle and saves the id as msgid in
        // the device record.
        if (mClient.device.remoteMsgid != mClient.device.localMsgid) {
            mClient.device.localMsgid = mClient.device.remoteMsgid;
            mClient.device.strAlarmTitle = "";
            DataBase.getInstance().updateDevice(mClient.clientCfg.strcid,
                    String.format("msgid=%d", mClient.device.remoteMsgid));
        }
        downloadIndex = 0;
        islist = true;
        
        // Created before SYWNetMedia and the adapter, because both are handed this handler.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                messageProcess(msg);
                super.handleMessage(msg);
            }
        };

        netMedia = new SYWNetMedia(mClient);
        netMedia.handler = handler;


        TextView backBtn = (TextView) findViewById(R.id.textViewBack);
        backBtn.setOnClickListener(this);

        msg_list = DataBase.getInstance().getPushMsgList(mClient.clientCfg.strcid);
        listView = (ListView) findViewById(R.id.msgListView);
        adapter = new PushMsgListAdapter(this, msg_list, mClient.clientCfg.strcid,handler);
        listView.setAdapter(adapter);
        
        listFileName  = FilePathManager.getRtmsgPath(mClient.clientCfg.strcid) + "/rtmsg.lst"; 
        // Only starts the transfer, and a non-zero return is logged. Completion and errors arrive
        // later through mOnProgress.
        if( mftp.downLoadFile( listFileName , "/mnt/sdmmc/rtmsg/rtmsg.lst" , 0 , mOnProgress) != 0) {
        	Log.e( "PushMessageList" , "downLoadFile err" );
        }
        handler.sendEmptyMessage(0);

        
    }

    void messageProcess(Message msg) {
        Map<String, Object> map;
        long ctime;
        SimpleDateFormat sDateFormat;
        String date;
        File file;

        switch (msg.what) {
            case 0:
                adapter.notifyDataSetChanged();
                break;
            case 2:
                // OnProgressChange replaces msg_list with a new list object while the old adapter
                // still holds the previous one. A fresh adapter is therefore set, because
                // notifying the old one would not show the new list.
                adapter = new PushMsgListAdapter(this, msg_list, mClient.clientCfg.strcid, handler);
                listView.setAdapter(adapter);
                break;
            // video download finished
            case SYWNetMedia.MSG_VIDEO_DONE:
            {    
                isdownloading = false;
                for( int i=0;i<msg_list.size();i++ ) {
                    map =   msg_list.get(i);
                    map.put("isdownload" , false);
                }
                adapter.notifyDataSetChanged();

                Message msgs = Message.obtain();
                msgs.what = MSG_PLAYVIDEO;
                msgs.arg1 = playerIndex;
                handler.sendMessage(msgs);

            }    
                break;

            // video download failed
            case SYWNetMedia.MSG_VIDEO_FAILED: {
                isdownloading = false;
                for (int i = 0; i < msg_list.size(); i++) {
                    map = msg_list.get(i);
                    map.put("isdownload", false);
                }
                adapter.notifyDataSetChanged();
                Toast.makeText(getApplicationContext(), "下载失败!,文件已过期", Toast.LENGTH_SHORT).show();

            }
                break;

            case MSG_DOWNLOAD:
            {
                if( isdownloading == false ) {
                    isdownloading = true;
                    playerIndex = msg.arg1;            
                    map =   msg_list.get(msg.arg1);
                    map.put("isdownload" , true);
                    // date is in seconds, and multiplying by 1000L as a long gives milliseconds: a
                    // date of 60 formats as one minute past the epoch in local time. MSG_PLAYVIDEO
                    // rebuilds the file name from the same field, so both places must format it
                    // the same way.
                    ctime = Integer.parseInt(map.get( "date" ).toString())*1000L;
                    sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
                    date = sDateFormat.format( ctime )  ;  
                    adapter.notifyDataSetChanged();
                    netMedia.downloadVideoFrames(Integer.parseInt(map.get( "filedate" ).toString()) ,
                            Integer.parseInt(map.get( "date" ).toString()) , 750 , camVideoPath + "/报警-" + date+".avi" );
                }
            }
            break;

            case MSG_PLAYVIDEO:
            {
                map =   msg_list.get(msg.arg1);
                ctime = Integer.parseInt(map.get( "date" ).toString())*1000L;
                sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                date = sDateFormat.format( ctime )  ;
                // Marks the row read both in memory and in the database, where the row is matched
                // by cid and its date string.
                map.put("read", "1");
                DataBase.getInstance().updatePushMsg(mClient.clientCfg.strcid, map.get("date").toString(), String.format("read=1"));
                adapter.notifyDataSetChanged();
                file = new File(camVideoPath + "/报警-"+ date + ".avi");
      
                // If the download produced no file, nothing is opened.
                if(file.exists()) {
                    Intent intent = new Intent( this , AviFilePlayer.class );
                    intent.putExtra("fileName", camVideoPath + "/报警-"+ date + ".avi");
                    startActivity(intent);
                }
            }
            break;

            case MSG_DELETE:
                Toast.makeText(getApplicationContext(), "已删除!", Toast.LENGTH_SHORT).show();
                // Removes the row only from the in-memory list; arg1 must still be a valid
                // position in msg_list.
                msg_list.remove(msg.arg1);
                adapter.notifyDataSetChanged();
                break;
        }
    }

    private SSUDPFtp.OnProgressChangeListener mOnProgress = new SSUDPFtp.OnProgressChangeListener() {
        @Override
        public void OnProgressChange(int code, int progress) {
            // Error (-1) and completion (1) share one path, so a failed image still moves the
            // chain on to the next one. Other codes, such as progress updates, are ignored.
            switch (code) {
                 case -1: // err
                 case 1: {
                      // Only a successful list download is parsed into the database. After that,
                      // every callback is handled as an image result.
                      if (code == 1 && islist == true) {
                          downloadIndex = 0;
                          islist = false;
                          rtmsglstFileToDatabase();
                          msg_list = DataBase.getInstance().getPushMsgList(mClient.clientCfg.strcid);
                          handler.sendEmptyMessage(2);
                      }
                      handler.sendEmptyMessage(0);
                      // start the next missing image download; its completion calls back here
                      while (downloadIndex < msg_list.size()) {
                          String imageName = msg_list.get(downloadIndex).get("imageName").toString();
                          File file = new File(camPhotoPath + "/" + imageName);
                          // Names that resolve outside camPhotoPath are logged and skipped, and
                          // the cursor moves on.
                          if (!isInsideFolder(new File(camPhotoPath), file)) {
                              Log.e("PushMessageList", "invalid imageName:" + imageName);
                              downloadIndex++;
                              continue;
                          }
                          // Existing files are skipped. A result of 0 means a transfer started:
                          // the cursor moves past it and the loop stops until that transfer calls
                          // back. A non-zero result moves on to the next name.
                          if (!file.exists()) {
                              int result = mftp.downLoadFile(camPhotoPath + "/" + imageName,
                                     "/mnt/sdmmc/usr/camphoto/" + imageName, 0, mOnProgress);
                             if( result == 0 ) {
                                 downloadIndex++;
                                 Log.e("PushMessageList", "downLoadFile:" + imageName);
                                 break;
                             }
                          }
                          downloadIndex++;
                      }
                  }
                  break;
            }
        }
    };
    

    /**
     * Compares canonical paths, which resolve ".." and symbolic links. The separator is appended
     * so a sibling such as camphoto2 does not count as inside camphoto. An imageName of "../x.jpg"
     * resolves to the parent folder and returns false, and an IOException also returns false.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String folderPath = folder.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(folderPath.endsWith(File.separator)
                    ? folderPath : folderPath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Reads fixed records of rtmsg.buffer.length bytes into one reused SSUDPRTMSG and inserts each
     * one. The loop ends at the first short read or at end of file, so a trailing partial record
     * is dropped. A missing file inserts nothing, and the result is always 0.
     */
    int rtmsglstFileToDatabase() {
        FileInputStream fp;
        try {
            fp = new FileInputStream( listFileName );
            try {
                SSUDPRTMSG rtmsg = new SSUDPRTMSG();
                while (rtmsg.buffer.length == fp.read(rtmsg.buffer)) {
                    rtmsg.buffer2member();
                    insert2Database( rtmsg );
                }
                fp.close();
            } catch (IOException e) {
                try { fp.close(); } catch (IOException ce) { }
            }
        } catch (FileNotFoundException e) {
        }
        return 0;
    }
    
    /**
     * Stores one decoded record under this device's cid; the return value is always 0.
     */
    int insert2Database(SSUDPRTMSG rtmsg) { 
    	int result =0;
    	
    	DataBase.getInstance().pushMsgInsert(mClient.clientCfg.strcid, rtmsg.file_date, 
				0 , 0 , 0 , rtmsg.type, rtmsg.date, rtmsg.video_offset, rtmsg.msgtext, rtmsg.imageName, rtmsg.videoName);

    	return result;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.textViewBack:
                // setResult comes before finish so the calling activity receives this result code.
                setResult(32768);
                finish();
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with netMedia.resume in onResume, so the same SYWNetMedia instance is reused when
        // the screen returns.
        netMedia.destroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        netMedia.resume();
    }
}
