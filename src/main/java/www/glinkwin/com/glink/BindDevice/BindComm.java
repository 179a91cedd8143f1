package www.glinkwin.com.glink.BindDevice;

/**
 * Only the type of Device_bind_now's unused bindComm field; it has no members.
 */
public class BindComm {
}
