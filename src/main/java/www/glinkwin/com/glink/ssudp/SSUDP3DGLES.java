package www.glinkwin.com.glink.ssudp;

/**
 * The 3D renderer of the native library for wide (180 degree) lenses: it maps the picture of an
 * FFmpeg decoder (its pobj) in the chosen draw mode, turned by touch moves.
 */
public class SSUDP3DGLES {
	public static native void SetDrawMode(int mode);
	public static native void touchMoved(float dx, float dy);
	public static native void SetRotate(float angle);
	public static native void SurfaceDestroy();
	public static native void SurfaceCreated(int id);
	public static native void SurfaceChanged(int w, int h);
	public static native void DrawFrame(int decoder);

	static
	{
		System.loadLibrary("ssudp");
	}
}
