/*
 * Stand-in for the 3D (wide lens) video renderer of the vendor's native library libssudp
 * (SSUDP3DGLES's natives): like ShadowSSUDP2DGLES it records what it is asked to draw, with the
 * draw mode and the sum of the touch moves, in its own Screen.
 */
package standin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import www.glinkwin.com.glink.ssudp.SSUDP3DGLES;

@Implements(SSUDP3DGLES.class)
public class ShadowSSUDP3DGLES {
	public static volatile ShadowSSUDP2DGLES.Screen screen = new ShadowSSUDP2DGLES.Screen();

	@Implementation
	protected static void SetDrawMode(int mode) {
		screen.drawMode = mode;
	}

	@Implementation
	protected static void touchMoved(float x, float y) {
		screen.touchX += x;
		screen.touchY += y;
	}

	@Implementation
	protected static void SetRotate(float a) {
		screen.rotate = a;
	}

	@Implementation
	protected static void SurfaceDestroy() {
		screen.created = false;
	}

	@Implementation
	protected static void SurfaceCreated(int id) {
		screen.created = true;
	}

	@Implementation
	protected static void SurfaceChanged(int w, int h) {
		screen.surfaceWidth = w;
		screen.surfaceHeight = h;
	}

	@Implementation
	protected static void DrawFrame(int decoder) {
		screen.draw(decoder);
	}
}
