package dravotra;

import java.awt.BorderLayout;

import javax.swing.JDialog;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Non-modal progress bar shown while a recording is turned into script and images.
 */
@SuppressWarnings("serial")
public class ImageProgressDialog extends JDialog {
	private JProgressBar progressBar;

	public ImageProgressDialog(JAutomateStudio parent, int max) {
		// Non-modal, so setVisible returns at once and the caller can go on working.
		super(parent, "Generating script", false);
		progressBar = new JProgressBar(0, max);
		progressBar.setStringPainted(true);
		getContentPane().add(progressBar, BorderLayout.CENTER);
		setSize(400, 80);
		setLocationRelativeTo(parent);
	}

	/**
	 * May be called from any thread.
	 */
	public void setCurrentValue(final int value) {
		// Queued to the event thread, so the bar may show a value a moment after the work reaches
		// it.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				progressBar.setValue(value);
			}
		});
	}
}
