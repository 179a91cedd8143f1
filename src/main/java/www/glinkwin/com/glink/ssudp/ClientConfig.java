package www.glinkwin.com.glink.ssudp;

/**
 * The login of one device: its cid and password. struuid is kept as given.
 */
public class ClientConfig {

	public String strcid;
	public String strpwd;
	public String struuid;

	public ClientConfig(String strcid, String strpwd, String struuid) {
		this.strcid = strcid;
		this.strpwd = strpwd;
		this.struuid = struuid;
	}
}
