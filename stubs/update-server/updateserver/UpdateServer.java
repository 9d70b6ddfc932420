// Stand-in for the update server that UnlockActivity asks for the published version, which can't be
// reached here. It answers GET /bedtime/index.php with the version it was started with, on this
// machine only. Start it with: java stubs/update-server/updateserver/UpdateServer.java 8099 2.0
package updateserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class UpdateServer {

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), args[1]);
		System.out.println("Publishing version " + args[1] + " at http://localhost:"
				+ server.getAddress().getPort() + "/bedtime/index.php");
	}

	/** Port 0 takes any free port. */
	public static HttpServer start(int port, String version) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(
				InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/bedtime/index.php", exchange -> {
			byte[] body = version.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}
}
