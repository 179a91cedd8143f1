/*
 * Shows one device's basic details, picked from SSUDPClientGroup by the device_position argument,
 * and lets the user remove it or choose which friends it is shared with. For a device received
 * from another user, the friend list and CID row are hidden and the remove button is relabelled.
 * Otherwise one row per UsrMgr friend is built, checked when the account's share list already
 * pairs that friend with this CID. Tapping a row toggles its box and asks the server to share or
 * unshare through deviceShared, flipping the box back if that call does not succeed.
 */
package www.glinkwin.com.glink.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Random;

import www.doorway.com.omker.R;
import www.glinkwin.com.glink.database.DataBase;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.usrmgr.UsrMgr;

public class Device_basic_setting extends Fragment {
    /**
     * True when the device came from another user's share; it stops ListViewInit from building the
     * friend list.
     */
    private boolean sharedMode;
    SSUDPClient client;
    private EditText device_name,device_cid,device_pwd;  //设备名称,设备CID设备密码
    private Button device_remove;  //移除设备
    private ImageView pic_edit;
    /**
     * One entry per friend in the order UsrMgr lists them, so positions match the ListView rows.
     */
    private ArrayList<Customer> groups;
    private ListView listView;
    private RelativeLayout  viewcid;
    private int device_position;
    private final int REQUEST_CODE_PICK_IMAGE = 1;
    private Bitmap bitmap = null;

    public Device_basic_setting() {
        sharedMode = false;
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.device_basic_setting, container, false);
        // Requires arguments holding device_position, as Device_Setting supplies.
        device_position= getArguments().getInt("device_position");
        client = SSUDPClientGroup.objectOfIndex(device_position);
        listView = (ListView)view.findViewById(R.id.list);

        /*初始化相关控件*/
        device_name = view.findViewById(R.id.device_name);
        device_cid = view.findViewById(R.id.device_cid);
        device_pwd = view.findViewById(R.id.device_pwd);
        viewcid = view.findViewById(R.id.viewcid);
        /*移除设备*/
        device_remove = view.findViewById(R.id.device_remove);

        /*cid,密码与名称禁止编辑*/
        device_cid.setEnabled(false);
        device_pwd.setEnabled(false);
        device_name.setEnabled(false);
        ((TextView)(view.findViewById(R.id.textViewVersion))).setText(SSUDPClientGroup.objectOfIndex(device_position).device.version);
        // For a shared device: hide the list and CID row, show who shared it, and label the remove
        // button as cancelling the share.
        if(client.device.shared == true) {
            sharedMode = true;
            listView.setVisibility(View.GONE);
            viewcid.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            ((TextView)(view.findViewById(R.id.sharedhd))).setText("该设备来自 < "
                    +client.device.customer+" > 的分享");
            ((RelativeLayout)(view.findViewById(R.id.sharedhdx))).setVisibility(View.GONE);
            device_pwd.setVisibility(View.GONE);
            device_remove.setText("取消分享");
        }else{
            device_pwd.setText(client.device.strpwd);
        }
        device_name.setText(client.device.name);
        // Shows the CID from its eleventh character on; strcid must be at least 10 characters long
        // or substring throws.
        device_cid.setText(client.device.strcid.substring(10));
        // The password field ends up hidden in both branches, even though its text is set above
        // for owned devices.
        device_pwd.setVisibility(View.GONE);

        device_remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder  = new AlertDialog.Builder(getContext() );
                builder.setMessage(getString(R.string.str_set_remove_device_sure))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Deletes the device's database record and its stored file list by
                                // CID, then closes the whole settings activity.
                                DataBase.getInstance().deleteDevice(getContext(),client.device.strcid);
                                FilePathManager.deleteListArray(getContext(),client.device.strcid);
                                dialog.dismiss();
                                getActivity().finish();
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
        });

        ListViewInit();
        return view;
    }

    public static String getRandomString(int length) {
        // 55 symbols: the letters without I, O, Q, o and q, plus the digits 2-9. Length 6 gives
        // six independent draws from them, and length 0 gives an empty string.
        String base = "ABCDEFGHJKLMNPRSTUVWXYZabcdefghijklmnprstuvwxyz23456789";
        Random random = new Random();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < length; i++) {
            int number = random.nextInt(base.length());
            sb.append(base.charAt(number));
        }
        return sb.toString();
    }

    boolean isSharedx(String account, String strcid)
    {
        // The same scan as isShared: true when any share entry holds both this account and this
        // CID, each decoded from bytes with the platform charset.
        for( int j = 0; j < UsrMgr.getInstance(getContext()).m_account.getShareDevToCount(); j ++)
        {
            String cus = new String(UsrMgr.getInstance(getContext()).m_account.getShareDevTo(j).getCustomer().toByteArray());
            String cid = new String(UsrMgr.getInstance(getContext()).m_account.getShareDevTo(j).getCid().toByteArray());
            if(account.equals(cus) && strcid.equals(cid))
                return true;
        }
        return false;
    }
    
    public boolean deviceShared(String cusAccount, String strcid, boolean ishared)
    {
        boolean ret = false;
        UsrMgr usrMgr = UsrMgr.getInstance(getContext());
        try {
            // Shares or unshares only after Login returns 0. Returns true only when sharedDevice
            // returns 0, in which case the user data is refreshed before closing. Any exception
            // closes the session and gives false.
            if(usrMgr.Login() == 0)
            {
                int retno = usrMgr.sharedDevice(cusAccount.getBytes(), strcid.getBytes(), ishared);
                if(retno == 0)
                   UsrMgr.getInstance(getContext()).getUserData();
                usrMgr.Close();
                if(retno == 0)
                    ret = true;
            }
        }
        catch (Exception e) {
            usrMgr.Close();
        }
        return ret;
    }

    private void ListViewInit()
    {

        // A shared device shows no friend list, so no adapter is set.
        if(sharedMode){

            return;
        }

        groups = new ArrayList<Customer>();
        for( int j = 0; j < UsrMgr.getInstance(getContext()).m_account.getFriendsCount(); j ++) {
            Customer customer = new Customer();
            customer.select = false;
            customer.account = new String(UsrMgr.getInstance(getContext()).m_account.getFriends(j).getGuest().toByteArray());
            groups.add(customer);
            // groups.get(j) is the customer just added, because exactly one entry is added per
            // index.
            if(isShared(customer.account, client.device.strcid))
            {
                Log.e("isShared","ok:"+customer.account +"  :"+client.device.strcid);
                groups.get(j).select = true;
            }
        }
        AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                MulAdapter.ViewHolder holder = (MulAdapter.ViewHolder) view.getTag();
                // The box is toggled first so that its new state is what gets sent; on failure the
                // second toggle restores it and select stays unchanged.
                holder.cb.toggle();
                Log.e("ccc","ddd:"+groups.get(position)+"  :"+client.device.strcid+" sel:"+holder.cb.isChecked());
                if(deviceShared(groups.get(position).account,client.device.strcid,holder.cb.isChecked()))
                    groups.get(position).select = holder.cb.isChecked();
                else
                    holder.cb.toggle();
            }
        };
        MulAdapter adapter = new MulAdapter(getContext(), groups);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(listItemClickListener);

    }

    /**
     * Binds each Customer to a row showing its account name and a check box.
     */
    public static class MulAdapter extends BaseAdapter {

        private Context context;
        private LayoutInflater inflater = null;
        private ArrayList<Customer> list;

        public MulAdapter(Context context, ArrayList<Customer> list) {
            this.context = context;
            this.list = list;
            inflater = LayoutInflater.from(context);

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
            ViewHolder holder;

            // A row is inflated only when there is none to reuse. Its ViewHolder is stored as the
            // tag and read back both for recycled rows and by the click listener in ListViewInit.
            if(convertView == null)
            {
                convertView = inflater.inflate( R.layout.group_item_view,null);
                holder = new ViewHolder();
                holder.tv = (TextView) convertView.findViewById(R.id.item_tv);
                holder.cb = (CheckBox) convertView.findViewById(R.id.item_cb);
                convertView.setTag(holder);
            }
            else{
                holder = (ViewHolder) convertView.getTag();
            }
            holder.tv.setTextColor(Color.BLACK);
            holder.tv.setText( list.get(position).account);

            //1.给CheckBox赋值一下，保证状态，否则会出现CheckBox的错乱，刚开始点击没效果
            holder.cb.setChecked( list.get(position).select);

            return convertView;
        }

        public static class ViewHolder{
            CheckBox cb;
            TextView tv;
        }
    }
    /**
     * Inner class, so each instance belongs to a fragment; select is the share state shown in the
     * row.
     */
    public class Customer{
        boolean select;
        String account;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must be a Device_Setting, or the cast throws ClassCastException.
        final Device_Setting set = (Device_Setting)activity;

    }

    /**
     * Linear scan over the account's share list, fetching the UsrMgr instance again on each step;
     * an empty list gives false.
     */
    boolean isShared(String account, String strcid)
    {
        for( int j = 0; j < UsrMgr.getInstance(getContext()).m_account.getShareDevToCount(); j ++)
        {
            String cus = new String(UsrMgr.getInstance(getContext()).m_account.getShareDevTo(j).getCustomer().toByteArray());
            String cid = new String(UsrMgr.getInstance(getContext()).m_account.getShareDevTo(j).getCid().toByteArray());
            if(account.equals(cus) && strcid.equals(cid))
                return true;
        }
        return false;
    }
}
