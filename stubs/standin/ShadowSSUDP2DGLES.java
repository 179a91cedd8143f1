/*
 * Stand-in for the 2D video renderer of the vendor's native library libssudp (SSUDP2DGLES's
 * natives): it draws nothing, it records what it is asked to draw (the surface, the rotation,
 * and each frame with the size of the decoder's picture) in a Screen for a run to look at.
 */
package standin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import www.glinkwin.com.glink.ssudp.SSUDP2DGLES;

@Implements(SSUDP2DGLES.class)
public class ShadowSSUDP2DGLES {
	/** What one renderer was asked to draw; a run puts in a new one to start afresh. */
	public static class Screen {
		public volatile boolean created;
		public volatile int surfaceWidth, surfaceHeight;
		public volatile float rotate;
		public volatile int drawMode;
		public volatile float touchX, touchY;
		public volatile int frames;
		public volatile int frameWidth, frameHeight;

		void draw(int decoder) {
			ShadowFFmpeg.Picture p = ShadowFFmpeg.picture(decoder);
			if (created && p != null && p.yuv != null) {
				frameWidth = p.width;
				frameHeight = p.height;
				frames++;
			}
		}
	}

	public static volatile Screen screen = new Screen();

	@Implementation
	protected static void setRotate(float a, float x, float y, float z) {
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
