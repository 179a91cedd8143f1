/*
 * Wraps a native video decoder handle from the ssudp library and feeds it byte buffers from an
 * offset. Each decode method loops on a native call whose int result packs a status in the top
 * byte and a resume offset in the low 24 bits. A result of -1 resets the decoder. Frames go into
 * the shared y/u/v arrays or the bitmap field, or are read later through getYUVFrame. destroy
 * releases the handle.
 */
package www.glinkwin.com.glink.decoder;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class FFmpeg
{
	public final static int MSG_PICTURE_OK = 1;		//	处理ok
	
	/**
	 * Native decoder handle, where 0 means none or already freed, so a second destroy call frees
	 * nothing.
	 */
	public int pobj = 0;
	public Bitmap bitmap;
	public byte y_frame[];
	public byte u_frame[];
	public byte v_frame[];
	public int videow, videoh;

	public FFmpeg(int w, int h)
	{
		videow = w;
		videoh = h;
		pobj = ffmpegNew(videow, videoh) ;
	}
	
	public FFmpeg(int w, int h, boolean yuv )
	{
		videow = w;
		videoh = h;
		pobj = ffmpegNew(videow, videoh) ;
		// The u and v buffers are each a quarter of y: 1280x960 at least, grown by fitPlanes to a
		// larger size given here or reported by the decoder.
		y_frame = new byte[1228800];
		u_frame = new byte[307200] ;
		v_frame = new byte[307200] ;
		fitPlanes();
	}
	
	private void fitPlanes()
	{
		// Only grows, and only when the YUV constructor made the planes; for example, 1920x1080
		// needs 2073600 bytes of y and 518400 each of u and v.
		if (y_frame != null && y_frame.length < videow * videoh)
		{
			y_frame = new byte[videow * videoh];
			u_frame = new byte[videow * videoh / 4];
			v_frame = new byte[videow * videoh / 4];
		}
	}
	
	public int getYUVFrame(byte [] y_frame, byte [] u_frame, byte [] v_frame)
	{
		return ffmpegGetYUV(pobj, y_frame, u_frame, v_frame);  
	}
	
	protected void finalize()
	{
		Log.i("ffmpeg", "destroy");
	}
	
	//	销毁
	public void destroy()
	{
		if (pobj != 0)
		{
			ffmpegFree(pobj);
			pobj = 0 ;	
		}
	}
	
	/**
	 * 解码
	 */
	public int decoder(byte [] frame, int offset, int size)
	{
		int ret = 0;
		while(offset < size)
		{
			// No output buffers are passed here, and getYUVFrame reads planes through the same
			// handle.
			ret = ffmpegDecoderFrameYUV(pobj, frame, offset, size);
			if(ret == -1)
			{
				ffmpegReset(pobj, videow, videoh);
				return -1;
			}
			int status = ret & 0xFF000000;
			// The low 24 bits are the offset to resume from, so offsets stay below 16777216.
			int pos = ret & 0x00FFFFFF;
			offset = pos;
			switch(status)
			{
			case 0:
				break;
			case 0x01000000:
				// 一个AVFrame 解码完毕
				ret = pos | 0x1000000 ;
				return ret;
			case 0x02000000:
				// 视频大小发生变化
				int widthAndHeight = ffmpegGetSize(pobj);
				// Width is in the high 16 bits and height in the low 16, so 0x05000320 gives 1280
				// by 800.
				videow = widthAndHeight >> 16;
				videoh = widthAndHeight & 0xFFFF;
				fitPlanes();
				ret = pos | 0x2000000;
				return ret;
			default:
				;
			}
		}
		// All input was consumed with no complete frame, so the final offset comes back with a
		// zero status byte.
		return offset;
	}
	
	public int decoder2yuvframe(byte [] bytes, int offset, int size )
	{
		int ret = 0;
		while(offset < size)
		{			
			// Writes into the shared planes, so fitPlanes must already have sized them for the
			// current video.
			ret = ffmpegDecoderYUV(pobj, bytes, offset, size, y_frame, u_frame, v_frame);
			
			if(ret == -1)
			{
				ffmpegReset(pobj, videow, videoh);
				return -1;
			}
			int status = ret & 0xFF000000;
			int pos = ret & 0x00FFFFFF;
			offset = pos;
			switch(status)
			{
			case 0:
				break;
			case 0x01000000:
				// 一个AVFrame 解码完毕
				ret = pos | 0x1000000 ;
				return ret;
			case 0x02000000:
				// 视频大小发生变化
				int widthAndHeight = ffmpegGetSize(pobj);
				videow = widthAndHeight >> 16;
				videoh = widthAndHeight & 0xFFFF;
				fitPlanes();
				ret = pos | 0x2000000;
				return ret;
			default:
				;
			}
		}
		return offset;
	}
	
	/**
	 * 解码
	 */
	public int decoder(byte [] bytes, int size, Handler handler )
	{
		int ret = 0;
		int offset = 0;
		while(offset < size)
		{
			// The caller must set the bitmap field first, because it is passed to the native call
			// and recycled on status 2 or 3.
			ret = ffmpegDecoder(pobj, bytes, offset, size, bitmap);
			if(ret == -1)
			{
				ffmpegReset(pobj, videow, videoh);
				return -1;
			}
			int status = ret & 0xFF000000;
			int pos = ret & 0x00FFFFFF;
			offset = pos;
			switch(status)
			{
			case 0:
				break;
			case 0x01000000:
				// 一个AVFrame 解码完毕
				if ( handler != null )
				{
					Message msg = handler.obtainMessage();
					msg.what = MSG_PICTURE_OK;
					// arg1 carries the native handle.
					msg.arg1 = pobj;
					handler.sendMessage(msg);
				}
				break;
			case 0x02000000:
				// 视频大小发生变化
				bitmap.recycle();
				int widthAndHeight =ffmpegGetSize(pobj);
				videow = widthAndHeight >> 16;
				videoh = widthAndHeight & 0xFFFF;
				bitmap = Bitmap.createBitmap(videow, videoh, Bitmap.Config.ARGB_8888);
				break;
			// Rebuilds the bitmap at the current size without asking the decoder for a new size.
			case 0x03000000:
				bitmap.recycle();
				bitmap = Bitmap.createBitmap(videow, videoh, Bitmap.Config.ARGB_8888);
				break;
			default:
				Log.i("ffmpeg", "unknow error");
			}
		}
		// Unlike the other two loops, this one always consumes the whole buffer and returns 0
		// unless decoding fails.
		return 0;
	}
	private native int ffmpegNew(int w, int h);
	private native int ffmpegReset(int pobj, int w, int h);
	private native int ffmpegDecoder(int pobj, byte [] bytes, int offset, int size, Bitmap bitmap);
	private native int ffmpegFree(int p);
	private native int ffmpegGetSize(int p);	
	private native int ffmpegGetYUV(int p, byte [] y_frame, byte [] u_frame, byte [] v_frame);
	private native int ffmpegDecoderYUV(int p, byte [] bytes, int offset, int size, byte [] y_frame, byte [] u_frame, byte [] v_frame);
	private native int ffmpegDecoderFrameYUV(int p, byte [] bytes, int offset, int size);
	
	
	static
	{
		// Runs once at class load, before any native method can be called.
		System.loadLibrary("ssudp");
	}
}
