/*
 * Shows live video from one client on a GL surface. Stream packets for this client are fed, under
 * a lock on the decoder, first to an optional AVI recorder and then to the FFmpeg decoder. The
 * decoder's YUV planes go to whichever renderer was built; exactly one of the two is non-null. The
 * same lock guards the recorder and the decoder's teardown, so SaveImage, the recording calls and
 * onDetachedFromWindow do not interleave with a frame being decoded.
 */
package www.glinkwin.com.glink.realvideo;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.io.FileOutputStream;
import java.io.IOException;

import www.glinkwin.com.glink.AviFileVideo.AviWriter;
import www.glinkwin.com.glink.decoder.FFmpeg;
import www.glinkwin.com.glink.opengles.SYWSSUDP2DGLFrameRenderer;
import www.glinkwin.com.glink.opengles.SYWSSUDP3DGLFrameRenderer;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ssudp.SSUDPConst;

/**
 * Live video of one client: asks its device for video, decodes the frames of the client's stream
 * and draws them with the 2D renderer, or the 3D one for wide lenses. Posts to the handler
 * what 1 (arg1 width, arg2 height) when the frame size changes and what 0 (Bundle "DOOR_READ")
 * for each door status packet (TAGID_TRANSMIT). Stops the video when it leaves the window.
 */
public class SYWRealVideoViewSSUDP2DGL extends GLSurfaceView {
	/**
	 * Frame rate written into each AVI file that fileRecorder opens.
	 */
	public final static int VIDEO_FPS = 15;

	private Handler mHandler;
	private SSUDPClient mClient;
	private FFmpeg decoder;
	private SYWSSUDP2DGLFrameRenderer mRenderer2D;
	private SYWSSUDP3DGLFrameRenderer mRenderer3D;
	private AviWriter recorder;
	/**
	 * Volatile because videoFrame writes these on the stream thread while viewAdjust reads them.
	 * They hold 1280x960 until the decoder reports a size.
	 */
	private volatile int videoWidth = 1280, videoHeight = 960;
	/**
	 * Last touch point, used to turn absolute positions into drag deltas.
	 */
	private float touchX, touchY;

	private SSUDPClientGroup.OnStreamRecvedListener mOnStreamRecvedListener = new SSUDPClientGroup.OnStreamRecvedListener() {
		@Override
		public void OnStreamRecved(SSUDPClient client) {
			// Skips packets from other clients and empty polls, which pollingStream marks with
			// length -1.
			if (client != mClient || client.stream.length < 0) return;
			switch (client.stream.type) {
			case SSUDPConst.TAGID_VIDEO:
			case SSUDPConst.TAGID_VIDEO_FRAME:
			case SSUDPConst.TAGID_VIDEO_KEYFRAME:
				// Only TAGID_VIDEO_FRAME is treated as a non-key frame. TAGID_VIDEO and
				// TAGID_VIDEO_KEYFRAME both reach the recorder as key frames.
				videoFrame(client.stream.buffer, client.stream.length,
						client.stream.type != SSUDPConst.TAGID_VIDEO_FRAME);
				break;
			case SSUDPConst.TAGID_TRANSMIT:
				// 门状态：第 4 到 7 字节是交流电、电池、门动作、门位置
				if (client.stream.length >= 8) {
					byte[] data = new byte[client.stream.length];
					// The whole payload is copied, starting after the 4-byte header.
					System.arraycopy(client.stream.buffer, 4, data, 0, data.length);
					Message msg = Message.obtain();
					msg.what = 0;
					Bundle b = new Bundle();
					b.putByteArray("DOOR_READ", data);
					msg.setData(b);
					mHandler.sendMessage(msg);
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * @param startVideo ask the device for video now
	 * @param mode3D     draw with the 3D renderer (lens of 180 degrees or more)
	 */
	public SYWRealVideoViewSSUDP2DGL(Context context, Handler h, SSUDPClient client, int screenW, int screenH,
			boolean startVideo, boolean mode3D) {
		super(context);
		mHandler = h;
		mClient = client;
		// The renderer draws from this decoder through its pobj, so both must live for the view's
		// lifetime.
		decoder = new FFmpeg(videoWidth, videoHeight, true);
		setEGLContextClientVersion(2);
		if (mode3D) {
			mRenderer3D = new SYWSSUDP3DGLFrameRenderer(this, decoder.pobj, screenW, screenH);
			setRenderer(mRenderer3D);
		} else {
			mRenderer2D = new SYWSSUDP2DGLFrameRenderer(this, decoder.pobj, screenW, screenH);
			setRenderer(mRenderer2D);
		}
		// A frame is drawn only when a render is requested, not continuously.
		setRenderMode(RENDERMODE_WHEN_DIRTY);
		// 保存的旋转（routate 1 = 180 度）
		setRotate(client.device.rotate == 1 ? 180 : 0);
		// Removed again in onDetachedFromWindow.
		SSUDPClientGroup.getInstance().addOnStreamRecvedListener(mOnStreamRecvedListener);
		if (startVideo) {
			mClient.sendPacket(SSUDPConst.TAGID_CMD_REALVIDEO, new byte[0], 0);
		}
	}

	private void videoFrame(byte[] buffer, int length, boolean keyFrame) {
		synchronized (decoder) {
			// A decoder with pobj 0 is not used, so the frame is dropped.
			if (decoder.pobj == 0) return;
			if (recorder != null) {
				try {
					// The raw payload is recorded before decoding. If a write fails, the recorder
					// is closed and dropped, but decoding goes on.
					recorder.writeFrame(buffer, 4, length, keyFrame);
				} catch (IOException e) {
					fileRecorderClose();
				}
			}
			int offset = 4;
			while (offset < 4 + length) {
				// ret packs two values. The low 24 bits are the next offset, and the top byte is
				// an event: 0x02 means the size changed, 0x01 means a picture is ready. For
				// example, 0x01000A00 moves the offset to 2560 and draws a frame. A return of -1
				// abandons the rest of the packet.
				int ret = decoder.decoder(buffer, offset, 4 + length);
				if (ret == -1) return;
				offset = ret & 0x00FFFFFF;
				if ((ret & 0xFF000000) == 0x02000000) {
					videoWidth = decoder.videow;
					videoHeight = decoder.videoh;
					// The handler gets what 1 with the new size, for example to call viewAdjust.
					mHandler.sendMessage(mHandler.obtainMessage(1, videoWidth, videoHeight));
				} else if ((ret & 0xFF000000) == 0x01000000) {
					if (mRenderer3D != null) {
						mRenderer3D.showEnable = true;
						mRenderer3D.update(decoder.y_frame, decoder.u_frame, decoder.v_frame);
					} else {
						mRenderer2D.showEnable = true;
						mRenderer2D.update(decoder.y_frame, decoder.u_frame, decoder.v_frame);
					}
				}
			}
		}
	}

	/** Fits the view to the screen size given, keeping the frame's aspect ratio. */
	public void viewAdjust(int w, int h) {
		// The smaller scale fits both sides. For a 1080x1920 screen and 1280x960 video, zoom =
		// min(0.84375, 2) = 0.84375, giving 1080x810.
		float zoom = Math.min((float) w / videoWidth, (float) h / videoHeight);
		ViewGroup.LayoutParams lp = getLayoutParams();
		// Before the view has layout params nothing is changed.
		if (lp == null) return;
		lp.width = (int) (zoom * videoWidth);
		lp.height = (int) (zoom * videoHeight);
		if (lp instanceof RelativeLayout.LayoutParams) {
			((RelativeLayout.LayoutParams) lp).addRule(RelativeLayout.CENTER_IN_PARENT);
		}
		setLayoutParams(lp);
	}

	/** Writes the current frame as a JPEG; nothing before the first frame. */
	public void SaveImage(String path) {
		int w, h;
		int[] argb;
		synchronized (decoder) {
			// Holding the lock keeps the planes and the size from one frame. If getYUVFrame
			// returns 0 or less there is no picture and no file.
			if (decoder.pobj == 0 || decoder.getYUVFrame(decoder.y_frame, decoder.u_frame, decoder.v_frame) <= 0) return;
			w = videoWidth;
			h = videoHeight;
			argb = yuv2argb(decoder.y_frame, decoder.u_frame, decoder.v_frame, w, h);
		}
		try {
			FileOutputStream out = new FileOutputStream(path);
			// The JPEG is written outside the lock, at quality 90.
			Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (IOException e) {
			Log.e("SYWRealVideo", "photo " + path, e);
		}
	}

	// YUV 4:2:0 -> ARGB (BT.601)
	private static int[] yuv2argb(byte[] yf, byte[] uf, byte[] vf, int w, int h) {
		int[] px = new int[w * h];
		for (int j = 0; j < h; j++) {
			for (int i = 0; i < w; i++) {
				// Each U/V sample covers a 2x2 pixel block. With w = 4, pixel (i=3, j=1) uses c =
				// 0*2 + 1 = 1.
				int c = (j / 2) * (w / 2) + i / 2;
				int y = yf[j * w + i] & 0xFF;
				int u = (uf[c] & 0xFF) - 128;
				int v = (vf[c] & 0xFF) - 128;
				// Fixed-point BT.601 with coefficients scaled by 1024: 1436 ≈ 1.402, 352 ≈ 0.344,
				// 731 ≈ 0.714, 1815 ≈ 1.772. For example, y = 128 with u = v = 0 gives gray
				// 128,128,128.
				px[j * w + i] = 0xFF000000 | clamp(y + (1436 * v >> 10)) << 16
						| clamp(y - ((352 * u + 731 * v) >> 10)) << 8 | clamp(y + (1815 * u >> 10));
			}
		}
		return px;
	}

	private static int clamp(int c) {
		return c < 0 ? 0 : c > 255 ? 255 : c;
	}

	/** Records the frames as they come into an AVI file; false if it cannot be made. */
	public boolean fileRecorder(String aviPath) {
		synchronized (decoder) {
			// Any earlier recording is closed first.
			fileRecorderClose();
			try {
				// The file uses the frame size current when recording starts.
				recorder = new AviWriter(aviPath, videoWidth, videoHeight, VIDEO_FPS);
				return true;
			} catch (IOException e) {
				Log.e("SYWRealVideo", "record " + aviPath, e);
				return false;
			}
		}
	}

	public void fileRecorderClose() {
		synchronized (decoder) {
			if (recorder != null) {
				try {
					recorder.close();
				} catch (IOException e) {
					Log.e("SYWRealVideo", "record close", e);
				}
				recorder = null;
			}
		}
	}

	/** 0 or 180 degrees. */
	public void setRotate(int degrees) {
		// Exactly one renderer exists, chosen in the constructor.
		if (mRenderer3D != null) {
			mRenderer3D.setRotate(degrees);
		} else {
			mRenderer2D.setRotate(degrees);
		}
	}

	/** The 3D renderer's draw mode. */
	public void setDrawMode(int mode) {
		// With the 2D renderer this does nothing.
		if (mRenderer3D != null) {
			mRenderer3D.setDrawMode(mode);
			requestRender();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The 2D view leaves touches to the default handling.
		if (mRenderer3D == null) return super.onTouchEvent(event);
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// Only moves turn the 3D view. Going from (100,200) to (110,195) calls touchMoved(10,
			// -5).
			mRenderer3D.touchMoved(event.getX() - touchX, event.getY() - touchY);
			requestRender();
		}
		// Every event, including a new down, resets the point the next move is measured from.
		touchX = event.getX();
		touchY = event.getY();
		return true;
	}

	@Override
	protected void onDetachedFromWindow() {
		// The listener is removed first so that no new frames arrive during teardown. The video is
		// then stopped, the recorder closed and the surface released.
		SSUDPClientGroup.getInstance().removeOnStreamRecvedListener(mOnStreamRecvedListener);
		mClient.realVideoStop();
		fileRecorderClose();
		if (mRenderer3D != null) {
			mRenderer3D.SurfaceDestroy();
		} else {
			mRenderer2D.SurfaceDestroy();
		}
		synchronized (decoder) {
			// Destroying under the lock lets a videoFrame or SaveImage already in progress finish
			// first.
			decoder.destroy();
		}
		super.onDetachedFromWindow();
	}
}
