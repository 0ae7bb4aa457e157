// Stand-in for the licence server that the Studio asks before it records. It is not the real
// server: it refuses every key. The Studio finds it at the setting license_server
// (http://localhost:1235 by default).
//
//   java stubs/LicenseServer.java [port]     (port 1235 by default)
//
// POST /check with the key as body -> "Refused: ..." (the Studio accepts only "OK").

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenseServer {

	public static void main(String[] args) throws Exception {
		int port = (args.length > 0) ? Integer.parseInt(args[0]) : 1235;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/check", exchange -> {
			exchange.getRequestBody().readAllBytes();
			byte[] body = "Refused: this license server accepts no key.".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		System.out.println("License server on port " + port);
		System.out.flush();
	}
}
