package www.glinkwin.com.glink.ui;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import www.glinkwin.com.glink.ssudp.SSUDPUpdate;

/**
 * Asks the app-update service for the newest version: its answer is two lines, the version and
 * the package's address. A version newer than the app's versionName is kept in appVer and appUrl
 * and message 3 goes to the handler.
 */
public class AppUpdate {
	/** The service's address; none is known to this build, so nothing is asked until it is set. */
	public static String serviceUrl = null;

	public String appVer;
	public String appUrl;
	private Handler handler;
	private Context context;

	public AppUpdate(Handler handler, Context context) {
		this.handler = handler;
		this.context = context;
		if (serviceUrl != null) {
			new Thread() {
				@Override
				public void run() {
					check();
				}
			}.start();
		}
	}

	private void check() {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(new URL(serviceUrl).openStream()));
			String version = in.readLine();
			String url = in.readLine();
			in.close();
			String current = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			if (SSUDPUpdate.isNewer(version, current)) {
				appVer = version;
				appUrl = url;
				handler.sendEmptyMessage(3);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Downloads the package to external storage, under the name it has in the url. */
	public void downFile(final String url) {
		new Thread() {
			@Override
			public void run() {
				File file = new File(Environment.getExternalStorageDirectory(), url.substring(url.lastIndexOf('/') + 1));
				try {
					InputStream in = new URL(url).openStream();
					FileOutputStream out = new FileOutputStream(file);
					byte[] buffer = new byte[4096];
					int count;
					while ((count = in.read(buffer)) > 0) {
						out.write(buffer, 0, count);
					}
					out.close();
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
					file.delete();
				}
			}
		}.start();
	}
}
