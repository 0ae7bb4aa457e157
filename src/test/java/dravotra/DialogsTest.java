package dravotra;

import static dravotra.TestSupport.*;
import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class DialogsTest {

	private String answer(final String buttonText) throws Exception {
		// The dialog is built on the event thread. Its setVisible is queued so this thread can go
		// on to wait for it.
		final TextInputDialog dialog = onEdt(new Callable<TextInputDialog>() {
			public TextInputDialog call() {
				return new TextInputDialog(null, "Text", "first", 400, 300);
			}
		});
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				dialog.setVisible(true);
			}
		});
		waitUntil(() -> dialog.isShowing(), 5000);
		// Setting the text, clicking and reading back all happen in one event-thread call.
		return onEdt(new Callable<String>() {
			public String call() {
				find(dialog, JTextArea.class).setText("typed text");
				button(dialog, buttonText).doClick();
				return dialog.getText();
			}
		});
	}

	@Test
	public void textInputOkKeepsTheTextAndCancelEmptiesIt() throws Exception {
		assertEquals("typed text", answer("OK"));
		// Cancel empties the text even after typing.
		assertEquals("", answer("Cancel"));
	}

	@Test
	public void waitDialogShowsItsMessageUntilDone() throws Exception {
		final WaitDialog dialog = onEdt(new Callable<WaitDialog>() {
			public WaitDialog call() {
				// It is shown inside the call, so isShowing is already true once onEdt returns.
				WaitDialog waitDialog = new WaitDialog(null, "Please wait", "<b>Generating images</b>");
				waitDialog.setVisible(true);
				return waitDialog;
			}
		});
		assertTrue(dialog.isShowing());
		assertTrue(find(dialog, JTextPane.class).getText().contains("Generating images"));
		onEdt(new Callable<Object>() {
			public Object call() {
				dialog.done();
				return null;
			}
		});
		// done hides the dialog right away.
		assertFalse(dialog.isShowing());
	}
}
