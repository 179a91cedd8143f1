package www.glinkwin.com.glink.ssudp;

/**
 * The 2D video renderer of the native library: it draws the picture of an FFmpeg decoder (its
 * pobj) on the current GL surface. Called on the GL thread by SYWSSUDP2DGLFrameRenderer.
 */
public class SSUDP2DGLES {
	public static native void setRotate(float angle, float x, float y, float z);
	public static native void SurfaceDestroy();
	public static native void SurfaceCreated(int id);
	public static native void SurfaceChanged(int w, int h);
	public static native void DrawFrame(int decoder);

	static
	{
		System.loadLibrary("ssudp");
	}
}
