package www.glinkwin.com.glink.realvideo;

/**
 * JETWAY 的实时视频：设备列表对每个设备都打开它，所以镜头小于 180 度时用 2D 画面。
 */
public class RealView3DJetway extends RealView3D {
	@Override
	boolean is3D() {
		return mClient.device.lensAngle >= 180;
	}
}
