package dravotra;

import static dravotra.TestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.swing.JEditorPane;
import javax.swing.JTextArea;

import org.junit.Test;

public class StudioTest {

	@Test
	public void opensEditsAndSavesAScriptAndKeepsTheSettings() throws Exception {
		final File script = File.createTempFile("script", ".txt");
		script.deleteOnExit();
		Files.write(script.toPath(), "Click \"{ImageFolder}/a.png\"\n".getBytes(StandardCharsets.UTF_8));
		final JAutomateStudio studio = startStudio(script.getPath());
		final JTextArea editor = find(studio, JTextArea.class);
		// The text before the appended line must still be what the file held, so the editor loaded
		// it.
		assertEquals("Click \"{ImageFolder}/a.png\"\n", onEdt(new Callable<String>() {
			public String call() {
				editor.append("Write \"hello\"\n");
				button(studio, "Save").doClick();
				return editor.getText().substring(0, editor.getText().indexOf("Write"));
			}
		}));
		assertEquals("Click \"{ImageFolder}/a.png\"\nWrite \"hello\"\n", new String(Files.readAllBytes(script.toPath()), StandardCharsets.UTF_8));

		// An unsaved edit and a setting are saved without asking.
		onEdt(new Callable<Object>() {
			public Object call() {
				editor.append("Wait\n");
				studio.setProperty("remote_window_width", "640");
				studio.saveUnsavedChanges(false);
				return null;
			}
		});
		assertTrue(new String(Files.readAllBytes(script.toPath()), StandardCharsets.UTF_8).endsWith("Wait\n"));
		assertEquals("640", onEdt(new Callable<String>() {
			public String call() {
				// A fresh Studio reads the setting back; getting 640 instead of the default 400
				// shows it was stored.
				return new JAutomateStudio(null).getProperty("remote_window_width", "400");
			}
		}));
	}

	@Test
	public void aboutShowsTheProductAndVersion() throws Exception {
		JAutomateStudio studio = startStudio();
		// About opens a modal dialog, so the click is queued rather than made here.
		clickLater(button(studio, "About"));
		AboutDialog about = showingWindow(AboutDialog.class);
		String text = find(about, JEditorPane.class).getText();
		assertTrue(text.contains(studio.getProduct()));
		assertTrue(text.contains("Version " + studio.getVersion()));
		clickLater(button(about, "OK"));
		// The dialog closes on a later event, hence the wait.
		waitUntil(() -> !about.isShowing(), 5000);
	}
}
