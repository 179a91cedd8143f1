/*
 * Shows the signed-in account's friends as a list with one checkbox per row, lets the user add a
 * friend by account name through a popup, and removes the checked friends after a confirmation.
 * Network work runs as Runnables queued on a ThreadQueue. Each task logs in through the UsrMgr
 * singleton, calls the operation, reloads account data, closes, and posts message 0 to the
 * handler, so the UI thread rebuilds the list from UsrMgr's m_account. Checkbox state lives in
 * MulAdapter's static position-to-boolean map, which the remove button and the delete task both
 * read. For that reason list positions must stay aligned with friend indices in m_account.
 */
package www.glinkwin.com.glink.usrmgr;

import ObveRa.ObveRa_2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.util.ArrayList;
import java.util.HashMap;

import www.doorway.com.omker.R;
import www.glinkwin.com.glink.Utils.ThreadQueue;
import www.glinkwin.com.glink.ssudp.SSUDPClient;

public class FriendsMgr extends Activity implements View.OnClickListener {
    MulAdapter adapter;
    ListView listView;
    private EditText device_name,device_cid,device_pwd;
    private Button device_remove;
    private Handler handler;
    private UsrMgr usrMgr;
    private ThreadQueue threadQueue;
    private PopupWindow mpop;
    private int device_position;
    private ArrayList<String> groups;
    SSUDPClient client;
    private AlertDialog mAlertDialog;
    private LinearLayout device_cover;
    private final int REQUEST_CODE_PICK_IMAGE = 1 ;
    private Bitmap bitmap = null;
    private ImageView pic_edit;
    private boolean run = true;
    /**
     * Holds the activity as a Context so the anonymous listeners and Runnables below can pass it
     * to dialogs and UsrMgr.
     */
    final Context mctx = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friends_mgr);
        // Must follow setContentView, because initView looks up the title and back views in the
        // inflated layout.
        initView();
        //init Views
        listView = (ListView) findViewById(R.id.list);
        device_name = (EditText) findViewById(R.id.device_name);
        device_cid = (EditText) findViewById(R.id.device_cid);
        device_pwd = (EditText) findViewById(R.id.device_pwd);
        device_remove = (Button) findViewById(R.id.device_remove);

        // This is the process-wide singleton, and getInstance also rebinds its context to this
        // activity. The background Runnables share this same object.
        usrMgr = UsrMgr.getInstance(this);
        threadQueue = new ThreadQueue();

        //init handler
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 0:
                        Log.e("view", "UpdateListView");
                        // Must run on the UI thread because it replaces the ListView's adapter.
                        UpdateListView();
                        break;
                    case 1:
                        dialogShowMessage("添加失败", "没有这个用户");
                        break;
                }
            }
        };

        //init button onclick action
        Button btn_add = (Button) findViewById(R.id.device_add);
        btn_add.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                ShowInputDlg();
            }
        });

        device_remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean b=false;//有无选中项
                HashMap<Integer, Boolean> map = MulAdapter.getIsSelected();
                // The map holds keys 0..size-1, because MulAdapter.initData fills every list
                // position. The confirmation dialog appears only when at least one row is checked;
                // with none checked, the tap does nothing.
                for (int i = 0; i < map.size(); i++) {
                    if (map.get(i)) {
                       b=true;
                        break;
                    }
                }
                if (b){
                    AlertDialog.Builder builder = new AlertDialog.Builder(mctx);
                    builder.setMessage(getString(R.string.btn_delete_friends))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,int id) {
                                    // Deletion goes to the worker queue because it makes network
                                    // calls through UsrMgr; deleteFriends reads the selection map,
                                    // not this parameter.
                                    threadQueue.addTask(deleteFriends," ");//删group
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(getString(R.string.str_cancle), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        });

        // Until loadAccount finishes, the list shows the friends from the account that
        // UsrMgr.getInstance read from disk.
        ListViewInit();
        // A single reusable dialog; dialogShowMessage swaps in the title and message before each
        // showing.
        mAlertDialog = new AlertDialog.Builder(this)
                .setTitle("")
                .setMessage("")
                .setPositiveButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mAlertDialog.cancel();
                    }
                }).create();
        mAlertDialog.setCancelable(false);

        // The initial refresh: it logs in, fetches fresh account data and, on success, posts 0 so
        // the list is rebuilt from the server copy.
        threadQueue.addTask(loadAccount, null);
    }

    private void initView() {
        this.overridePendingTransition(
                android.R.anim.fade_in, android.R.anim.fade_out);
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        // The status bar and the title bar share the same color string; Color.parseColor throws
        // IllegalArgumentException if it is not a valid color.
        tintManager.setTintColor(Color.parseColor(ObveRa_2.titleColor));
        findViewById(R.id.title).setBackgroundColor(Color.parseColor(ObveRa_2.titleColor));
        ((TextView) this.findViewById(R.id.back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FriendsMgr.this.finish();
            }
        });
    }

    private void ListViewInit() {
        //init listview group
        groups = new ArrayList<String>();
        for (int i = 0; i < UsrMgr.getInstance(this).m_account.getFriendsCount(); i++) {
            // Each row's text is the friend's guest bytes decoded with the platform default
            // charset; row i corresponds to friend index i.
            groups.add(new String(UsrMgr.getInstance(this).m_account.getFriends(i).getGuest().toByteArray())); //加载组成员
        }

        //init listview clickListener
        AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Tapping anywhere on the row toggles its checkbox and records the new state under
                // the row position, so getView can restore it when rows are recycled.
                MulAdapter.ViewHolder holder = (MulAdapter.ViewHolder) view.getTag();
                holder.cb.toggle();
                MulAdapter.getIsSelected().put(position, holder.cb.isChecked());
            }
        };
        adapter = new MulAdapter(this, groups);
        listView.setAdapter(adapter); //添加适配器
        listView.setOnItemClickListener(listItemClickListener); //添加listview监听
    }

    /**
     * A new MulAdapter is built instead of notifying the old one. Its constructor replaces the
     * static selection map with an all-false map sized to the new list, so every refresh clears
     * the checks.
     */
    private void UpdateListView() {
        groups.clear();
        for (int i = 0; i < UsrMgr.getInstance(this).m_account.getFriendsCount(); i++) {
            groups.add(new String(UsrMgr.getInstance(this).m_account.getFriends(i).getGuest().toByteArray())); //加载组成员
        }
        adapter = new MulAdapter(this, groups);
        listView.setAdapter(adapter); //添加适配器
    }

    public void onStop() {
        // The task queue is closed whenever the activity stops, and the run flag is cleared.
        threadQueue.close();
        run = false;
        super.onStop();
    }

    public void onPause() {
        super.onPause();
    }



    @Override
    public void onClick(View v) {
    }

    /**
     * The popup view is inflated again on every call, so the account field always starts empty.
     */
    private void ShowInputDlg() {
        View vi = LayoutInflater.from(getBaseContext()).inflate(R.layout.add_friends,null,true);
        ((RelativeLayout)vi.findViewById(R.id.pwdsettingbar)).setBackgroundColor(Color.parseColor(ObveRa_2.titleColor));
        vi.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mpop.dismiss();
            }
        });
        vi.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String account = ((EditText)vi.findViewById(R.id.edit_account)).getText().toString().trim();
                // Input is trimmed; a blank entry leaves the popup open and queues nothing.
                if(!account.isEmpty()) {
                    threadQueue.addTask(addFriends, account);
                    mpop.dismiss();
                }
            }
        });
        // The popup is focusable so the EditText can receive the keyboard; the background drawable
        // together with outside-touchable lets a tap outside dismiss it.
        mpop = new PopupWindow(vi, ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,true);
        mpop.setContentView(vi);
        mpop.setFocusable(true);
        mpop.setOutsideTouchable(true);
        mpop.setBackgroundDrawable(new BitmapDrawable());
        int h = getResources().getDisplayMetrics().heightPixels;
        int w = getResources().getDisplayMetrics().widthPixels;
        // Centered over the list and raised by a sixth of the screen height; for example, 1920 px
        // high gives a y offset of -320.
        mpop.showAtLocation(listView, Gravity.CENTER, 0, 0-(h/6));
    }

    /**
     * Runs on the queue thread. It posts a refresh only when Login returns 0 and getUserData gets
     * data back. Close is called on both paths, and any exception is swallowed, so a failure
     * leaves the list unchanged.
     */
    Runnable loadAccount = new Runnable() {
        public void run() {
            try {
                Log.e("run", "load account start...");
                int retno;
                UsrMgr usrMgr = UsrMgr.getInstance(mctx);
                retno = usrMgr.Login();
                if (retno == 0) {
                    if(usrMgr.getUserData()) {
                        handler.sendEmptyMessage(0);
                    }
                }
                Log.e("run", "load account end");
                usrMgr.Close();
                Log.e("run", "load account end");
            } catch (Exception e) {

            }
        }
    };

    /**
     * For each checked position i, removes friend i of m_account. m_account is replaced only by
     * getUserData after the loop, so indices still match list positions while the loop runs. A
     * failing removal is skipped so the rest continue. The reload, Close and refresh run even when
     * Login fails.
     */
    Runnable deleteFriends = new Runnable() {
        @Override
        public void run() {
            Log.e("run", "deleteFriends start...");
            try
            {
                HashMap<Integer, Boolean> map = MulAdapter.getIsSelected();
                if (usrMgr.Login() == 0) {
                    for (int i = 0; i < map.size(); i++) {
                        if (map.get(i)) {
                            try {
                                usrMgr.removeFriends(UsrMgr.getInstance(mctx).m_account.getFriends(i).getGuest().toByteArray());
                            }catch (Exception e) {

                            }
                        }
                    }
                }
                usrMgr.getUserData();
                usrMgr.Close();
                handler.sendEmptyMessage(0);
                Log.e("run", "deleteFriends end");
            } catch (Exception e) {

            }
        }
    };

    /**
     * Takes the account name from the first entry of threadQueue.param. A result of 0 reloads data
     * and refreshes the list; 10006 or 10018 posts message 1, which shows the failure dialog. Any
     * other code is silent. Close runs whether or not Login succeeded.
     */
    Runnable addFriends = new Runnable() {
        public void run() {
            int retno;
            retno = usrMgr.Login();
            if (retno == 0) {
                retno = usrMgr.addFriends(threadQueue.param.get(0).toString().getBytes());
                if (retno == 0) {
                    if(usrMgr.getUserData()) {
                        handler.sendEmptyMessage(0);
                    }
                } else if(retno == 10006 || retno == 10018){
                    handler.sendEmptyMessage(1);
                }
            }
            usrMgr.Close();
        }
    };

    /**
     * If the dialog is already visible, only its title and text change; it is not shown a second
     * time.
     */
    protected void dialogShowMessage(String title, String message) {
        mAlertDialog.setTitle(title);
        mAlertDialog.setMessage(message);
        if (!mAlertDialog.isShowing()) {
            mAlertDialog.show();
        }
    }

    public int dp2px(float dpValue) {
        DisplayMetrics dm = this.getResources().getDisplayMetrics();
        // Truncates densityDpi/160 times dp; for example, 480 dpi and 10 dp give 30 px.
        int px = (int) (dm.densityDpi * dpValue / 160f);
        return px;
    }


    public int dip2px(float dipValue)
    {
        float scale = getResources().getDisplayMetrics().density;
        // Rounds to nearest by adding 0.5 before truncating; density 2.625 and 10 dip give 26.25 +
        // 0.5, which becomes 26.
        return (int) (dipValue * scale + 0.5f);
    }

    public int px2dip(float pxValue)
    {
        float scale = getResources().getDisplayMetrics().density;
        // The inverse, with the same rounding; 100 px at density 2.625 gives 38.1 + 0.5, which
        // becomes 38.
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * Adapter for the friend rows: each row is a text label plus a checkbox. The selection map is
     * static, so it is shared by every instance and reachable without an adapter reference.
     */
    public static class MulAdapter extends BaseAdapter {
        private Context context;

        private static HashMap<Integer, Boolean> isSelected;

        private ArrayList<String> list;

        private LayoutInflater inflater = null;

        public MulAdapter(Context context, ArrayList<String> list) {
            this.context = context;
            this.list = list;
            inflater = LayoutInflater.from(context);
            // Constructing any adapter discards the previous selections for the whole class.
            isSelected = new HashMap<Integer, Boolean>();
            initData();
        }

        private void initData() {
            for (int i = 0; i < list.size(); i++) {
                getIsSelected().put(i, false);
            }
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.group_item_view, null);
                holder = new ViewHolder();
                holder.tv = (TextView) convertView.findViewById(R.id.item_tv);
                holder.cb = (CheckBox) convertView.findViewById(R.id.item_cb);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.tv.setTextColor(Color.BLACK);
            holder.tv.setText(list.get(position));
            // The Boolean is unboxed, which relies on initData having stored a value for every
            // position.
            holder.cb.setChecked(getIsSelected().get(position));
            return convertView;
        }

        public static class ViewHolder {
            public TextView tv;
            public CheckBox cb;
        }

        public static HashMap<Integer, Boolean> getIsSelected() {
            return isSelected;
        }

        /**
         * Replaces the shared map for all adapters; getView then reads from the new map.
         */
        public static void setIsSelected(HashMap<Integer, Boolean> isSelected) {
            MulAdapter.isSelected = isSelected;
        }
    }
}
