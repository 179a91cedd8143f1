package www.glinkwin.com.glink.realvideo;

/** The TX433 door screen of its brand; RealViewSmartDoor picks the brand's layout. */
public class RealViewFuChangTX433 extends RealViewSmartDoorTX433 {
}
