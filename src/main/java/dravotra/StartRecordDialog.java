/*
 * A modal dialog that asks for a license key, shows HTML instructions above the key field, and
 * keeps the Register button disabled until the field holds non-blank text. Pressing Register or
 * Enter passes the key to the parent's check; when that returns true, the key is stored under
 * "license_key" in the parent's license properties and the dialog is disposed, and otherwise it
 * stays open for another try. Purchase opens a web page in the system browser. Closing the window
 * either just disposes the dialog or saves the parent's changes and ends the JVM, depending on
 * cancelOption.
 */
package dravotra;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URI;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.html.HTMLDocument;

public class StartRecordDialog extends JDialog implements java.awt.event.ActionListener
{
	private JAutomateStudio parent;
	private JEditorPane instructionTextArea = null;
	private JTextField resultTextField = null;
	private JButton purchaseButton, okButton, cancelButton;
	private String licenseServer = null;
	/**
	 * Controls two things: whether the Cancel button is added, and whether closing the window only
	 * disposes the dialog or exits the whole application.
	 */
	private boolean cancelOption = false;
	private static final int WIDTH =  600;
	private static final int HEIGHT =  390;

	public StartRecordDialog(JAutomateStudio parent, boolean cancelOption)
	{
		// Because the dialog is modal, setVisible(true) in showDialog blocks the caller until the
		// dialog is hidden or disposed.
		super(parent, "Record", true); // Modal dialog

		this.parent = parent;
		this.cancelOption = cancelOption;

		setSize(WIDTH, HEIGHT);
		setLocationRelativeTo(parent); // Center on parent
		setResizable(false);

		createGui();
	}

	public void showDialog()
	{
		// The no-argument form clears both the instructions and any key typed during an earlier
		// showing, while showDialog(String) leaves the old key text in place.
		instructionTextArea.setText("");
		resultTextField.setText("");
		setVisible(true);
	}

	public void showDialog(String instruction)
	{
		setInstruction(instruction);
		setVisible(true);
	}

	public void hideDialog()
	{
		setVisible(false);
	}

	public void disposeDialog()
	{
		setVisible(false);
		dispose();
	}

	private void createGui()
	{
		addWindowListener(new WindowEventHandler());

		getContentPane().setLayout(new BorderLayout());

		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		getContentPane().add(mainPanel, BorderLayout.CENTER);

		// Create text area for displaying instruction. Make it HTML enabled, so we can invoker HTML tags.
		instructionTextArea = new JEditorPane("text/html", "");
		// With this property the HTML pane renders with the component font set on the next line
		// instead of the HTML stylesheet default.
		instructionTextArea.putClientProperty("JEditorPane.honorDisplayProperties", Boolean.TRUE);
		instructionTextArea.setFont(new Font("Arial", Font.PLAIN, 12));
		instructionTextArea.setEditable(false);
		JScrollPane sp = new JScrollPane(instructionTextArea);
		sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		sp.setMinimumSize(new Dimension(40, 40));
		sp.setPreferredSize(new Dimension(WIDTH, HEIGHT));
		mainPanel.add(sp, BorderLayout.CENTER);

		// Set base url to current directory.
		try
		{
			// Using the working directory as the document base lets relative references in the
			// instruction HTML, such as image sources, resolve to files there.
			HTMLDocument doc = (HTMLDocument) instructionTextArea.getDocument();
			File currentDir = new File(System.getProperty("user.dir"));
			doc.setBase(currentDir.toURI().toURL());
		}
		catch (Exception e)
		{
			// The error text only fills the pane until the next setInstruction or showDialog call
			// replaces it.
			instructionTextArea.setText(e.getMessage());
		}

		// Create text field for user entry
		resultTextField = new JTextField(35);
		resultTextField.setFont(getFont());
		// Pressing Enter in the field fires actionPerformed with the field as source, which takes
		// the same path as the Register button.
		resultTextField.addActionListener(this);
		JPanel licensePanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		licensePanel.add(new JLabel("License key:"));
		licensePanel.add(resultTextField);
		mainPanel.add(licensePanel, BorderLayout.SOUTH);
		// All three callbacks apply the same test, so Register is enabled exactly when the trimmed
		// text is non-empty, and typing only spaces leaves it disabled.
		resultTextField.getDocument().addDocumentListener(new DocumentListener()
		{
			@Override
			public void removeUpdate(DocumentEvent e)
			{
				okButton.setEnabled(resultTextField.getText().trim().length() > 0);
			}
			
			@Override
			public void insertUpdate(DocumentEvent e)
			{
				okButton.setEnabled(resultTextField.getText().trim().length() > 0);
			}
			
			@Override
			public void changedUpdate(DocumentEvent e)
			{
				okButton.setEnabled(resultTextField.getText().trim().length() > 0);
			}
		});

		// Create button panel
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);

		// Create buttons
		purchaseButton = createButton(this, "Purchase");
		okButton = createButton(this, "Register");
		// The field starts empty, so Register starts disabled and the document listener enables it
		// later.
		okButton.setEnabled(false);
		cancelButton = createButton(this, "Cancel");

		// Add buttons to button panel
		buttonPanel.add(purchaseButton);
		buttonPanel.add(okButton);
		// Without a Cancel button, the only ways out are a key that passes the check or closing
		// the window, which exits.
		if (cancelOption)
			buttonPanel.add(cancelButton);
	}

	public void setInstruction(String instruction)
	{
		instructionTextArea.setText(instruction);
	}

	class WindowEventHandler extends WindowAdapter
	{
		@Override
		public void windowClosing(WindowEvent e)
		{
			if (cancelOption)
				disposeDialog();
			else
			{
				// The parent gets a chance to save unsaved changes before System.exit ends the
				// JVM.
				parent.saveUnsavedChanges(true);
				System.exit(0); // Exit system
			}
		}

		@Override
		public void windowOpened(WindowEvent e)
		{
			resultTextField.requestFocus();
		}
	}

	/**
	 * The container argument is cast to ActionListener, so it must implement that interface. Every
	 * call here passes this dialog, which does.
	 */
	protected JButton createButton(Container parent, String label)
	{
		JButton button = new JButton(label);
		button.addActionListener((ActionListener) parent);
		return button;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == purchaseButton)
			startWeb("http://www.vendor.example/purchase");
		if (e.getSource() == okButton || e.getSource() == resultTextField)
		{
			String result = getResult();
			// A false result leaves the dialog open with the typed key still in the field.
			boolean validLicense = parent.check(result, true);
			if (validLicense)
			{
				// The raw field text is stored as typed, without trimming.
				parent.getLicenseProperties().setProperty("license_key", result);
				disposeDialog();
			}
		}
		if (e.getSource() == cancelButton)
		{
			disposeDialog();
		}
	}

	public String getResult()
	{
		return resultTextField.getText();
	}

	/**
	 * Returns false when browsing fails, for example when the Desktop API is unsupported or the
	 * URI cannot be opened. actionPerformed ignores the result.
	 */
	private boolean startWeb(String url)
	{
		try
		{
			Desktop.getDesktop().browse(new URI(url));
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public String getLicenseServer()
	{
		return licenseServer;
	}

	public void setLicenseServer(String licenseServer)
	{
		this.licenseServer = licenseServer;
	}

	public boolean isCancelOption()
	{
		return cancelOption;
	}
}
