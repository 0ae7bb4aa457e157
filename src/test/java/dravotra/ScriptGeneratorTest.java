package dravotra;

import static dravotra.TestSupport.*;
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.JTextArea;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ScriptGenerator's rules, from recording files written here with real capture images, turned
 * into script text in the Studio's editor as after a recording.
 */
public class ScriptGeneratorTest {
	private static JAutomateStudio studio;
	private static JTextArea editor;
	private static String capture;

	@BeforeClass
	public static void startStudioAndMakeACapture() throws Exception {
		studio = startStudio();
		// The command wizard flag is turned off before any script is generated.
		onEdt(() -> studio.getProperties().setProperty("command_wizard_first_time", "no"));
		editor = find(studio, JTextArea.class);

		// An 800 x 400 screen capture, white with a black 40 x 20 block at its centre.
		BufferedImage image = new BufferedImage(800, 400, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, 800, 400);
		g.setColor(Color.black);
		g.fillRect(380, 190, 40, 20);
		g.dispose();
		File file = File.createTempFile("capture", ".png");
		file.deleteOnExit();
		ImageIO.write(image, "png", file);
		capture = file.getPath();
	}

	private static MouseMoveAction move() {
		return move(false);
	}

	private static MouseMoveAction move(boolean verify) {
		// The pointer is at the capture's centre, (400, 200), on the black block.
		return new MouseMoveAction(400, 200, new Point(500, 300), capture, verify);
	}

	private static Action press(int button) {
		return new MousePressAction(button);
	}

	private static Action release(int button) {
		return new MouseReleaseAction(button);
	}

	private static Action down(int keycode) {
		return new KeyDownAction(keycode);
	}

	private static Action up(int keycode) {
		return new KeyUpAction(keycode);
	}

	/** The script that the Studio gets for a recording of these actions, image paths as "IMG". */
	private String generate(Action... actions) throws Exception {
		File recording = File.createTempFile("recording", ".rec");
		recording.deleteOnExit();
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(recording))) {
			// The actions are written as one serialized Vector, the form the generator is given.
			out.writeObject(new Vector<Action>(Arrays.asList(actions)));
		}
		onEdt(() -> {
			editor.setText("");
			return null;
		});
		assertTrue(new ScriptGenerator(studio, recording.getPath()).generateScript(studio));
		waitUntil(() -> editor.getText().length() > 0, 10000);
		Thread.sleep(300);
		String script = editor.getText();

		// Each image command has its 400 x 200 cut saved in the image folder.
		Matcher image = Pattern.compile("\\{ImageFolder\\}/(\\d+\\.png)").matcher(script);
		while (image.find()) {
			BufferedImage cut = ImageIO.read(new File(JAutomateStudio.getImageFolder(), image.group(1)));
			// Each cut is 400 by 200, half of the 800 by 400 capture in each direction.
			assertEquals(400, cut.getWidth());
			assertEquals(200, cut.getHeight());
		}
		// Replacing the paths lets the expected text ignore file numbers.
		return image.replaceAll("IMG");
	}

	@Test
	public void mouseActionsBecomeClicksByTheirOrderAndButtons() throws Exception {
		// After one move, one, two or three left clicks give Click, DoubleClick or TripleClick. A
		// left click then a release of button 2 gives LeftRightClick. Without a move there is no
		// image, and press, move, release is a drag. The trailing press writes nothing.
		assertEquals("Click \"IMG\"\nDoubleClick \"IMG\"\nTripleClick \"IMG\"\nLeftRightClick \"IMG\"\n"
				+ "RightClick \"IMG\"\nMiddleClick \"IMG\"\nMouseLeftClick\nMouseRightClick\nDragStart \"IMG\"\nDragDrop \"IMG\"\n",
				generate(move(), press(0), release(0),
						move(), press(0), release(0), press(0), release(0),
						move(), press(0), release(0), press(0), release(0), press(0), release(0),
						move(), press(0), release(0), release(2),
						move(), release(2),
						move(), release(1),
						press(0), release(0),
						press(2), release(2),
						move(), press(0),
						move(), release(0),
						press(0)));
	}

	@Test
	public void twoClicksTooFarApartAreNoDoubleClick() throws Exception {
		Action first = move();
		Action[] firstClick = { press(0), release(0) };
		// The pause falls between building the first click and the second.
		Thread.sleep(950);
		assertEquals("Click \"IMG\"\nMouseLeftClick\n", generate(first, firstClick[0], firstClick[1], press(0), release(0)));
	}

	@Test
	public void aVerifiedMoveGivesWaitVerifyWithTheObjectsBox() throws Exception {
		// The cut is centred on the black block: 180..219 by 90..109, with 7 px margins.
		assertEquals("WaitVerify \"IMG\" 173 83 54 34\n", generate(move(true)));
	}

	@Test
	public void waitsAreKeptOnlyWhereTheyMatter() throws Exception {
		// A move followed by a change of the screen is a Click off Windows; a wait before typing is
		// a Wait; a first and a last wait are dropped.
		assertEquals("Click \"IMG\"\nWait\nWrite \"a\"\n",
				generate(new WaitAction(), move(), new WaitAction(), down(65), up(65), new WaitAction()));
	}

	@Test
	public void keysBecomeWrittenText() throws Exception {
		// Shift around letters gives capitals, a held key adds nothing more, Enter ends a line.
		assertEquals("Write \"ABc[ENTER]\"\nWrite \"d1\"\n",
				generate(down(160), down(65), up(65), down(66), up(66), up(160), down(67), down(67), up(67), down(13), up(13),
						down(68), up(68), down(49), up(49)));
	}

	@Test
	public void scrollStepsAreSummed() throws Exception {
		MouseScrollAction down = new MouseScrollAction(true);
		// Three steps down and one up give 2.
		assertEquals("MouseScroll 2\n", generate(down, new MouseScrollAction(true), move(), new MouseScrollAction(true), new MouseScrollAction(false)));
	}

	@Test
	public void seleniumActionsDropRepeatedUrlsAndSelections() throws Exception {
		// The mixed-case URL and the "small" selection both give way to the value after them.
		assertEquals("GetUrl \"http://localhost/b\"\nClickId \"user\"\nSelectValue \"large\"\nClickName \"pass\"\nWriteText \"x\"\n",
				generate(new SeleniumGetUrlAction("http://localhost/B"), new SeleniumGetUrlAction("http://localhost/b"),
						new SeleniumClickAction("id", "user"), new SeleniumSelectValueAction("small"), new SeleniumSelectValueAction("large"),
						new SeleniumClickAction("name", "pass"), down(88), up(88)));
	}
}
