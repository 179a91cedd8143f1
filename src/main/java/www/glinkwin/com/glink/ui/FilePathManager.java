/*
 * Builds a directory tree under external storage and stores small lists in SharedPreferences.
 * initGlobalPath or deleteDeviceDataBase fills the static path fields. Every path getter,
 * initUsrPath and deleteUsrFolder append to pathname or usrPath, so one of those two must run
 * first or the paths begin with "null". Per device id, initUsrPath makes one subfolder for each
 * entry of usrFoderName, and the getters pick those entries by index. saveListArray and
 * readListArray pass a list through Java serialization and Base64, in a preferences file named
 * "list" plus the id.
 */
package www.glinkwin.com.glink.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.net.util.Base64;

public class FilePathManager
{
    /**
     * Created lazily by getInstance. It is needed only for the non-static getters, because all the
     * path fields are static.
     */
    private static FilePathManager singleton = null;

    private static String folderName;

    public static String pathname;
    public static String deviceDatabaseName;
    public static String pushMsgDatabaseName;
    public static String rtmsgCfgName;
	public static String usrPath;
    public static String soundPath;
    public static String rtmsgListName;

	/**
	 * Getters address entries by position, from 0 rtmsg to 7 photocache, so inserting or
	 * reordering an entry changes which folder each getter returns.
	 */
	private static final ArrayList<String> usrFoderName = new ArrayList<String>(
            Arrays.asList( "rtmsg" , "camvideo" , "camphoto" , "video" , "photo" , "document" , "videocache" , "photocache"));

    /**
     * Copies in 1444-byte chunks and prints the running total after each chunk. Returns true only
     * when the source exists and the copy loop finishes. A missing source, or any exception while
     * opening, reading or writing, yields false.
     */
    public static boolean copyFile(String oldPath, String newPath) {
        int bytesum = 0;
        int byteread = 0;
        try {
            File oldfile = new File(oldPath);
            if (oldfile.exists()) {
                try (InputStream inStream = new FileInputStream(oldPath);
                     FileOutputStream fs = new FileOutputStream(newPath)) {
                    byte[] buffer = new byte[1444];
                    while ( (byteread = inStream.read(buffer)) != -1) {
                        bytesum += byteread;
                        System.out.println(bytesum);
                        fs.write(buffer, 0, byteread);
                    }
                }
				return true;
            }
        }
        catch (Exception e) {
            System.out.println("复制单个文件操作出错");
            e.printStackTrace();
        }
		return false;
    }
    /**
     * Uses entry 0, so the face image sits in the same rtmsg folder that getRtmsgPath and
     * getUsrSetingPath return; with id "ABC" it is pathname + "/ABC/rtmsg/face.jpg".
     */
    public String getFacePhotoName(String cid) {
        return pathname + "/" + cid + "/" + usrFoderName.get(0) + "/" + "face.jpg";    	}

	public static String getUsrPath() {
		return pathname + "/";
	}
    public String getUsrSetingPath(String cid) {
        return pathname + "/" + cid + "/" + usrFoderName.get(0) ;
    }

	public String getUsrPath( String cid) {
		return pathname + "/" + cid;
	}

	public static String getRtmsgPath(String cid) {
		return pathname + "/" + cid + "/" + usrFoderName.get(0) ;
	}

	public static String getCamVideoPath(String cid) {
		return pathname + "/" + cid + "/" + usrFoderName.get(1) ;
	}

	public static String getCamPhotoPath(String cid) {
		return pathname + "/" + cid + "/" + usrFoderName.get(2) ;
	}
	
	public String getVideoPath(String cid) {
		return pathname + "/" + cid + "/" + usrFoderName.get(3) ;
	}
	
	public String getPhotoPath(String cid) {
		return pathname + "/" + cid + "/" + usrFoderName.get(4) ;
	}
	
	public String getDocumentPath(String cid) {
		return pathname + "/" + cid + "/" + usrFoderName.get(5) ;
	}

	public static String getCamVideoCachePath(String cid) {
		return pathname + "/" + cid + "/" + usrFoderName.get(6) ;
	}

	public static String getPhotoCachePath(String cid) {
		return pathname + "/" + cid + "/" + usrFoderName.get(7) ;
	}

	/**
	 * mkdir creates only the last path element, so the device folder is made before its
	 * subfolders, and pathname must already exist, which initGlobalPath ensures. Existing folders
	 * are left alone, so repeated calls only create what is missing.
	 */
	public static void initUsrPath(String cid) {
		File file = new File( pathname + "/" + cid + "/");
		if( file.exists() == false) {
			file.mkdir();
		}

		File file1;
		for(int i=0;i<usrFoderName.size();i++) {
			file1 = new File(pathname + "/" + cid + "/" + usrFoderName.get(i) + "/");
			if( file1.exists() == false) {
				file1.mkdir();
			}
		}
	}

	/**
	 * initGlobalPath sets usrPath equal to pathname, so this removes the same folder tree that
	 * initUsrPath builds.
	 */
	public static void deleteUsrFolder( String cid) {
		File file = new File(usrPath + "/" + cid + "/");
		DeleteFile(file);
	}

	/**
	 * Deletes depth-first because File.delete refuses a non-empty directory, so children go before
	 * their parent. listFiles returns null on an I/O error; the directory delete is then simply
	 * attempted.
	 */
	public static void DeleteFile(File file) {
		if (file.exists()) 
		{
			if (file.isFile()) 
			{
				file.delete();
			}else if (file.isDirectory()) 
			{  
				File files[] = file.listFiles();  
				if(files == null || files.length == 0)
				{
					file.delete();
				}
				else
				{
					for (File f : files) 
					{  
						DeleteFile(f);  
					}	
					file.delete();
				}
			}  
		}
	}

    /**
     * Besides deleting device.db, this sets folderName, pathname and deviceDatabaseName to the
     * same values initGlobalPath would derive from name, so it can run before initGlobalPath.
     */
    public static void deleteDeviceDataBase(String name) {
		folderName = name;
        pathname = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + folderName;
		deviceDatabaseName = pathname + "/database/device.db";
		File filedeviceDatabaseName = new File(deviceDatabaseName);

		if(filedeviceDatabaseName.exists() && filedeviceDatabaseName.isFile()) {
			filedeviceDatabaseName.delete();
		}
	}

	/**
	 * commit writes synchronously, so the next readListArray for this id finds no saved list.
	 */
	public static void deleteListArray(Context ctx,String strcid)
	{
		SharedPreferences preferences;
		preferences= ctx.getSharedPreferences("list"+strcid, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			preferences.edit().clear().commit();
		}
	}
	
	/**
	 * The list goes through ObjectOutputStream, so its elements must be Serializable. The bytes
	 * are stored as Base64 text under key "list", replacing any earlier value. On IOException
	 * nothing is stored.
	 */
	public static void saveListArray(Context ctx,ArrayList list,String strcid)
	{
		SharedPreferences preferences;
		preferences= ctx.getSharedPreferences("list"+strcid, Context.MODE_PRIVATE);
		// 1. 将字符串数组转成base64字节字符串
		String list_Base64 = "";
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try
		{
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(list);
			list_Base64 = new String(Base64.encodeBase64(baos.toByteArray()));
		// 2. 将base64字节字符串保存到SharedPreferences
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("list", list_Base64);
		editor.commit();
		}
		catch (IOException e)
		{
		}
		Log.i("ok", "存储成功");
	}

	/**
	 * Returns null when nothing was stored or the data cannot be decoded: a failed header read
	 * leaves ois null, and the exception that readObject then raises is caught and ignored.
	 */
	public static ArrayList readListArray( Context ctx, String strcid)
	{
		SharedPreferences preferences;
		preferences= ctx.getSharedPreferences("list"+strcid, Context.MODE_PRIVATE);
		// 3. 通过SharedPreferences获取字节码字符串
		ArrayList alist = null;
		String wordBase64 = preferences.getString("list", "");
		byte[] base64Bytes = Base64.decodeBase64(wordBase64.getBytes());
		ByteArrayInputStream bais = new ByteArrayInputStream(base64Bytes);
		ObjectInputStream ois = null;
		try {
			ois = new ObjectInputStream(bais);
		} catch (IOException e) {
			e.printStackTrace();
		}
		try
		{
			alist = (ArrayList)ois.readObject();	// 4. 读取出带有字符的对象
		} catch (Exception e)
		{
		}
		return alist;
	}

	/**
	 * Folders are made parent first because mkdir makes one level at a time: pathname, then
	 * database, then database/sound. usrPath equals pathname, so the last check finds that folder
	 * already present. Exceptions are ignored, so the static fields may end up only partly set.
	 */
	public static void initGlobalPath(String name) {

	    try {

		folderName = name;
        pathname = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + folderName;
		deviceDatabaseName = pathname + "/database/device.db";
		rtmsgCfgName = pathname + "/database/rtmsg.cfg";
		pushMsgDatabaseName = pathname + "/database/pushmsg.db";
		usrPath = pathname;
		soundPath = pathname + "/database/sound";

        File file = new File(pathname + "/");
        if( file.exists() == false)
        {
            file.mkdir();
        }

        File file1 = new File(pathname + "/database/");
        if( file1.exists() == false)
        {
            file1.mkdir();
        }

        File file2 = new File( soundPath );
        if( file2.exists() == false) {
            file2.mkdir();
        }

        File file3 = new File( usrPath + "/");
        if( file3.exists() == false) {
            file3.mkdir();
        }

        } catch ( Exception ex) {

        }
	}
	
	/**
	 * The first call creates the instance, and every later call returns that same object.
	 */
	public static FilePathManager getInstance()
	{
		if (singleton == null)
		{
			singleton = new FilePathManager();
		}
		return singleton;
	}
}
