package dravotra;

import static dravotra.TestSupport.*;
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Robot;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import jautomate.ScriptRunner;

import org.junit.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.htmlunit.HtmlUnitDriver;
import org.openqa.selenium.support.ui.Select;

import com.sun.net.httpserver.HttpServer;

/**
 * Recording starts behind the licence check, so these tests create the recorder themselves and
 * hand its recording to ScriptGenerator as the Studio's imagesRecorded does.
 */
public class RecorderTest {
	private JAutomateStudio studio;
	private JTextArea editor;
	private RecorderDialogBase recorder;

	private void record(final int recordType) throws Exception {
		studio = startStudio();
		// All three first-time properties are marked done before recording starts.
		studio.setProperty("recorder_first_time", "no");
		studio.setProperty("record_selenium_first_time", "no");
		studio.setProperty("command_wizard_first_time", "no");
		editor = find(studio, JTextArea.class);
		// The recorder is built on the event thread, and showDialog is queued so this thread can
		// wait.
		recorder = onEdt(() -> new RecorderDialogBase(studio));
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				recorder.showDialog(studio, recordType, images -> new ScriptGenerator(studio, recorder.getRecordingFilename()).generateScript(studio));
			}
		});
		// Recording hides the Studio, so both conditions together mark the start.
		waitUntil(() -> recorder.isShowing() && !studio.isShowing(), 5000);
		Thread.sleep(800);
	}

	private String stop() throws Exception {
		clickLater(button(recorder, "Stop"));
		// The Studio returns and the editor fills once the script has been generated.
		waitUntil(() -> studio.isShowing() && editor.getText().length() > 0, 15000);
		assertTrue(new File(recorder.getRecordingFilename()).exists());
		return editor.getText();
	}

	private void move(Robot robot, int fromX, int fromY, int toX, int toY) {
		// The move goes in eleven steps with pauses, and the final half-second stop makes it a
		// stopped move.
		for (int i = 0; i <= 10; i++) {
			robot.mouseMove(fromX + (toX - fromX) * i / 10, fromY + (toY - fromY) * i / 10);
			robot.delay(60);
		}
		robot.delay(500);
	}

	@Test
	public void aVisibleScreenRecordingEndsWithGeneratedLinesInTheEditor() throws Exception {
		record(RecorderDialogBase.RECORD_VISIBLE);
		Robot robot = new Robot();
		move(robot, 200, 200, 600, 400);
		// The screen changes while the pointer is still: the stopped move becomes a Click.
		JFrame change = onEdt(() -> {
			JFrame frame = new JFrame();
			frame.getContentPane().setBackground(Color.red);
			frame.setBounds(100, 100, 500, 400);
			frame.setVisible(true);
			return frame;
		});
		// The pointer stays still while the red window is shown.
		robot.delay(800);
		move(robot, 600, 400, 300, 300);
		change.dispose();

		String script = stop();
		assertTrue(script, script.matches("Click \"\\{ImageFolder\\}/\\d+\\.png\"\n"));
		// The path starts after "Click \"{ImageFolder}/", which is 21 characters; the closing
		// quote and newline are dropped.
		File cut = new File(JAutomateStudio.getImageFolder(), script.substring(21, script.length() - 2));
		// The cut is 400 by 200, the same size as in ScriptGeneratorTest.
		assertEquals(400, ImageIO.read(cut).getWidth());
		assertEquals(200, ImageIO.read(cut).getHeight());
	}

	@Test
	public void aSeleniumRecordingFollowsTheFocusInThePage() throws Exception {
		HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		page.createContext("/", exchange -> {
			byte[] body = ("<html><body><input id='user'><input name='pass'>"
					// HtmlUnit reports a select's value only as an attribute.
					+ "<select id='size' onchange='this.setAttribute(\"value\", this.value)'><option value='small'>S</option><option value='large'>L</option></select>"
					+ "<a id='next' href='/next?page=2'>Next</a></body></html>").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		page.start();
		String url = "http://127.0.0.1:" + page.getAddress().getPort() + "/";
		HtmlUnitDriver driver = new HtmlUnitDriver(true);
		try {
			driver.get(url);
			// The recorder follows the browser that is set here.
			ScriptRunner.setWebDriver(driver);
			record(RecorderDialogBase.RECORD_SELENIUM);

			driver.findElement(By.id("user")).click();
			Thread.sleep(500);
			driver.findElement(By.name("pass")).click();
			Thread.sleep(500);
			new Select(driver.findElement(By.id("size"))).selectByValue("large");
			Thread.sleep(500);
			((JavascriptExecutor) driver).executeScript("document.getElementById('next').focus()");
			Thread.sleep(500);

			// Clicking the select gives a ClickId before its SelectValue. Focusing the link gives
			// a GetUrl with the link's full URL.
			assertEquals("ClickId \"user\"\nClickName \"pass\"\nClickId \"size\"\nSelectValue \"large\"\nGetUrl \"" + url + "next?page=2\"\n", stop());
		} finally {
			driver.quit();
			page.stop(0);
		}
	}
}
