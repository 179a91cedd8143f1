/*
 * Stand-in for the phone's OpenGL surface and its GL thread (GLSurfaceView): Robolectric has no
 * EGL, so no surface ever comes and the renderer would never run. Here a render request runs the
 * renderer at once on the requesting thread, as the GL thread would: the surface is created on
 * the first request and its size follows the view's.
 */
package standin;

import android.opengl.GLSurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceView extends ShadowSurfaceView {
	@RealObject
	private GLSurfaceView view;
	private GLSurfaceView.Renderer renderer;
	private boolean created;
	private int width = -1, height = -1;

	@Implementation
	protected void setRenderer(GLSurfaceView.Renderer r) {
		renderer = r;
	}

	@Implementation
	protected void setRenderMode(int mode) {
	}

	@Implementation
	protected synchronized void requestRender() {
		if (renderer == null) {
			return;
		}
		if (!created) {
			renderer.onSurfaceCreated(null, null);
			created = true;
		}
		if (view.getWidth() != width || view.getHeight() != height) {
			width = view.getWidth();
			height = view.getHeight();
			renderer.onSurfaceChanged(null, width, height);
		}
		renderer.onDrawFrame(null);
	}
}
