package dravotra;

import static dravotra.TestSupport.*;
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The remote window against the file synchronization stand-in in stubs/, started as its README
 * says (on this test's display).
 */
public class RemoteWindowTest {
	private static final int PORT = 18234;

	private Process server;
	private final List<String> printed = new CopyOnWriteArrayList<String>();

	@After
	public void stopServer() {
		if (server != null) {
			server.destroy();
		}
	}

	@Test
	public void showsTheRemoteScreenSendsClicksAndCapturesFromIt() throws Exception {
		server = startStub("FileSynchronizationServer", PORT, printed);
		final JAutomateStudio studio = startStudio();
		studio.setProperty("file_synchronization_server", "http://localhost:" + PORT);
		clickLater(button(studio, "Remote Window"));
		final RemoteWindow remote = showingWindow(RemoteWindow.class);
		// A title ending in "%)" is taken as the sign that the screen is on display.
		waitUntil(() -> remote.getCurrentImage() != null && remote.getTitle().endsWith("%)"), 10000);
		assertTrue(studio.isRemoteWindowVisible());

		Component panel = find(remote, JScrollPane.class).getViewport().getView();
		Point origin = onEdt(() -> panel.getLocationOnScreen());
		Robot robot = new Robot();

		// The remote screen is larger than the window: panel points are scaled up.
		click(robot, new Point(origin.x + 100, origin.y + 60), InputEvent.BUTTON1_DOWN_MASK);
		// These are the remote coordinates for the panel point (100, 60), read right after the
		// click.
		int remoteX = remote.getMouseX();
		int remoteY = remote.getMouseY();
		// A value above 200 shows that the 100 was scaled up.
		assertTrue(remoteX > 200);
		// The server prints each click it receives.
		waitUntil(() -> printed.contains("Click " + remoteX + " " + remoteY), 5000);

		// Capture with the remote window open cuts the area dragged there from the remote screen.
		clickLater(button(studio, "Capture"));
		clickLater(button(showingWindow(CaptureImageDialog.class), "Capture"));
		waitUntil(() -> remote.isCapturing(), 5000);
		JTextArea editor = find(studio, JTextArea.class);
		drag(robot, new Point(origin.x + 40, origin.y + 40), new Point(origin.x + 100, origin.y + 80), new Point(origin.x + 140, origin.y + 110));
		waitUntil(() -> editor.getText().length() > 0, 5000);
		// Capturing ends with the drag.
		assertFalse(remote.isCapturing());
		String text = editor.getText();
		BufferedImage cut = ImageIO.read(new File(JAutomateStudio.getImageFolder(), text.substring(15, text.length() - 1)));
		// The drag is 100 by 70 panel pixels. The click at (100, 60) gives the scale, so the width
		// equals remoteX and the height is about 70/60 of remoteY, within 2 for rounding.
		assertEquals(remoteX, cut.getWidth());
		assertTrue(Math.abs(cut.getHeight() - 70 * remoteY / 60) <= 2);
	}

	@Test
	public void aScreenThatFailedToDownloadIsFetchedAgain() throws Exception {
		// A server whose screen never changes and whose first download fails.
		final AtomicInteger downloads = new AtomicInteger();
		HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		failing.createContext("/", exchange -> {
			// Paths other than /capture get this body.
			byte[] body = "7".getBytes(StandardCharsets.UTF_8);
			int status = 200;
			if (exchange.getRequestURI().getPath().equals("/capture")) {
				ByteArrayOutputStream png = new ByteArrayOutputStream();
				ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "png", png);
				body = png.toByteArray();
				// Only the first capture request gets a 500.
				status = (downloads.incrementAndGet() == 1) ? 500 : 200;
			}
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		failing.start();
		try {
			JAutomateStudio studio = startStudio();
			studio.setProperty("file_synchronization_server", "http://127.0.0.1:" + failing.getAddress().getPort());
			clickLater(button(studio, "Remote Window"));
			RemoteWindow remote = showingWindow(RemoteWindow.class);
			// The image appears only if the window fetches the screen again after the 500.
			waitUntil(() -> remote.getCurrentImage() != null, 5000);
		} finally {
			failing.stop(0);
		}
	}
}
