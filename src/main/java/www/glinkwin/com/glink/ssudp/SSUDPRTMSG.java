package www.glinkwin.com.glink.ssudp;

public class SSUDPRTMSG {
	public byte[] buffer = new byte[256];
	public int file_date;
	public int type;
	public int date;
	public int video_offset;
	public String msgtext;
	public String imageName;
	public String videoName;

	public void buffer2member() { }
}
