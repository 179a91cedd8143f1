/*
 * Keeps one process-wide list of SSUDP clients. For each added client whose CID does not start
 * with "BH", it runs three threads: an event poller, a UDP channel receiver and a
 * connect-and-stream loop. The static lookup and delete helpers all use clientArrayList, which
 * only the private constructor creates, so getInstance() must run before any of them. Stream and
 * channel data are reported to up to six listeners of each kind, called on the client's own
 * threads. Deleting a client sets its isExit flag, which ends all its loops; the stream loop then
 * disconnects and destroys it.
 */
package www.glinkwin.com.glink.ssudp;

import android.content.Context;

import java.util.concurrent.CopyOnWriteArrayList;

import www.glinkwin.com.glink.common.JCType;

public class SSUDPClientGroup{

	/**
	 * Static, but created in the private constructor, so it stays null until getInstance() first
	 * runs. It does not reject duplicates, and lookups by CID return the first match in insertion
	 * order.
	 */
	public static CopyOnWriteArrayList<SSUDPClient> clientArrayList;	
	private static SSUDPClientGroup singleton = null;
	private final int MAX_CALLBACK = 6;
	private OnStreamRecvedListener mOnStreamRecvedListener[];
	private OnChannelRecvedListener mOnChannelRecvedListener[];
	
	public static boolean containsCID(String strcid){
		for(SSUDPClient client : clientArrayList){
			if(client.device.strcid.equals(strcid)){
				return true;
			}
		}
		return false;
	}
	//通过UID查询有否相应的客户端
	public static SSUDPClient containsCIDClient(String strcid){
		for(SSUDPClient client : clientArrayList){
			if(client.device.strcid.equals(strcid)){
				return client;
			}
		}
		return null;
	}
	public static boolean containsClient(SSUDPClient client){
		return  clientArrayList.contains(client);
	}
	
	//通过List index得到相应的客户端
	public static SSUDPClient objectOfIndex(int indexNth){
		return  clientArrayList.get(indexNth);
	}
	/**
	 * Returns -1 when the client is absent; matching goes through equals().
	 */
	public static int indexOf(SSUDPClient client){
		return  clientArrayList.indexOf(client);
	}
	
	public static SSUDPClient objectOfCID(String strcid){
		for(SSUDPClient client : clientArrayList){
			if(client.device.strcid.equals(strcid)){
				return client;
			}
		}
		return null;
	}
	
	public static int size(){
		return  clientArrayList.size();
	}
	private SSUDPClientGroup(){
		mOnStreamRecvedListener = new OnStreamRecvedListener[MAX_CALLBACK];
		mOnChannelRecvedListener = new OnChannelRecvedListener[MAX_CALLBACK];
		clientArrayList = new CopyOnWriteArrayList<SSUDPClient>();
	}
	
    public interface OnStreamRecvedListener {
    	void OnStreamRecved(SSUDPClient client);
    }
    public interface OnChannelRecvedListener {
    	void OnChannelRecved(SSUDPClient client);
    }
    
    public void addOnStreamRecvedListener(OnStreamRecvedListener l) {
        // j ends at the highest empty slot seen. If l is already in any slot nothing changes, and
        // if all six slots are filled j stays 0, so slot 0 is replaced. Example: with slots 1 and
        // 4 empty, l goes to slot 4.
        int j = 0;  
    	for(int i=0;i<MAX_CALLBACK;i++) {
    		if (mOnStreamRecvedListener[i] == l) {
     			return;
     		}
    		if(mOnStreamRecvedListener[i] == null) {
    			j = i;
    		}
    	}
    	mOnStreamRecvedListener[j] = l;
    }
    /**
     * Clears every slot holding this reference, so a single call removes the listener.
     */
    public void removeOnStreamRecvedListener(OnStreamRecvedListener l) {
      	for(int i=0;i<MAX_CALLBACK;i++) {
       		if(mOnStreamRecvedListener[i] == l) {
    			mOnStreamRecvedListener[i] = null;
    		}
    	}
    }
    /**
     * Called from the client main thread when processStream(1) returns false, so listeners run on
     * that thread and delay its next poll while they run.
     */
    private void streamRecvedListener(SSUDPClient o) {
    	for(int i=0;i<MAX_CALLBACK;i++) {
    		OnStreamRecvedListener l = mOnStreamRecvedListener[i];
    		if(l != null) {
    			l.OnStreamRecved(o);
    		}
    	}
    }
    public void addOnChannelRecvedListener(OnChannelRecvedListener l) {
        // Same slot rule as for stream listeners: duplicates are ignored, the last empty slot is
        // used and slot 0 is replaced when all are full.
        int j = 0;  
    	for(int i=0;i<MAX_CALLBACK;i++) {
    		if (mOnChannelRecvedListener[i] == l) {
      			return;
    		}
    		if(mOnChannelRecvedListener[i] == null) {
    			j = i;
    		}
    	}
    	mOnChannelRecvedListener[j] = l;
     }
     public void removeOnChannelRecvedListener(OnChannelRecvedListener l) {
       	for(int i=0;i<MAX_CALLBACK;i++) {
     		if(mOnChannelRecvedListener[i] == l) {
     			mOnChannelRecvedListener[i] = null;
     		}
    	}
    }
    /**
     * Called from a client's UDP thread each time udpRecv() returns a positive length.
     */
    private void channelRecvedListener(SSUDPClient o) {
     	for(int i=0;i<MAX_CALLBACK;i++) {
    		OnChannelRecvedListener l = mOnChannelRecvedListener[i];
    		if(l != null) {
    			l.OnChannelRecved(o);
    		}
    	}
    }
    
    public int clientCounts(){
    	return clientArrayList.size();
    }

	
	public static boolean isvalued(){
		return (singleton != null);
	}
	
	public static SSUDPClientGroup getInstance(){
		if(singleton == null){
			singleton = new SSUDPClientGroup();
		}
		return singleton;
	}
	/**
	 * An interrupt only shortens the sleep; the client threads stop only through isExit or, for
	 * the UDP thread, a negative udpRecv().
	 */
	private void delayms(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes the first client with this CID, then sets isExit so its threads leave their loops.
	 * Returns false when no client has the CID.
	 */
	public static boolean deleteClientByCID(String cid){
		SSUDPClient client = objectOfCID(cid);
		if(client != null){
			clientArrayList.remove(client);
			client.setDisconnect();
			client.isExit = true;
			return true;
		}
		return false;
	}
    public boolean delete(SSUDPClient client) {
   	    return deleteClient(client);
   }
    /**
     * Same teardown as deleteClientByCID, but the client is matched by equals(). The final
     * disconnect() and destroy() run on the client's main thread after it sees isExit.
     */
    public static boolean deleteClient(SSUDPClient client) {
        boolean flag = true;
    	   if(clientArrayList.contains(client)) {
    	        clientArrayList.remove(client);
        	    client.setDisconnect();
        		client.isExit = true;
    	    } else {
    	    	flag = false;
    	    }
    	    return flag;
    }
    

	public boolean add(Context ctx, String name, String strcid, String strpwd, String struuid
			, int localMsgId, int remoteMsgId , int shared, String customer, int rotate) {
		// The group lock serializes building and registering clients here; addClient itself takes
		// no lock.
		synchronized (this) {
			ClientConfig config = new ClientConfig(strcid, strpwd, struuid);
			SSUDPClient client = new SSUDPClient(config, ctx);
			// Only 1 means shared; 0 or any other value leaves the device unshared.
			if(shared == 1){
				client.device.shared = true;
			}else{
				client.device.shared = false;
			}
			client.device.customer = customer;
			client.device.localMsgid = localMsgId;
			client.device.remoteMsgid = remoteMsgId;
			client.device.name = name;
			client.device.strcid = strcid;
			client.device.strpwd = strpwd;
			client.device.rotate = rotate;
			return addClient(client);
		}
 	}
    //SSUDP client manager group
	public boolean addClient(final SSUDPClient client) {
		client.isActive = true;
	    clientArrayList.add(client);
	    client.bleDevice.isBle = false;//BH开头的ble设备，数据流的协议不启动
	    if(client.clientCfg.strcid.substring(0, 2).equals("BH")){
	    	client.bleDevice.isBle = true;
	    }
	    else{
	    	if(client.clientCfg.strcid.substring(0, 2).equals("D1")){
	    		client.bleDevice.isBle = true;
	    	}

			//事件线程，处理连接状态事件
			new Thread(){
				public void run() {
					// Each event is 8 bytes: an int at offset 0, unused here, and the link status
					// at offset 4, both decoded by JCType.byte2int.
					byte msg[] = new byte[8];
					while (!client.isExit) {
						if(client.clientEvent(msg)){
							@SuppressWarnings("unused")
							int msgid = JCType.byte2int(msg, 0);
							int linksts = JCType.byte2int(msg, 4);
							client.processStream(2, SSUDPConst.SSUDP_EVENT_LINK_STS_CHANGE, linksts);
						}else{
							delayms(40);
						}				
	 				}			
				};
			}.start();
			
	   		//UDP线程，接收远程的通道数据
	        new Thread(){
				public void run() {
	  				while (!client.isExit) {
						int lens = client.udpRecv();
						// A negative length ends this thread for good even while isExit is still
						// false. Zero means nothing arrived, so it retries after 10 ms.
						if(lens < 0){
							break;
						}else if(lens > 0){
							channelRecvedListener(client);
						}else{
							delayms(10);
						}
					}	
	 			}
	 		}.start();
			
			//client主线程
			new Thread(){
		 		public void run() {
		 			while(!client.isExit) {
		 				if(!client.isConnected){
			 				// Waits 100 ms after connecting before sending the UUID.
			 				if(client.connect()){
			 					delayms(100);
			 					// SSUDP_MSG_LINKED is reported only when sendUUID() does not
			 					// return -1; otherwise nothing is reported on this pass.
			 					if(client.sendUUID() != -1){
									client.processStream(2, SSUDPConst.SSUDP_MSG_LINKED, 0);
				 				}
		 					}else{
		 						delayms(1500);
		 					}
		 				}else{//已经连接成功，等待数据流
							int ret = client.pollingStream();
							// -1 means the stream is lost: disconnect, report link status 0
							// through processStream, and wait 1.5 s before the next pass.
							if(ret == -1){
								client.disconnect();
								client.processStream(2, SSUDPConst.SSUDP_EVENT_LINK_STS_CHANGE, 0);
								delayms(1500);						
 							}else if(!client.processStream(1)){
								streamRecvedListener(client);
							}
		 				}	
 					} // client is end
		 			// Only this thread tears the client down. BH clients get no threads, so they
		 			// are never destroyed here.
		 			client.disconnect();
		 			client.destroy();
		 		}
			}.start();  
	    }
		return true;
 	}
	
  }
