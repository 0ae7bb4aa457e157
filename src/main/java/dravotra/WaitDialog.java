/*
 * A non-modal, fixed-size dialog that shows an HTML message. The constructor does not display it,
 * so the caller shows it and later closes it with done().
 */
package dravotra;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.JDialog;
import javax.swing.JTextPane;

public class WaitDialog extends JDialog
{
	private static final int WIDTH = 500;
	private static final int HEIGHT = 150;

	public WaitDialog(JAutomateStudio parent, String title, String message)
	{
		// Passing false makes it non-modal, so showing it does not block the caller's work.
		super(parent, title, false);

		setSize(WIDTH, HEIGHT);
		setLocationRelativeTo(parent); // Center on parent
		setResizable(false);

		setLayout(new BorderLayout());

		JTextPane messageText = new JTextPane();
		messageText.setContentType("text/html");
		messageText.setEditable(false);
		messageText.setFont(new Font("Arial", Font.PLAIN, 12));
		messageText.setText(message);
		getContentPane().add(messageText, BorderLayout.CENTER);
	}

	public void done()
	{
		dispose();
		setVisible(false);
	}
}
