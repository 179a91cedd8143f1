package www.glinkwin.com.glink.ssudp;

public class SSUDP3DGLES {
	public static void SetDrawMode(int mode) { }
	public static void touchMoved(float x, float y) { }
	public static void SetRotate(float a) { }
	public static void SurfaceDestroy() { }
	public static void SurfaceCreated(int id) { }
	public static void SurfaceChanged(int w, int h) { }
	public static void DrawFrame(int decoder) { }
}
