package dravotra;

import static dravotra.TestSupport.*;
import static org.junit.Assert.*;

import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JTextArea;

import org.junit.Test;

public class CaptureTest {

	private JDialog startCapture(JAutomateStudio studio) throws Exception {
		clickLater(button(studio, "Capture"));
		clickLater(button(showingWindow(CaptureImageDialog.class), "Capture"));
		// The selection window is found as the undecorated dialog shown after the second click.
		return showingWindow(JDialog.class, dialog -> dialog.isUndecorated());
	}

	@Test
	public void aDragSavesThatAreaAndInsertsItsPathWhileACancelInsertsNothing() throws Exception {
		JAutomateStudio studio = startStudio();
		final JTextArea editor = find(studio, JTextArea.class);
		Robot robot = new Robot();
		int images = new File(JAutomateStudio.getImageFolder()).list().length;

		JDialog selection = startCapture(studio);
		// A right click cancels the selection, which should leave no text and no new image file.
		click(robot, new Point(500, 500), InputEvent.BUTTON3_DOWN_MASK);
		waitUntil(() -> !selection.isShowing(), 5000);
		// The extra wait lets a late insert or save still show up in the asserts.
		Thread.sleep(500);
		assertEquals("", editor.getText());
		assertEquals(images, new File(JAutomateStudio.getImageFolder()).list().length);

		startCapture(studio);
		// Dragging from (300, 200) to (420, 280) selects 120 by 80 pixels, as asserted below.
		drag(robot, new Point(300, 200), new Point(380, 260), new Point(420, 280));
		waitUntil(() -> editor.getText().length() > 0, 5000);
		String text = editor.getText();
		assertTrue(text, text.matches("\"\\{ImageFolder\\}/\\d+\\.png\""));
		// The path starts after the quote and "{ImageFolder}/", which is 15 characters; the
		// closing quote is dropped.
		File file = new File(JAutomateStudio.getImageFolder(), text.substring(15, text.length() - 1));
		BufferedImage image = ImageIO.read(file);
		assertEquals(120, image.getWidth());
		assertEquals(80, image.getHeight());
		assertEquals(images + 1, new File(JAutomateStudio.getImageFolder()).list().length);
	}
}
