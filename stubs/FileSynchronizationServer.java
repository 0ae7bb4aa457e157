// Stand-in for the file synchronization server that the Studio's remote window talks to. It is not
// the real server: a small HTTP server that serves the screen of the display it runs on (start it
// on a display of its own, such as a second Xvfb), the pointer position there and a checksum of
// that screen, and prints each script posted to it instead of running it.
//
//   DISPLAY=:2 java stubs/FileSynchronizationServer.java [port]     (port 1234 by default)
//
// GET /mouse -> "x,y"; GET /checksum -> a number that changes with the screen;
// GET /capture -> the screen as PNG; POST /script -> the script is printed.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.GraphicsEnvironment;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

public class FileSynchronizationServer {

	public static void main(String[] args) throws Exception {
		int port = (args.length > 0) ? Integer.parseInt(args[0]) : 1234;
		final Robot robot = new Robot();
		final Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration().getBounds();

		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/mouse", exchange -> {
			Point location = MouseInfo.getPointerInfo().getLocation();
			answer(exchange, ((location.x - screen.x) + "," + (location.y - screen.y)).getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/checksum", exchange -> {
			BufferedImage image = robot.createScreenCapture(screen);
			CRC32 checksum = new CRC32();
			for (int pixel : image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth())) {
				checksum.update(pixel);
			}
			answer(exchange, Long.toString(checksum.getValue()).getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/capture", exchange -> {
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(robot.createScreenCapture(screen), "png", png);
			answer(exchange, png.toByteArray());
		});
		server.createContext("/script", exchange -> {
			System.out.println(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			System.out.flush();
			answer(exchange, "OK".getBytes(StandardCharsets.UTF_8));
		});
		server.start();
		System.out.println("File synchronization server on port " + port);
		System.out.flush();
	}

	private static void answer(HttpExchange exchange, byte[] body) throws IOException {
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
