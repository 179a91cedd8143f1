/*
 * Holds only fixed int and byte codes shared by the SSUDP classes: channel numbers, stream states,
 * message and event codes, tag IDs, link states, codec numbers and file-transfer results. No value
 * is computed, and no class logic lives here.
 */
package www.glinkwin.com.glink.ssudp;

public class SSUDPConst {
	public final static int UDP_CHANNEL_AUDIO = 0;
	public final static int UDP_CHANNEL_MOTER_CTRL = 1;
	
	
	public final static int SS_WAIT = 0;
	public final static int SS_NOWAIT = 1;
	
	public final static int STREAM_DISCONNECT = -1;
	public final static int STREAM_NORMAL = 0;
	public final static int STREAM_HEADER = 1;
	public final static int STREAM_DATA = 2;


    /**
     * Message codes start at 256, above any byte value, so held in an int they cannot collide with
     * the byte-sized tag IDs below.
     */
    public final static int SSUDP_MSG_STREAM = 256;
    //连接事及硬件设备事件追踪处理
    public final static int SSUDP_MSG_EVENT = 257;
	public final static int SSUDP_MSG_CHANNEL = 258;
	/**
	 * SSUDPClientGroup passes this as the second argument of processStream(2, ...), with 0 as the
	 * third, after a connect and a UUID send both succeed.
	 */
	public final static int SSUDP_MSG_LINKED = 259;
	
    //远程视频通道媒体流同步请求事
    public final static int STREAM_NO = 0;
    public final static int STREAM_FRAME = 1;
    public final static int STREAM_KEYFRAME = 2;
    

    public final static int MSG_NOTIFY_INFO = 1;//系统更新或者是系统消息
    public final static int MSG_NOTIFY_SUBDEV = 2;//niceDoor关联门猫设备关联时触发消息
    /**
     * 0XF0 is 240, well apart from the small notify codes 1 and 2.
     */
    public final static int MSG_NOTIFY_PUSH = 0XF0;
    
    public final static int SSUDP_EVENT_HOST_OFFLINE = 0;
    /**
     * SSUDPClientGroup passes this to processStream with the received link status as the third
     * argument, or with 0 after pollingStream() returns -1.
     */
    public final static int SSUDP_EVENT_LINK_STS_CHANGE = 1; 
    public final static int SSUDP_EVENT_ACCETP_CS = 2;
    public final static int SSUDP_EVENT_REMOTE_CS_CLOSE = 3;
    public final static int SSUDP_EVENT_CS_CLOSE = 4;
    public final static int SSUDP_EVENT_SSUDP_VER_ERROR = 5;
    public final static int SSUDP_EVENT_CONNECT_FULL = 6;
    public final static int SSUDP_EVENT_CONNECT_ERROR = 7;
    public final static int SSUDP_EVENT_CONNECT_PWD_ERROR = 8;
    /**
     * These values are far above the event codes 0 to 8 and the link states 0 to 11, so the ranges
     * do not overlap.
     */
    public final static int APPLKSTS_PWDERR = 10000001;
    public final static int APPLKSTS_OFFLINE = 10000002;

	/**
	 * Tag IDs are Java bytes, which are signed. Values of 0x80 and above become negative once
	 * cast, so TAGID_TRANSMIT equals -128 and matches a received byte without masking.
	 */
	public final static byte TAGID_UNKNOW = (byte) 0;
	public final static byte TAGID_CONNECT_UUID = (byte) 1;//uuid连接事件
	public final static byte TAGID_CONNECT_UUIDACK = (byte) 2;
	public final static byte TAGID_DATA_AUDIO = (byte) 17;//音频数据
	public final static byte TAGID_TRANSMIT = (byte) 0x80;//透传数据
	/**
	 * TAGID_VIDEO below has the same value 0x10. A switch on tag bytes can list only one of them
	 * as a case, and a lookup by value cannot tell them apart.
	 */
	public final static byte TAGID_NOTIFY_LENS = (byte) 0x10;//镜头指令变更
	public final static byte TAGID_TOKENID = (byte) 0x12;
	public final static byte TAGID_TOKEN_SYNC = (byte) 0x13;
	public final static byte TAGID_TOKEN_SYNCACK = (byte) 0x14;
	public final static byte TAGID_CMD_REALVIDEO = (byte) 0x15;
	public final static byte TAGID_CMD_REALVIDEOACK = (byte) 0x16;
	public final static byte TAGID_CMD_STOP_REALVIDEO = (byte) 0x17;
	public final static byte TAGID_CMD_STOP_REALVIDEOACK = (byte) 0x18;
	public final static byte TAGID_CMD_STOP_VOICE = (byte) 0x1B;
	/**
	 * Between 0x19 and 0x1C, the voice and playback tags are interleaved rather than grouped, so
	 * match each one by name, not by position.
	 */
	public final static byte TAGID_CMD_START_PLAYBACK = (byte) 0x1A;
	public final static byte TAGID_CMD_STOP_PLAYBACK = (byte) 0x1C;
	public final static byte TAGID_VIDEO = (byte) 0x10;
	public final static byte TAGID_VIDEO_DUMMYFRAME =  (byte) 0x0D;
	public final static byte TAGID_VIDEO_KEYFRAME =  (byte) 0x0E;
	public final static byte TAGID_VIDEO_FRAME =  (byte) 0x0F;
	public final static byte TAGID_CMD_START_VOICE =  (byte) 0x19;
	public final static byte TAGID_MEDIASTREAM =  (byte) 0x50;
	
	
	public final static byte TAGID_FTP_FILEOP = (byte) 0x2e;//文件操作
	/**
	 * Values up to 0x7F fit a signed byte without a cast. 0x42 is also FTP_RESULT_ERR_NOFILE,
	 * which belongs to a separate code family.
	 */
	public final static byte TAGID_FTP_FILEOP_ACK_OK= 0x2F;//文件操作成功
	public final static byte TAGID_FTP_FILEOP_ACK_ERR= 0x42;//文件操作错误
	public final static byte TAGID_FTP_LS= (byte) 0x29;//列举文件夹命令
	public final static byte TAGID_FTP_LS_ACK=0x2A;//列举文件夹命令返回结果
	public final static byte TAGID_FTP_LS_ACK_PATH_ERR=0x2B;//列举文件夹命令的文件夹路径错
	public final static byte TAGID_FTP_LS_ACK_NOPATH=0x2C;//列举文件夹命令的文件夹不存在
	public final static byte TAGID_FTP_LS_ACK_COMPLETE=0x2D;//列举文件夹完成
	
	public final static byte TAGID_FTP_DOWNLOAD = (byte) 0x30;//远程文件下载命令
	public final static byte TAGID_FTP_DOWNLOAD_RESULT = (byte) 0x31;//文件下载结果
	public final static byte TAGID_FTP_DOWNLOAD_DATA = (byte) 0x32;//文件下载数据流
	public final static byte TAGID_FTP_DOWNLOAD_CANCEL = (byte) 0x33;//取消下载命令

	public final static byte TAGID_FTP_UPLOAD = (byte) 0x39;//远程文件上传命令
	/**
	 * The upload result 0x38 is one below the upload command 0x39, whereas the download result
	 * follows its command.
	 */
	public final static byte TAGID_FTP_UPLOAD_RESULT = (byte) 0x38;//文件上传结果
	public final static byte TAGID_FTP_UPLOAD_DATA = (byte) 0x3A;//文件上传数据流
	public final static byte TAGID_FTP_UPLOAD_COMPLETE = (byte) 0x3B;//文件上传完成
	public final static byte TAGID_FTP_UPLOAD_CANCEL = (byte) 0x3C;//取消
	
	public final static byte TAGID_NOTIFY = (byte) 0x60;//告诉用户消息
	public final static byte TAGID_IVS_REGION = (byte) 0x61;//10 * 10 区域
	public final static byte TAGID_IVS_REGION_ALARM = (byte) 0x62;//10 * 10 区域有报警的区域在哪里

	public final static byte TAGID_CMD_MOTOR = (byte) 0x1d;//电机控制
	public final static byte TAGID_CMD_UPDATE_ALARMCFG = (byte) 0x1e;//更改报警的设置
	public final static byte TAGID_CMD_UPDATE_ALARMCFG_ACK = (byte) 0x1f;//确定更改报警的设置
	public final static byte TAGID_CMD_UPDATE_ALARMCFG_ERR = (byte) 0x20;//更改报警的设置出错

    public final static byte TAGID_UPDATE_APP_START = (byte) 0x70;//更新的应用程序开始 SystemManagement
    public final static byte TAGID_UPDATE_APP_DATA = (byte) 0x71;//更新的应用程序的数据
    public final static byte TAGID_UPDATE_APP_ERR = (byte) 0x72;//更新的出错
    public final static byte TAGID_UPDATE_APP_RECV_OK = (byte) 0x73;//接收完成
    public final static byte TAGID_UPDATE_APP_UPDATE_OK = (byte) 0x74;//更新完成


	/**
	 * Link states skip 3 to 6, so code that steps through them or uses them as array indices must
	 * allow for the gap.
	 */
	public final static int LKSTS_IDLE	= 0;
	public final static int LKSTS_REGISTER  = 1;
	public final static int LKSTS_LINKING   = 2;

	public final static int LKSTS_P2P_LINKOK	= 7;
	public final static int LKSTS_P2P_IDFING 	= 8;
	public final static int LKSTS_P2P_IDFOK		= 9;
	public final static int LKSTS_VIDEO_NOW		= 10;
	public final static int LKSTS_VIDEO_CLOUD	= 11;
	
	
	//音频编码
	public static final int VOIP_CODEC_TYPE_PCM 	= 0x01;
	/**
	 * Codec numbers run from 1 to 4, with PCM as 1; 0 is not a codec.
	 */
	public static final int VOIP_CODEC_TYPE_ILBC 	= 0x02;
	public static final int VOIP_CODEC_TYPE_ADPCM4 	= 0x03;
	public static final int VOIP_CODEC_TYPE_ADPCM2 	= 0x04;
	/**
	 * Progress codes are 0x01 to 0x04 and error codes 0x41 to 0x4a. The ranges do not overlap, so
	 * comparing a result with 0x40 separates them.
	 */
	public static final byte FTP_RESULT_COMPLETE = 0x01;
	public static final byte FTP_RESULT_FILEDATA = 0x02;
	public static final byte FTP_RESULT_READY = 0x03;
	public static final byte FTP_RESULT_FILEINFO = 0x04;
	
	
	public static final byte FTP_RESULT_ERR_PATH = 0x41;//远程文件的路径不正确
	public static final byte FTP_RESULT_ERR_NOFILE = 0x42;//远程文件不存在
	public static final byte FTP_RESULT_ERR_READ = 0x43;//远程文件读取出错
	public static final byte FTP_RESULT_ERR_UNKNOW = 0x44;//未知错误
	public static final byte FTP_RESULT_ERR_CANCEL = 0x45;//取消客户端下载
	public static final byte FTP_RESULT_ERR_BUSY= 0x46;//忙
	public static final byte FTP_RESULT_ERR_EXIST= 0x47;//文件已经存在
	public static final byte FTP_RESULT_ERR_CREATE_FILE = 0x48;//本地文件创建不成功
	public static final byte FTP_RESULT_ERR_WRITE_FILE = 0x49;//本地写文件不成功
	public static final byte FTP_RESULT_ERR_IDLE = 0x4a;//空闲

}
