/*
 * A modal dialog for entering free text in a word-wrapped text area, optionally pre-filled, with
 * OK and Cancel buttons. OK only hides the dialog and keeps the text. Cancel clears the text
 * before hiding, so getText then returns an empty string. Escape hides and disposes the dialog
 * without clearing anything. A caller shows the dialog, which blocks because it is modal, and
 * reads getText after it closes.
 */
package dravotra;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;

public class TextInputDialog extends JDialog implements KeyListener
{
	private static final int WIDTH = 400;
	private static final int HEIGHT = 300;

	private JTextArea messageText = null; // Text area for displaying message

	public TextInputDialog(JFrame parent, String title)
	{
		super(parent, title, true);
		// Uses the default 400 by 300 size and no initial text.
		createDialog(parent, null, WIDTH, HEIGHT);
	}

	public TextInputDialog(JFrame parent, String title, String initialText, int width, int height)
	{
		super(parent, title, true);
		createDialog(parent, initialText, width, height);
	}

	private void createDialog(JFrame parent, String initialText, int width, int height)
	{
		setSize(width, height);
		setLocationRelativeTo(parent); // Center on parent
		setResizable(false);

		setLayout(new BorderLayout());

		// Create escape key action listener.
		// When escape key is pressed, dispose dialog.
		ActionListener escListener = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				setVisible(false);
				dispose();
			}
		};
		// WHEN_IN_FOCUSED_WINDOW makes Escape work whichever component inside the dialog holds
		// focus. Unlike Cancel, this path keeps whatever text was typed.
		getRootPane().registerKeyboardAction(escListener, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				JComponent.WHEN_IN_FOCUSED_WINDOW);

		messageText = createTextArea();
		JScrollPane sp = new JScrollPane(messageText);
		sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		// Null, empty or whitespace-only initial text is ignored, so the area starts empty.
		if (initialText != null && initialText.trim().length() > 0)
			messageText.setText(initialText);
		messageText.addKeyListener(this);
		messageText.requestFocus();

		getContentPane().add(sp, BorderLayout.CENTER);

		JPanel buttonPanel = new JPanel();

		JButton okButton = new JButton("OK");
		buttonPanel.add(okButton);

		JButton cancelButton = new JButton("Cancel");
		buttonPanel.add(cancelButton);

		getContentPane().add(buttonPanel, BorderLayout.SOUTH);

		okButton.addActionListener(new java.awt.event.ActionListener()
		{
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				// OK only hides the dialog and does not dispose it, so the typed text is still
				// there for getText.
				setVisible(false);
			}
		});

		cancelButton.addActionListener(new java.awt.event.ActionListener()
		{
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				// Clearing before hiding is what lets a caller tell Cancel apart from OK by an
				// empty result.
				messageText.setText("");
				setVisible(false);
			}
		});
	}

	private JTextArea createTextArea()
	{
		JTextArea t = new JTextArea();
		t.setLineWrap(true);
		t.setWrapStyleWord(true);
		// The text area takes the dialog's font.
		t.setFont(getFont());
		return t;
	}

	@Override
	public void keyTyped(KeyEvent e)
	{
	}

	@Override
	public void keyPressed(KeyEvent e)
	{
	}

	@Override
	public void keyReleased(KeyEvent e)
	{
	}

	public String getText()
	{
		return messageText.getText();
	}
}
