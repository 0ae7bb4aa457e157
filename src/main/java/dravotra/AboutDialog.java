/*
 * Shows a fixed-size modal dialog with the parent's product name and version and a static notice,
 * rendered as centred HTML. The constructor sizes and positions the window before createGui builds
 * the content. Escape and the OK button both hide and dispose the dialog, and focus moves to OK
 * after the current event handling finishes.
 */
package dravotra;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.html.HTMLDocument;

@SuppressWarnings("serial")
public class AboutDialog extends JDialog {
	/**
	 * Read by createGui for the product name and version, so it must be assigned before createGui
	 * runs.
	 */
	private JAutomateStudio parent;

	private static final int WIDTH = 500;
	private static final int HEIGHT = 300;

	public AboutDialog(JAutomateStudio parent) {
		// The true argument makes the dialog modal, so a caller's setVisible(true) blocks until
		// the dialog closes.
		super(parent, "About JAutomate", true);
		this.parent = parent;

		setSize(WIDTH, HEIGHT);
		setLocationRelativeTo(parent);
		setResizable(false);
		createGui();
	}

	private void createGui() {
		ActionListener escListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
				dispose();
			}
		};

		// WHEN_IN_FOCUSED_WINDOW makes Escape close the dialog whichever child component has
		// focus.
		getRootPane().registerKeyboardAction(escListener, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

		setLayout(new BorderLayout());

		JEditorPane messageText = new JEditorPane();
		messageText.setContentType("text/html");
		messageText.setEditable(false);
		// Makes the HTML render with the component font set on the next line instead of the
		// default HTML font.
		messageText.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
		messageText.setFont(new Font("Arial", Font.PLAIN, 12));

		try {
			HTMLDocument doc = (HTMLDocument) messageText.getDocument();
			File currentDir = new File(System.getProperty("user.dir"));
			// Relative references in the HTML resolve against the working directory; a failure
			// message shown here is replaced by the setText call that follows.
			doc.setBase(currentDir.toURI().toURL());
		}
		catch (Exception e) {
			messageText.setText(e.getMessage());
		}
		messageText.setText(new StringBuilder()
				.append("<div style=\"text-align: center;\"><br/><br/>")
				.append("<b>").append(parent.getProduct()).append("</b><br/>")
				.append("Version ").append(parent.getVersion()).append("<br/><br/>")
				.append("www.product-site.example<br/><br/>")
				.append("Copyright (c) 2016 by Example Company<br/><br/>")
				.append("This software is provided AS-IS, with ABSOLUTELY NO WARRANTY.<br/>")
				.append("YOU ASSUME ALL RESPONSIBILITY FOR ANY AND ALL CONSEQUENCES<br/>")
				.append("THAT MAY RESULT FROM THE USE OF THIS SOFTWARE.</div>")
				.toString());
		getContentPane().add(messageText, BorderLayout.CENTER);

		JPanel buttonPanel = new JPanel();
		
		// OK button
		final JButton okButton = new JButton("OK");
		buttonPanel.add(okButton);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);

		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// Close the dialog
				setVisible(false);
				dispose();
			}
		});
		
		// Deferred with invokeLater so the focus request runs after the current event handling,
		// not during construction.
		SwingUtilities.invokeLater(new Runnable() {
		    public void run() {
		    	okButton.requestFocusInWindow();
		    }
		});
	}
}
