package www.glinkwin.com.glink.realvideo;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;

import www.glinkwin.com.glink.ssudp.SSUDPClient;

public class SYWRealVideoViewSSUDP2DGL extends GLSurfaceView {
	public SYWRealVideoViewSSUDP2DGL(Context context, Handler h, SSUDPClient client, int screenW, int screenH,
			boolean a, boolean b) {
		super(context);
	}

	public void viewAdjust(int w, int h) { }
	public void SaveImage(String path) { }
	public void fileRecorderClose() { }
	public boolean fileRecorder(String aviPath) { return false; }
	public void setRotate(int degrees) { }
}
