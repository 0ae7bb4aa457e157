package dravotra;

import static dravotra.TestSupport.*;
import static org.junit.Assert.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.Test;

/**
 * Record is licensed: the licence stand-in in stubs/ refuses every key.
 */
public class LicenseTest {
	/**
	 * This is a fixed port. The first register expects nothing to be listening on it yet.
	 */
	private static final int PORT = 18235;

	private String register(StartRecordDialog dialog, String key) throws Exception {
		onEdt(() -> {
			find(dialog, JTextField.class).setText(key);
			return null;
		});
		clickLater(button(dialog, "Register"));
		// The message box is found as a dialog that holds a JOptionPane.
		JDialog message = showingWindow(JDialog.class, window -> find(window, JOptionPane.class) != null);
		String text = find(message, JOptionPane.class).getMessage().toString();
		clickLater(button(message, "OK"));
		// Waiting for the box to close lets the next register find a new message.
		waitUntil(() -> !message.isShowing(), 5000);
		return text;
	}

	@Test
	public void registerIsRefusedAndCancelRecordsNothing() throws Exception {
		JAutomateStudio studio = startStudio();
		studio.setProperty("license_server", "http://localhost:" + PORT);
		clickLater(button(studio, "Record"));
		StartRecordDialog dialog = showingWindow(StartRecordDialog.class);

		// No server answers yet.
		assertTrue(register(dialog, "ABCD-1234").contains("could not be reached"));

		List<String> printed = new CopyOnWriteArrayList<String>();
		Process server = startStub("LicenseServer", PORT, printed);
		try {
			assertTrue(register(dialog, "ABCD-1234").contains("Refused"));
			assertTrue(dialog.isShowing());
			// A refused key is not stored.
			assertNull(studio.getLicenseProperties().getProperty("license_key"));

			clickLater(button(dialog, "Cancel"));
			waitUntil(() -> !dialog.isShowing(), 5000);
			// This pause gives any recorder window time to appear before the windows are counted.
			Thread.sleep(500);
			assertTrue(studio.isShowing());
			// Cancel must leave no recorder window open.
			assertEquals(0, java.util.Arrays.stream(java.awt.Window.getWindows()).filter(w -> w instanceof RecorderDialogBase && w.isShowing()).count());
		} finally {
			// The server is stopped in finally so the port is free again even when an assert
			// fails.
			server.destroy();
		}
	}
}
