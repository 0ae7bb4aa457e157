package dravotra;

import static dravotra.TestSupport.*;
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import jautomate.Box;

import org.junit.Test;

public class PropertiesDialogTest {

	/** White, with a black block at (x, y) of the given size. */
	private static BufferedImage image(int width, int height, int x, int y, int blockWidth, int blockHeight) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, width, height);
		g.setColor(Color.black);
		g.fillRect(x, y, blockWidth, blockHeight);
		g.dispose();
		return image;
	}

	private JTextArea editor;
	private Robot robot;
	private Point origin;

	/**
	 * This is the editor's first line, the one the dialog edits.
	 */
	private String line() {
		return editor.getText().split("\n")[0];
	}

	/** A point of the image shown in the dialog, on the screen. */
	private Point at(int x, int y) {
		// origin is the screen point of the image's top-left corner, computed from the centring
		// below.
		return new Point(origin.x + x, origin.y + y);
	}

	private void answerYes() throws Exception {
		JDialog question = showingWindow(JDialog.class, dialog -> find(dialog, JOptionPane.class) != null);
		clickLater(button(question, "Yes"));
		waitUntil(() -> !question.isShowing(), 5000);
		// The pause lets the file be written before it is read.
		Thread.sleep(300);
	}

	@Test
	public void clicksAndDragsSetTheTargetAndCropAndEraseChangeTheFile() throws Exception {
		File script = File.createTempFile("script", ".txt");
		script.deleteOnExit();
		// The dialog works on the first line. The Write line marks where the caret must land after
		// Close.
		java.nio.file.Files.write(script.toPath(), "Click \"{ImageFolder}/target.png\"\nWrite \"next\"\n".getBytes());
		JAutomateStudio studio = startStudio(script.getPath());
		File imageFile = new File(JAutomateStudio.getImageFolder(), "target.png");
		// The image is 200 by 100, white, with a black 80 by 40 block at (60, 30).
		ImageIO.write(image(200, 100, 60, 30, 80, 40), "png", imageFile);
		editor = find(studio, JTextArea.class);
		robot = new Robot();

		clickLater(button(studio, "Properties"));
		final PropertiesDialog dialog = showingWindow(PropertiesDialog.class);
		// The dialog needs time to lay out before the image position is read.
		robot.delay(500);
		origin = onEdt(new Callable<Point>() {
			public Point call() {
				java.awt.Component panel = find(dialog, JScrollPane.class).getViewport().getView();
				Point location = panel.getLocationOnScreen();
				// The image is centred in the panel: a 400-wide panel puts it at the panel's x +
				// 100.
				return new Point(location.x + (panel.getWidth() - 200) / 2, location.y + (panel.getHeight() - 100) / 2);
			}
		});

		click(robot, at(50, 25), InputEvent.BUTTON1_DOWN_MASK);
		assertEquals("Click \"{ImageFolder}/target.png\" 25 25", line());
		// A click left of the image is still taken, and its x comes out negative.
		click(robot, at(-30, 50), InputEvent.BUTTON1_DOWN_MASK);
		assertEquals("Click \"{ImageFolder}/target.png\" -130 50", line());
		// A drag writes x, y, width and height: from (20, 10) to (100, 60) gives 80 by 50.
		drag(robot, at(20, 10), at(60, 40), at(100, 60));
		assertEquals("Click \"{ImageFolder}/target.png\" 20 10 80 50", line());
		clickLater(button(dialog, "Deselect"));
		Thread.sleep(1000);
		// Deselect drops the numbers but keeps the image.
		assertEquals("Click \"{ImageFolder}/target.png\"", line());

		// Erase fills the area with its background: the black block's corner turns white.
		drag(robot, at(50, 20), at(80, 40), at(100, 50));
		clickLater(button(dialog, "Erase"));
		answerYes();
		// The erased area spans 50..100 by 20..50. The block corner (60, 30) lies inside it, while
		// (110, 60) lies outside.
		assertEquals(Color.white.getRGB(), ImageIO.read(imageFile).getRGB(60, 30));
		assertEquals(Color.black.getRGB(), ImageIO.read(imageFile).getRGB(110, 60));

		drag(robot, at(10, 10), at(50, 40), at(70, 50));
		clickLater(button(dialog, "Crop"));
		answerYes();
		// Dragging from (10, 10) to (70, 50) leaves 60 by 40.
		BufferedImage cropped = ImageIO.read(imageFile);
		assertEquals(60, cropped.getWidth());
		assertEquals(40, cropped.getHeight());

		clickLater(button(dialog, "Close"));
		// Close moves the caret to the start of the next line.
		waitUntil(() -> !dialog.isShowing() && editor.getCaretPosition() == editor.getText().indexOf("Write"), 5000);
	}

	/** Opens the Studio on a script of the one line, with the image saved as name, and its Properties. */
	private PropertiesDialog openProperties(String line, String name, BufferedImage image) throws Exception {
		File script = File.createTempFile("script", ".txt");
		script.deleteOnExit();
		java.nio.file.Files.write(script.toPath(), (line + "\n").getBytes());
		JAutomateStudio studio = startStudio(script.getPath());
		ImageIO.write(image, "png", new File(JAutomateStudio.getImageFolder(), name));
		editor = find(studio, JTextArea.class);
		clickLater(button(studio, "Properties"));
		PropertiesDialog dialog = showingWindow(PropertiesDialog.class);
		Thread.sleep(500);
		return dialog;
	}

	@Test
	public void aRegionReachingPastTheImageIsErasedAndCroppedWhereItIsInside() throws Exception {
		// The region 100 40 150 100 reaches x 250 and y 140, past the 200 by 100 image.
		PropertiesDialog dialog = openProperties("Region \"{ImageFolder}/region.png\" 100 40 150 100", "region.png", image(200, 100, 120, 50, 80, 50));
		File imageFile = new File(JAutomateStudio.getImageFolder(), "region.png");

		clickLater(button(dialog, "Erase"));
		answerYes();
		// (150, 70) lies in both the black block and the region.
		assertEquals(Color.white.getRGB(), ImageIO.read(imageFile).getRGB(150, 70));

		clickLater(button(dialog, "Crop"));
		answerYes();
		BufferedImage cropped = ImageIO.read(imageFile);
		// Only the part inside the image is kept: 100..199 by 40..99.
		assertEquals(100, cropped.getWidth());
		assertEquals(60, cropped.getHeight());
	}

	@Test
	public void aLargerImageScrollsAndBrowsingToAnotherSizeDropsTheArea() throws Exception {
		PropertiesDialog dialog = openProperties("Click \"{ImageFolder}/large.png\" 20 10 80 50", "large.png", image(900, 700, 400, 300, 100, 100));
		java.awt.Dimension view = onEdt(() -> find(dialog, JScrollPane.class).getViewport().getViewSize());
		// The 900 by 700 image is larger than the dialog, so the scrolled view must hold it whole.
		assertTrue(view.toString(), view.width >= 900 && view.height >= 700);

		// The file dialog is AWT's own in the tests (see pom.xml), so its fields can be filled in.
		File smaller = new File(JAutomateStudio.getImageFolder(), "smaller.png");
		ImageIO.write(image(200, 100, 60, 30, 80, 40), "png", smaller);
		clickLater(button(dialog, "Browse"));
		java.awt.FileDialog files = showingWindow(java.awt.FileDialog.class);
		Thread.sleep(500);
		java.awt.EventQueue.invokeAndWait(() -> {
			// The last of its own text fields is the file name.
			java.awt.TextField selection = null;
			for (java.awt.Component component : files.getComponents()) {
				if (component instanceof java.awt.TextField) {
					selection = (java.awt.TextField) component;
				}
			}
			// An action event on the name field accepts the file, as Enter would.
			selection.setText(smaller.getAbsolutePath());
			selection.dispatchEvent(new java.awt.event.ActionEvent(selection, java.awt.event.ActionEvent.ACTION_PERFORMED, ""));
		});
		waitUntil(() -> !files.isShowing(), 5000);
		Thread.sleep(500);
		// smaller.png has another size, so the area 20 10 80 50 is dropped.
		assertEquals("Click \"{ImageFolder}/smaller.png\"", line());
	}

	@Test
	public void aLineWithoutAnImageSaysSo() throws Exception {
		JAutomateStudio studio = startStudio();
		onEdt(() -> {
			find(studio, JTextArea.class).setText("Write \"no image\"\n");
			return null;
		});
		clickLater(button(studio, "Properties"));
		JDialog message = showingWindow(JDialog.class, dialog -> find(dialog, JOptionPane.class) != null);
		assertTrue(find(message, JOptionPane.class).getMessage().toString().contains("no image"));
		// No image path gets inserted.
		assertFalse(onEdt(() -> find(studio, JTextArea.class).getText()).contains("ImageFolder"));
	}

	@Test
	public void detectBoxFindsTheObjectWithItsMarginsInsideTheImage() {
		// The block covers 100..149 by 50..89. With 7 px on each side this gives x 93, y 43, and a
		// size of 64 by 54.
		Box box = JAutomateStudio.detectBox(image(300, 200, 100, 50, 50, 40), 120, 70, 7, 7, 7, 7, true, 200, 100, true);
		assertArrayEquals(new int[] { 93, 43, 64, 54 }, new int[] { box.getX(), box.getY(), box.getWidth(), box.getHeight() });

		// At the image's edge the margins stop at the border.
		box = JAutomateStudio.detectBox(image(300, 200, 0, 0, 30, 20), 10, 10, 7, 7, 7, 7, true, 200, 100, true);
		// The block covers 0..29 by 0..19. Left and top margins stop at 0, so the size is 30 + 7
		// by 20 + 7.
		assertArrayEquals(new int[] { 0, 0, 37, 27 }, new int[] { box.getX(), box.getY(), box.getWidth(), box.getHeight() });
	}

	@Test
	public void imageAnalysisDrawsTheDetectedBox() throws Exception {
		JAutomateStudio studio = startStudio();
		BufferedImage analysis = studio.getImageAnalysis(image(300, 200, 100, 50, 50, 40), new Box(110, 60, 130, 80));
		// The rectangle is drawn on the detected box's corners, (93, 43) and (156, 96).
		assertEquals(JAutomateStudio.verifyRectangleColor.getRGB(), analysis.getRGB(93, 43));
		assertEquals(JAutomateStudio.verifyRectangleColor.getRGB(), analysis.getRGB(156, 96));
		// Inside the box, the image pixels are left unchanged.
		assertEquals(Color.black.getRGB(), analysis.getRGB(120, 70));
	}
}
