package dravotra;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Modal dialog that shows an HTML instruction with OK and, when asked for, a "Do not show this
 * message again" check box.
 */
@SuppressWarnings("serial")
public class InstructionDialog extends JDialog {
	private static final int WIDTH = 500;
	private static final int HEIGHT = 300;

	private JCheckBox doNotShowCheckBox = null;

	/**
	 * @param resizable      the dialog may be resized
	 * @param alwaysOnTop    the dialog stays above other windows
	 * @param scrollable     the text is shown in a scroll pane
	 * @param doNotShowAgain a "Do not show this message again" check box is shown
	 */
	public InstructionDialog(JAutomateStudio parent, String title, String html, boolean resizable, boolean alwaysOnTop, boolean scrollable, boolean doNotShowAgain) {
		// Modal: setVisible(true) blocks until OK closes the dialog, so the caller can read
		// doNotShowThisMessageAgain right after.
		super(parent, title, true);
		setSize(WIDTH, HEIGHT);
		setLocationRelativeTo(parent);
		setResizable(resizable);
		setAlwaysOnTop(alwaysOnTop);
		setLayout(new BorderLayout());

		JEditorPane messageText = new JEditorPane("text/html", html);
		// Lets the HTML use the font set below rather than the editor's own HTML default.
		messageText.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
		messageText.setFont(new Font("Arial", Font.PLAIN, 12));
		messageText.setEditable(false);
		// Without a scroll pane, text that does not fit the 500 × 300 dialog cannot be reached.
		getContentPane().add(scrollable ? new JScrollPane(messageText) : messageText, BorderLayout.CENTER);

		JPanel buttonPanel = new JPanel();
		if (doNotShowAgain) {
			doNotShowCheckBox = new JCheckBox("Do not show this message again");
			buttonPanel.add(doNotShowCheckBox);
		}
		JButton okButton = new JButton("OK");
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
				dispose();
			}
		});
		buttonPanel.add(okButton);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
	}

	/**
	 * Still answers after OK has disposed the dialog; false when no check box was shown.
	 */
	public boolean doNotShowThisMessageAgain() {
		return (doNotShowCheckBox != null) && doNotShowCheckBox.isSelected();
	}
}
