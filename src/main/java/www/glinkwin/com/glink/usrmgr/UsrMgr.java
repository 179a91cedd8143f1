/*
 * Keeps the app's single user session: the cached account protobuf, the current credentials, and a
 * handle to a native client from the "ssudp" library. getInstance creates the instance once and
 * reads account.pb from the app's files directory. newClient opens the native client, and Login,
 * the friend and device operations, and Close all wrap native calls on that handle. getUserData
 * sends the cached raw account to the native side, stores the reply with the current credentials,
 * and writes it back to disk. m_obj stays 0 until newClient has run.
 */
package www.glinkwin.com.glink.usrmgr;

import ObveRa.ObveRa_2;

import android.content.Context;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class UsrMgr
{
	public static final int RST_OK = 0;
	private static UsrMgr singleton = null;
	private static Context	mctx;
	/**
	 * Set when account data is loaded from disk or fetched from the native client.
	 */
	private boolean valued = false;
	public String usr_account;
	public String usr_pwd;
	/**
	 * m_account is the parsed account carrying the current credentials; m_account_raw is the copy
	 * last read or saved, and it is what LoadAccount receives.
	 */
	public CSCommOuterClass.Account m_account;
	private CSCommOuterClass.Account m_account_raw;
	public CSCommOuterClass.CSComm m_comm;
	/**
	 * m_obj is the native client handle, where 0 means none. newClient replaces it, and Free or
	 * Exit releases it.
	 */
	private long	m_obj = 0;  //save the jni client
	private byte m_uuid[] = new byte[16];
    
	static 
	{
        // Runs once when the class is initialized, before any of the native methods below can be
        // called.
        System.loadLibrary("ssudp");
    }
    
    public UsrMgr(Context ctx) {
    	// The context is static, so the most recent one passed to the constructor or getInstance
    	// is used for file paths.
    	mctx = ctx;
    }
    
    /**
     * Frees the native client only when a handle exists, then drops the singleton, so the next
     * getInstance reads account.pb again.
     */
    public static void Exit()
    {
    	if(singleton != null && singleton.m_obj != 0)  //free the jni client
    		singleton.Free(singleton.m_obj);
    	singleton = null;
    }

    /**
     * Only the first call reads the saved account; later calls just update the stored context.
     */
    public static UsrMgr getInstance(Context ctx) { //singleton function . only one usrmgr ,have only one usr
        if(singleton == null) {
        	singleton = new UsrMgr(ctx);
        	singleton.readAccount();
        }

    	mctx = ctx;
        return singleton;
    }
     
    /**
     * A blocking DNS lookup; it returns null when the host cannot be resolved.
     */
    public String GetInetAddress(String host) {
        String IPAddress =null;
        InetAddress ReturnStr1 = null;
        try {
            ReturnStr1 = InetAddress.getByName(host);
            IPAddress = ReturnStr1.getHostAddress();
        } catch (UnknownHostException e) {

        }
        return IPAddress;
    }
    
    public void newClient(String account, String usrpwd) {  
    	long old_obj = m_obj;

    	// Skips the work when the same credentials already have a live client. A null account or
    	// password throws here.
    	if(account.equals(usr_account) && usrpwd.equals(usr_pwd) && m_obj != 0)
    		return;

    	this.usr_account = account;
    	this.usr_pwd = usrpwd;

       String ip = "203.0.113.10";
        long new_obj = Client(ip.getBytes(), account.getBytes(), usrpwd.getBytes());
        // The key initialization tag is 1 when ObveRa_2.type equals AIDOOR, and 3 otherwise.
        if(ObveRa_2.type == ObveRa_2.AIDOOR) {
            AppKeyInit(new_obj, "YOUR_APP_KEY".getBytes(), 1);
        } else {
            AppKeyInit(new_obj, "YOUR_APP_KEY".getBytes(), 3);
        }

        // The new handle is stored before the old one is freed, so m_obj never holds a released
        // client.
        m_obj = new_obj;
        if(old_obj != 0)  //free old jni client
        	Free(old_obj);
    }
    
    public int RegisterReq() {
    	int ret = RegisterReq(m_obj);
    	return ret;
    }
    
    public int RegisterNow(byte[] regcode) {
    	int ret = Register(m_obj, regcode);
    	return ret;
    }
    
    public int Login() {
    	int ret = Login(m_obj);
    	return ret;
    }

    /**
     * Returns false and changes nothing when the native call returns null. On success it updates
     * m_account and also rewrites m_account_raw and the file, keeping the password.
     */
    public boolean getUserData() {
        boolean tag = false;
        byte buf[] = LoadAccount(m_obj, m_account_raw.toByteArray());
        if(buf != null) {
            valued = true;
            setAccount(buf, usr_account, usr_pwd);
            saveRawData(GetAccountRaw(m_obj), false);
            tag = true;
        }
        return tag;
    }

    public String usrAccount() {
    	return new String(m_account.getAccount().toByteArray());
    }
    
    public String usrPasswd() {
    	// The trim turns the single-space placeholder written by clearAccount into an empty
    	// string.
    	return new String(m_account.getPwd().toByteArray()).trim();
    }
    
    public int acceptSharedDevice(byte[] cid, boolean usr)
    {
        // The boolean maps to operateType 1 for true and 0 for false; sharedDevice below follows
        // the same rule.
        if(usr)
            return AcceptSharedDevice(m_obj, cid, 1);
        else
            return AcceptSharedDevice(m_obj, cid, 0);

    }

    public int sharedDevice(byte[] account,byte[] cid,boolean usr) {
        if(usr) {
            return SharedDevice(m_obj,account,cid,1);
        } else {
            return SharedDevice(m_obj,account,cid,0);
        }

    }

    public int ModifyUsrPwdReq() {
    	int ret = ModifyUsrPwdReq(m_obj);
    	return ret;
    }
    
    public int ModifyUsrPwd(byte[] regcode) {
    	int ret = ModifyUsrPwd(m_obj, regcode);
    	return ret;
    }

    public int addFriends(byte[] account) {
        int ret = AddFriends(m_obj, account);
        return ret;
    }

    public int removeFriends(byte[] account) {
        int ret = RemoveFriends(m_obj, account);
        return ret;
    }

    public int BindDevice(String strcid,String pwd,String devname)
    {
        int ret = BindDevice(m_obj,strcid.getBytes(),pwd.getBytes(),devname.getBytes());
        return ret;
    }

    public int UnBindDevice(String cid)
    {
        int ret = UnBindDevice(m_obj,cid.getBytes());
        return ret;
    }
    public int Close() {
    	int ret = Close(m_obj);
    	return ret;
    }

    /**
     * Edits only the local m_account: it removes the first owned device whose CID matches, and
     * nothing is saved or sent. It returns false when no device matches.
     */
    public boolean removeDeviceOfCID(String cid) {
        try {
            for (int i = 0; i < m_account.getOwnDevCount(); i++) {
                String strcid = new String(m_account.getOwnDev(i).getCid().toByteArray());
                if (strcid.equals(cid)) {
                    CSCommOuterClass.Account.Builder acc = m_account.toBuilder();
                    acc.removeOwnDev(i);
                    m_account = acc.build();
                    return true;
                }
            }
        }catch (Exception e) {

        }
        return false;
    }
    ////// account data begin                       
    private String getPBPath()
    {
    	String Dbpath = mctx.getFilesDir().getPath();
    	Dbpath += "/account.pb";
		return Dbpath;
    }

    /**
     * Merges the bytes and sets the password to a single space or to usr_pwd, then stores the
     * result as m_account_raw and overwrites account.pb. If the parse fails, the previous
     * m_account_raw is written instead.
     */
    private void saveRawData(byte[] rawbuf, boolean clearpwd) {
        try {
            CSCommOuterClass.Account.Builder acc = CSCommOuterClass.Account.newBuilder();
            acc.mergeFrom(rawbuf);
            if(clearpwd) {
                acc.setPwd(ByteString.copyFrom(" ".getBytes()));
            } else {
                acc.setPwd(ByteString.copyFrom(usr_pwd.getBytes()));
            }
            m_account_raw = acc.build();
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        }

        String Dbpath = getPBPath();
        try {
            File file = new File(Dbpath);
            try (FileOutputStream fos = new FileOutputStream(file, false)) {
                fos.write(m_account_raw.toByteArray());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Blanks the stored password and persists the result; it always returns true.
     */
    public boolean clearAccount() {
        CSCommOuterClass.Account.Builder acc = CSCommOuterClass.Account.newBuilder();
        try {
            acc.mergeFrom(m_account_raw.toByteArray());
            acc.setPwd(ByteString.copyFrom(" ".getBytes()));
            m_account_raw = acc.build();
            saveRawData(m_account_raw.toByteArray(), true);
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * The account and password arguments override any values carried in the bytes. It returns
     * false on a parse error and leaves m_account as it was.
     */
    public boolean setAccount(byte[] array, String account, String pwd)
    {
        boolean bret = true;
        try {
            CSCommOuterClass.Account.Builder acc = CSCommOuterClass.Account.newBuilder();
            acc.mergeFrom(array);
            acc.setAccount(ByteString.copyFrom(account.getBytes()));
            acc.setPwd(ByteString.copyFrom(pwd.getBytes()));
            m_account = acc.build();
            long id = m_account.getSyncId();
            bret = true;
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
            bret = false;
        }

        return bret;
    }
    private boolean readAccount()
    {
        boolean bret = true;
    	String Dbpath = getPBPath();
        // Both fields start as default instances, so they are non-null even when no file exists.
        m_account_raw = CSCommOuterClass.Account.getDefaultInstance();
        m_account = CSCommOuterClass.Account.getDefaultInstance();

    	try {
    		File db = new File(Dbpath);
    		if(db.exists()) {
    			try (FileInputStream fin = new FileInputStream(Dbpath)) {
    				// The saved file becomes both the working account and the raw copy. It returns
    				// false only when reading or parsing throws, and a missing file counts as
    				// success.
    				m_account = CSCommOuterClass.Account.parseFrom(fin);
    			}
    			valued = true;
                m_account_raw = m_account;
            }
    	} catch (Exception e) {
    		valued = false;
            bret = false;
        }

    	return bret;
    }
    ////// account data end          
 
    // match the *.so funcations
    private native long Client(byte[] ip, byte[] account, byte[] pwd);    
	/**
	 * Each native method below takes the handle returned by Client as its first argument.
	 */
	private native int Free(long obj);
	private native int RegisterReq(long obj);
	private native int ModifyUsrPwdReq(long obj);
    private native int Register(long obj,byte[] code);
    private native int ModifyUsrPwd(long obj,byte[] code);
    private native int Login(long obj);
    private native int Close(long obj);
    private native int AddFriends(long obj,byte[] account);
    private native int RemoveFriends(long obj,byte[] account);
    private native int BindDevice(long obj,byte[] cid,byte[] pwd,byte[] devname);
    private native int UnBindDevice(long obj,byte[] cid);
    private native int AcceptSharedDevice(long obj,byte[] cid,int operateType);
    private native int SharedDevice(long obj,byte[] account,byte[] cid,int operateType);
    private native int AppKeyInit(long obj ,byte[] key,int tag);
    private native byte[] GetAccountRaw(long obj);
    private native byte[] LoadAccount(long obj,byte[] raw);
   
}
