package www.glinkwin.com.glink.ssudp;

public class SSUDP2DGLES {
	public static void setRotate(float a, float x, float y, float z) { }
	public static void SurfaceDestroy() { }
	public static void SurfaceCreated(int id) { }
	public static void SurfaceChanged(int w, int h) { }
	public static void DrawFrame(int decoder) { }
}
