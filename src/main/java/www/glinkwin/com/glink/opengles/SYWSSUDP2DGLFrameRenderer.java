/*
 * Renders video on a GLSurfaceView by passing each renderer callback to static SSUDP2DGLES calls:
 * surface creation, size changes, and per-frame drawing with the decoder handle given to the
 * constructor. Drawing happens only while showEnable is true. No pixel data passes through this
 * class, since update(byte[]...) only asks the surface to render, and the touch and draw-mode
 * calls do nothing.
 */
package www.glinkwin.com.glink.opengles;

import android.opengl.GLSurfaceView;
import android.util.Log;

import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import www.glinkwin.com.glink.ssudp.SSUDP2DGLES;

public class SYWSSUDP2DGLFrameRenderer implements GLSurfaceView.Renderer {
    private GLSurfaceView mTargetSurface;

    private int mScreenWidth, mScreenHeight;
    private int mVideoWidth, mVideoHeight;
    private int mDecoder;
    private ByteBuffer yBuffer;
    private ByteBuffer uBuffer;
    private ByteBuffer vBuffer;

    /**
     * Starts false, so nothing is drawn until a caller sets it; SurfaceDestroy clears it before it
     * releases the bridge surface.
     */
    public boolean showEnable;

    public void setDrawMode(int mode)
    {

    }

    public void touchMoved(float dtx, float dty)
    {

    }

    public void setRotate(float dt)
    {
        // Only the first angle carries dt; the other three arguments stay zero.
        SSUDP2DGLES.setRotate(dt,0.0f,0.0f,0.0f);
    }

    public void SurfaceDestroy(){
        showEnable = false;
        SSUDP2DGLES.SurfaceDestroy();
    }

    public SYWSSUDP2DGLFrameRenderer(GLSurfaceView surface, int decoder, int w, int h) {
        mTargetSurface = surface;
        mScreenWidth = w;
        mScreenHeight = h;
        mDecoder = decoder;

    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        SSUDP2DGLES.SurfaceCreated(0);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        SSUDP2DGLES.SurfaceChanged(width,height);
        Log.e("2DGLRenderer", "onSurfaceChanged w:" + width + " h:" + height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (showEnable) {
            SSUDP2DGLES.DrawFrame(mDecoder);
        }
    }

    public void update(int w, int h) {
    }

    public void update(byte[] ydata, byte[] udata, byte[] vdata) {
        mTargetSurface.requestRender();
    }

    public void updateState(int state) {
    }
}
