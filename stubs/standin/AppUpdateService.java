/*
 * Stand-in for the app-update web service that AppUpdate asks: a small HTTP server on 127.0.0.1.
 * GET /version answers the newest version and the package's address, one a line; GET of that
 * address serves the package; anything else is 404. Point AppUpdate.serviceUrl at url.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public class AppUpdateService {
	private final HttpServer server;
	public final String url;

	public AppUpdateService(final String version, final byte[] apk) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		final String base = "http://127.0.0.1:" + server.getAddress().getPort();
		final String apkPath = "/app-" + version + ".apk";
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath();
				byte[] body = null;
				if (path.equals("/version")) {
					body = (version + "\n" + base + apkPath + "\n").getBytes("UTF-8");
				} else if (path.equals(apkPath)) {
					body = apk;
				}
				if (body == null) {
					exchange.sendResponseHeaders(404, -1);
				} else {
					exchange.sendResponseHeaders(200, body.length);
					OutputStream out = exchange.getResponseBody();
					out.write(body);
					out.close();
				}
				exchange.close();
			}
		});
		server.start();
		url = base + "/version";
	}

	public void stop() {
		server.stop(0);
	}
}
