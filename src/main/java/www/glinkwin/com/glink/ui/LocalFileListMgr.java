package www.glinkwin.com.glink.ui;

import android.support.v4.app.Fragment;

import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPFtp;

public class LocalFileListMgr extends Fragment {
	public LocalFileListMgr(SSUDPClient client, SSUDPFtp ftp) { }
}
