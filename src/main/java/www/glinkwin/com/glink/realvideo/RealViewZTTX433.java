package www.glinkwin.com.glink.realvideo;

/** ZHONGTIAN's TX433 door screen (its IOT doors open IOTZTTX433); RealViewSmartDoor picks the layout. */
public class RealViewZTTX433 extends RealViewSmartDoorTX433 {
}
