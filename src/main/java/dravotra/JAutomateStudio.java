package dravotra;

import com.alee.extended.button.SplitButtonListener;
import com.alee.extended.button.WebSplitButton;
import com.alee.global.StyleConstants;
import com.alee.laf.button.WebButton;
import com.alee.laf.menu.WebMenuItem;
import com.alee.laf.menu.WebPopupMenu;
import com.alee.laf.toolbar.ToolbarStyle;
import com.alee.laf.toolbar.WebToolBar;

import jautomate.Box;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Element;

/**
 * The main window: the script editor with a tool bar that opens the dialogs, the recorder and the
 * remote window. The root folder is the working folder; settings, script parameters and licence
 * properties are kept in files there.
 */
@SuppressWarnings("serial")
public class JAutomateStudio extends JFrame implements CaptureInterface, ResponseInterface, RecorderListener {
	private static final String PRODUCT = "JAutomate Studio";
	private static final String VERSION = "1.0";
	private static final String SETTINGS_FILE = "settings.properties";
	private static final String PARAMETERS_FILE = "parameters.properties";
	private static final String LICENSE_FILE = "license.properties";
	/**
	 * Default used when the file_synchronization_server setting is absent.
	 */
	static final String FILE_SYNCHRONIZATION_SERVER = "http://localhost:1234";
	/**
	 * Default used when the license_server setting is absent.
	 */
	private static final String LICENSE_SERVER = "http://localhost:1235";

	public static final Color cursorColor = new Color(255, 0, 0);
	/**
	 * An alpha of 50 out of 255 keeps the screenshot visible under the selection.
	 */
	public static final Color captureRectangleColor = new Color(0, 120, 255, 50);
	public static final Color captureRectangleBorderColor = new Color(0, 120, 255);
	public static final Color selectionRectangleColor = new Color(255, 140, 0);
	public static final Color verifyRectangleColor = new Color(0, 170, 0);
	public static final Color moveRectangleColor = new Color(0, 80, 200);

	/**
	 * Static, so every caller of getImageFolder sees the folder set by the latest constructor;
	 * until then it is images under the working directory.
	 */
	private static String imageFolder = new File("images").getAbsolutePath();

	/**
	 * The working directory at start; relative settings files and image paths are resolved against
	 * it.
	 */
	private String rootFolder = System.getProperty("user.dir");
	private Properties properties = new Properties();
	private Properties parameterProperties = new Properties();
	private Properties licenseProperties = new Properties();
	private boolean licensed = false;

	private JTextArea scriptArea;
	private String editedFilename = null;
	private boolean scriptChanged = false;
	private int selectedLine = 0;
	private String currentImageDir = null;

	private CaptureInterface capturedListener = null;
	private String captureFilename = null;
	private boolean capturing = false;

	private RecorderDialogBase recorder = null;
	private RemoteWindow remoteWindow = null;

	public JAutomateStudio(String scriptFilename) {
		super(PRODUCT);
		properties = loadProperties(SETTINGS_FILE);
		parameterProperties = loadProperties(PARAMETERS_FILE);
		licenseProperties = loadProperties(LICENSE_FILE);
		// A relative image_folder setting is resolved against the root folder, and the folder is
		// created if missing.
		imageFolder = addRootFolder(properties.getProperty("image_folder", "images"));
		new File(imageFolder).mkdirs();

		createGui();
		if (scriptFilename != null) {
			openScript(scriptFilename);
		}
	}

	public static void main(final String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				new JAutomateStudio(args.length > 0 ? args[0] : null).setVisible(true);
			}
		});
	}

	private void createGui() {
		setSize(900, 600);
		setLocationRelativeTo(null);
		// Closing goes through the listener below so that unsaved changes can be offered for
		// saving; the process exits whatever the answer.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				saveUnsavedChanges(true);
				System.exit(0);
			}
		});

		scriptArea = new JTextArea();
		scriptArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 13));
		// Any inserted, removed or replaced text marks a change; changedUpdate reports attribute
		// changes only, not text.
		scriptArea.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				scriptChanged = true;
			}

			public void removeUpdate(DocumentEvent e) {
				scriptChanged = true;
			}

			public void changedUpdate(DocumentEvent e) {
			}
		});

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(createToolBar(), BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(scriptArea), BorderLayout.CENTER);
	}

	private WebToolBar createToolBar() {
		WebToolBar toolBar = new WebToolBar();
		toolBar.setFloatable(false);

		Color toolbarBackground = UIManager.getColor("ToolBar.background");
		toolBar.setTopBgColor(toolbarBackground);
		toolBar.setBottomBgColor(toolbarBackground);
		toolBar.setToolbarStyle(ToolbarStyle.attached);
		toolBar.setBorderColor(toolbarBackground);

		// Icons load from paths relative to the working directory; a missing file gives an icon
		// with no image, not an error.
		WebButton open = createButton("Open", new ImageIcon("icons/open2.png"), "Open a script");
		WebButton save = createButton("Save", new ImageIcon("icons/save2.png"), "Save the script");
		WebButton capture = createButton("Capture", new ImageIcon("icons/capture2.png"), "Capture an image into the script");
		WebButton properties = createButton("Properties", new ImageIcon("icons/properties2.png"), "Image properties of the current line");

		WebSplitButton record = new WebSplitButton("Record", new ImageIcon("icons/record2.png"));
		record.setToolTipText("Record the visible screen");
		record.setRound(StyleConstants.smallRound);
		record.setRolloverDecoratedOnly(true);
		WebPopupMenu recordMenu = new WebPopupMenu();
		record.setPopupMenu(recordMenu);
		recordMenu.add(createRecordItem("Record Visible Screen", RecorderDialogBase.RECORD_VISIBLE));
		recordMenu.add(createRecordItem("Record Application", RecorderDialogBase.RECORD_APP));
		recordMenu.add(createRecordItem("Record Website", RecorderDialogBase.RECORD_WEBSITE));
		recordMenu.add(createRecordItem("Record Selenium", RecorderDialogBase.RECORD_SELENIUM));

		WebButton remote = createButton("Remote Window", new ImageIcon("icons/monitor24.png"), "Show the screen of the remote machine");
		WebButton about = createButton("About", new ImageIcon("icons/about2.png"), "About " + PRODUCT);

		toolBar.add(open);
		toolBar.add(save);
		toolBar.add(capture);
		toolBar.add(properties);
		toolBar.add(record);
		toolBar.add(remote);
		toolBar.add(about);

		open.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				FileDialog fd = new FileDialog(JAutomateStudio.this, "Open script", FileDialog.LOAD);
				fd.setVisible(true);
				fd.dispose();
				// getFile is null when the dialog was cancelled.
				if (fd.getFile() != null) {
					openScript(fd.getDirectory() + fd.getFile());
				}
			}
		});

		save.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				saveScript();
			}
		});

		capture.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setCapturedListener(JAutomateStudio.this);
				new CaptureImageDialog(JAutomateStudio.this, "Select image").setVisible(true);
			}
		});

		properties.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showProperties();
			}
		});

		record.addSplitButtonListener(new SplitButtonListener() {
			public void buttonClicked(ActionEvent e) {
				// A click on the button itself records the visible screen; the menu entries choose
				// another type.
				record(RecorderDialogBase.RECORD_VISIBLE);
			}

			public void splitButtonClicked(ActionEvent e) {
			}
		});

		remote.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// One remote window is reused while it is visible; once hidden, a new one replaces
				// it.
				if (isRemoteWindowVisible()) {
					remoteWindow.toFront();
				} else {
					remoteWindow = new RemoteWindow(JAutomateStudio.this);
					remoteWindow.showDialog();
				}
			}
		});

		about.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				new AboutDialog(JAutomateStudio.this).setVisible(true);
			}
		});

		return toolBar;
	}

	private WebButton createButton(String label, Icon icon, String toolTip) {
		WebButton button = new WebButton(label);
		button.setIcon(icon);
		button.setToolTipText(toolTip);
		button.setFocusable(false);
		button.setRound(StyleConstants.smallRound);
		button.setRolloverDecoratedOnly(true);
		return button;
	}

	private WebMenuItem createRecordItem(String label, final int recordType) {
		WebMenuItem item = new WebMenuItem(label);
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				record(recordType);
			}
		});
		return item;
	}

	public String getProduct() {
		return PRODUCT;
	}

	public String getVersion() {
		return VERSION;
	}

	//
	// Script file
	//

	private void openScript(String filename) {
		try {
			// The whole file is read as UTF-8. setText fires document events, so scriptChanged is
			// reset only afterwards.
			scriptArea.setText(new String(Files.readAllBytes(new File(filename).toPath()), StandardCharsets.UTF_8));
			scriptArea.setCaretPosition(0);
			editedFilename = filename;
			scriptChanged = false;
			setTitle(PRODUCT + " - " + filename);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, "Failed to open \"" + filename + "\": " + e.getMessage());
		}
	}

	/**
	 * A new script asks for its file name first. Returns false when nothing was saved.
	 */
	private boolean saveScript() {
		if (editedFilename == null) {
			FileDialog fd = new FileDialog(this, "Save script", FileDialog.SAVE);
			fd.setVisible(true);
			fd.dispose();
			if (fd.getFile() == null) {
				return false;
			}
			// From now on, saves overwrite this file without asking.
			editedFilename = fd.getDirectory() + fd.getFile();
			setTitle(PRODUCT + " - " + editedFilename);
		}
		try {
			Files.write(new File(editedFilename).toPath(), scriptArea.getText().getBytes(StandardCharsets.UTF_8));
			scriptChanged = false;
			return true;
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, "Failed to save \"" + editedFilename + "\": " + e.getMessage());
			return false;
		}
	}

	/**
	 * Saves a changed script, asking first when ask is true, and the settings.
	 */
	public void saveUnsavedChanges(boolean ask) {
		if (scriptChanged) {
			// Without asking, a changed script is saved as if Yes were chosen; a new script still
			// shows the save file dialog.
			int answer = JOptionPane.YES_OPTION;
			if (ask) {
				answer = JOptionPane.showConfirmDialog(this, "Save the changes to the script?", PRODUCT, JOptionPane.YES_NO_OPTION);
			}
			if (answer == JOptionPane.YES_OPTION) {
				// Whatever saveScript returns, the settings are written next and the caller
				// carries on.
				saveScript();
			}
		}
		// The settings and licence files are written on every call; the parameters file is not
		// written here.
		saveProperties(properties, SETTINGS_FILE);
		saveProperties(licenseProperties, LICENSE_FILE);
	}

	public String getEditedFilename() {
		return editedFilename;
	}

	public String getPath(String filename) {
		// Resolved against the process working directory, not through addRootFolder.
		return new File(filename).getAbsoluteFile().getParent();
	}

	//
	// Settings and parameters
	//

	private Properties loadProperties(String filename) {
		Properties loaded = new Properties();
		File file = new File(addRootFolder(filename));
		if (file.exists()) {
			// A missing or unreadable file gives empty or partly filled properties; errors are not
			// reported.
			try (InputStream in = new FileInputStream(file)) {
				loaded.load(in);
			} catch (Exception e) {
			}
		}
		return loaded;
	}

	private void saveProperties(Properties saved, String filename) {
		// Errors are not reported. Properties.store writes ISO 8859-1 with escapes, headed by the
		// product name and a date comment.
		try (OutputStream out = new FileOutputStream(addRootFolder(filename))) {
			saved.store(out, PRODUCT);
		} catch (Exception e) {
		}
	}

	public Properties getProperties() {
		return properties;
	}

	public String getProperty(String key, String defaultValue) {
		return properties.getProperty(key, defaultValue);
	}

	public void setProperty(String key, String value) {
		properties.setProperty(key, value);
	}

	public Properties getParameterProperties() {
		return parameterProperties;
	}

	public Properties getLicenseProperties() {
		return licenseProperties;
	}

	/**
	 * Each {Name} in the text is replaced by the value of Name.
	 */
	public String replaceParameters(String text, Properties parameters) {
		// Names come in no fixed order, so a value that itself holds {Other} may or may not be
		// replaced. Unknown names are left as written. Example: ImageFolder=C:/img turns
		// {ImageFolder}/a.png into C:/img/a.png.
		for (String name : parameters.stringPropertyNames()) {
			text = text.replace("{" + name + "}", parameters.getProperty(name));
		}
		return text;
	}

	public String unquote(String text) {
		// Both quotes are needed: a lone " is kept, and "" becomes empty.
		if (text.length() > 1 && text.startsWith("\"") && text.endsWith("\"")) {
			return text.substring(1, text.length() - 1);
		}
		return text;
	}

	//
	// Folders
	//

	public static String getImageFolder() {
		return imageFolder;
	}

	/**
	 * A relative path is resolved against the root folder; an absolute one is returned unchanged.
	 */
	public String addRootFolder(String path) {
		File file = new File(path);
		// An absolute path is returned as given, without normalizing.
		if (file.isAbsolute()) {
			return path;
		}
		return new File(rootFolder, path).getPath();
	}

	/**
	 * With useImageFolderParameter, a file inside the image folder is given as {ImageFolder}/name;
	 * otherwise the path is returned. Both with forward slashes.
	 */
	public String getRelativeImageFilePath(String path, boolean useImageFolderParameter) {
		// Both paths are normalized, and Path.startsWith compares whole name parts. With image
		// folder /w/images, /w/images/sub/a.png gives {ImageFolder}/sub/a.png, while
		// /w/images2/a.png is returned as given.
		Path imagePath = new File(imageFolder).getAbsoluteFile().toPath().normalize();
		Path filePath = new File(path).getAbsoluteFile().toPath().normalize();
		if (useImageFolderParameter && filePath.startsWith(imagePath)) {
			return ("{ImageFolder}/" + imagePath.relativize(filePath)).replace('\\', '/');
		}
		return path.replace('\\', '/');
	}

	public void setImagesDir(FileDialog fd) {
		// The folder last used for images wins; before one is set, the image folder is offered.
		fd.setDirectory(currentImageDir != null ? currentImageDir : imageFolder);
	}

	public void setCurrentImageDir(String dir) {
		currentImageDir = dir;
	}

	//
	// Script editor
	//

	/**
	 * Splits a script line on spaces outside quotes; the quotes are kept.
	 */
	private static List<String> splitCommandLine(String line) {
		List<String> items = new ArrayList<String>();
		StringBuilder item = new StringBuilder();
		boolean quoted = false;
		// A quote toggles quoting and is kept. Spaces outside quotes separate items, runs of
		// spaces give no empty items, and tabs do not separate. Example: click "my image.png"  3
		// gives click, "my image.png", 3. An unmatched quote makes the rest of the line one item.
		for (char c : line.trim().toCharArray()) {
			if (c == '"') {
				quoted = !quoted;
			}
			if (c == ' ' && !quoted) {
				if (item.length() > 0) {
					items.add(item.toString());
					item = new StringBuilder();
				}
			} else {
				item.append(c);
			}
		}
		if (item.length() > 0) {
			items.add(item.toString());
		}
		return items;
	}

	private String getLineText(int line) {
		Element element = scriptArea.getDocument().getDefaultRootElement().getElement(line);
		try {
			// The end offset includes the line's newline, which is removed here; any failure gives
			// an empty line.
			return scriptArea.getText(element.getStartOffset(), element.getEndOffset() - element.getStartOffset()).replace("\n", "");
		} catch (Exception e) {
			return "";
		}
	}

	private void showProperties() {
		// Kept so that updateSelectedCommand and moveCaretToNextLine, called later, act on this
		// line even after the caret moves.
		selectedLine = scriptArea.getDocument().getDefaultRootElement().getElementIndex(scriptArea.getCaretPosition());
		List<String> commandLine = splitCommandLine(getLineText(selectedLine));
		// Item 1 is taken as the image, so a line with fewer than two items never opens the
		// dialog. A false result from the dialog gives the same message.
		if ((commandLine.size() < 2) || !new PropertiesDialog(this, commandLine, null).showDialog()) {
			JOptionPane.showMessageDialog(this, "The current line has no image that can be loaded.");
		}
	}

	/**
	 * The line the properties dialog was opened for becomes the items joined by spaces, the image
	 * path in quotes.
	 */
	public void updateSelectedCommand(List<String> commandLine) {
		StringBuilder line = new StringBuilder();
		for (int i = 0; i < commandLine.size(); i++) {
			if (i > 0) {
				line.append(' ');
			}
			// Item 1 ends up quoted exactly once: a.png and "a.png" both become "a.png".
			line.append(i == 1 ? "\"" + unquote(commandLine.get(i)) + "\"" : commandLine.get(i));
		}
		int start = scriptArea.getDocument().getDefaultRootElement().getElement(selectedLine).getStartOffset();
		// Only the line's text is replaced, so its newline stays.
		scriptArea.replaceRange(line.toString(), start, start + getLineText(selectedLine).length());
	}

	public void refreshScriptText() {
		scriptArea.repaint();
	}

	public void moveCaretToNextLine() {
		Element root = scriptArea.getDocument().getDefaultRootElement();
		// Past the last line, the caret goes to the start of the last line.
		int line = Math.min(selectedLine + 1, root.getElementCount() - 1);
		scriptArea.setCaretPosition(Math.min(root.getElement(line).getStartOffset(), scriptArea.getDocument().getLength()));
		scriptArea.requestFocusInWindow();
	}

	private void insertText(final String text) {
		// Callable from any thread; the text goes in at the caret as it is when the queued task
		// runs.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				scriptArea.insert(text, scriptArea.getCaretPosition());
			}
		});
	}

	public void recordedScript(String script) {
		insertText(script);
	}

	public void captured(BufferedImage image, String filename) {
		// Quoted so a path with spaces stays one item for splitCommandLine. Inside the image
		// folder it is written as {ImageFolder}/name.
		insertText("\"" + getRelativeImageFilePath(filename, true) + "\"");
	}

	/**
	 * A cancelled capture leaves the script as it is.
	 */
	public void captureAborted() {
	}

	//
	// Capture
	//

	public static Rectangle getAllScreenBounds() {
		// Starting from an empty rectangle at 0,0 keeps the origin in the union. Example: a
		// 1920×1080 screen at -1920,0 beside a primary at 0,0 gives -1920,0 3840×1080, and
		// screenshot pixel 0,0 is screen point -1920,0.
		Rectangle bounds = new Rectangle();
		for (GraphicsDevice device : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) {
			bounds = bounds.union(device.getDefaultConfiguration().getBounds());
		}
		return bounds;
	}

	public Font getCaptureFont() {
		return new Font("Arial", Font.BOLD, 14);
	}

	public CaptureInterface getCapturedListener() {
		return capturedListener;
	}

	public void setCapturedListener(CaptureInterface capturedListener) {
		this.capturedListener = capturedListener;
	}

	public boolean isCapturing() {
		// While the remote window is visible, its own capture state counts, not the local flag.
		return isRemoteWindowVisible() ? remoteWindow.isCapturing() : capturing;
	}

	/**
	 * Lets the user select a screen area, saved as PNG to filename. With the remote window visible
	 * the area is selected there, and it hands the cut to insertCaptureResult.
	 */
	public void capture(String filename) {
		// Stored before the remote branch because insertCaptureResult reads it later, when the
		// remote window hands back its cut.
		captureFilename = filename;
		if (isRemoteWindowVisible()) {
			remoteWindow.setCapturing(true);
			remoteWindow.toFront();
			return;
		}

		// Stays true until insertCaptureResult or abortCapture.
		capturing = true;
		BufferedImage screen;
		Rectangle bounds = getAllScreenBounds();
		try {
			// Creating the Robot or the screenshot can throw, for instance in a headless
			// environment; the capture then ends as aborted.
			screen = new Robot().createScreenCapture(bounds);
		} catch (Exception e) {
			abortCapture();
			return;
		}
		Rectangle selection = selectScreenArea(screen, bounds);
		if (selection == null) {
			abortCapture();
		} else {
			// The selection is non-empty and inside the screenshot, so getSubimage does not throw.
			insertCaptureResult(screen.getSubimage(selection.x, selection.y, selection.width, selection.height));
		}
	}

	private void abortCapture() {
		capturing = false;
		if (capturedListener != null) {
			capturedListener.captureAborted();
		}
	}

	public void insertCaptureResult(BufferedImage image) {
		capturing = false;
		try {
			// A relative name is saved under the root folder, while the listener gets the name as
			// given.
			File file = new File(addRootFolder(captureFilename));
			file.getParentFile().mkdirs();
			ImageIO.write(image, "png", file);
		} catch (Exception e) {
			// After a failed write the listener hears neither captured nor captureAborted.
			JOptionPane.showMessageDialog(this, "Failed to save \"" + captureFilename + "\": " + e.getMessage());
			return;
		}
		if (capturedListener != null) {
			capturedListener.captured(image, captureFilename);
		}
	}

	/**
	 * Shows the screenshot in a modal full-screen window: a left drag selects, a right click or
	 * Escape cancels. Returns the selection in screenshot coordinates, or null.
	 */
	private Rectangle selectScreenArea(final BufferedImage screen, Rectangle bounds) {
		final JDialog window = new JDialog(this, true);
		final Rectangle selection = new Rectangle();
		// Starts off the panel, so no crosshair shows until the mouse moves.
		final int[] mouse = { -100, -100, 0, 0 }; // x, y, drag start x, drag start y
		// An array so the listeners can set the result while the variable stays final.
		final boolean[] selected = { false };

		final JPanel panel = new JPanel() {
			public void paintComponent(Graphics g) {
				Graphics2D g2 = (Graphics2D) g;
				g2.drawImage(screen, 0, 0, this);
				g2.setColor(cursorColor);
				// Crosshair 50 pixels each way; the hint is centred 80 pixels below the pointer.
				g2.drawLine(mouse[0], mouse[1] - 50, mouse[0], mouse[1] + 50);
				g2.drawLine(mouse[0] - 50, mouse[1], mouse[0] + 50, mouse[1]);
				g2.setFont(getCaptureFont());
				FontMetrics fm = g2.getFontMetrics();
				String text = "Hold left mouse button and drag to select | Right click or Escape to cancel";
				g2.drawString(text, mouse[0] - fm.stringWidth(text) / 2, mouse[1] + 80 + fm.getHeight());
				if (!selection.isEmpty()) {
					g2.setColor(captureRectangleColor);
					g2.fill(selection);
					g2.setColor(captureRectangleBorderColor);
					g2.draw(selection);
				}
			}
		};
		MouseAdapter mouseHandler = new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				if (SwingUtilities.isLeftMouseButton(e)) {
					mouse[2] = e.getX();
					mouse[3] = e.getY();
					// A press without a drag leaves an empty selection, which the release does not
					// accept.
					selection.setBounds(e.getX(), e.getY(), 0, 0);
				}
			}

			public void mouseDragged(MouseEvent e) {
				mouse[0] = e.getX();
				mouse[1] = e.getY();
				if (SwingUtilities.isLeftMouseButton(e)) {
					selection.setFrameFromDiagonal(mouse[2], mouse[3], e.getX(), e.getY());
					// Clipped to the screenshot so getSubimage in capture stays in range when the
					// drag leaves the panel.
					selection.setBounds(selection.intersection(new Rectangle(0, 0, screen.getWidth(), screen.getHeight())));
				}
				panel.repaint();
			}

			public void mouseMoved(MouseEvent e) {
				mouse[0] = e.getX();
				mouse[1] = e.getY();
				panel.repaint();
			}

			public void mouseReleased(MouseEvent e) {
				// A left release with nothing selected keeps the window open; only a right click
				// or Escape cancels.
				if (SwingUtilities.isLeftMouseButton(e) && !selection.isEmpty()) {
					selected[0] = true;
					window.dispose();
				} else if (SwingUtilities.isRightMouseButton(e)) {
					window.dispose();
				}
			}
		};
		panel.addMouseListener(mouseHandler);
		panel.addMouseMotionListener(mouseHandler);
		window.getRootPane().registerKeyboardAction(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				window.dispose();
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

		window.setUndecorated(true);
		window.setContentPane(panel);
		// The window covers the same area as the screenshot, so panel coordinates are screenshot
		// pixels.
		window.setBounds(bounds);
		window.setAlwaysOnTop(true);
		// Modal: this blocks until one of the dispose calls above, and only then is the result
		// read.
		window.setVisible(true);

		return selected[0] ? selection : null;
	}

	//
	// Image analysis
	//

	/**
	 * The box of the object under (x, y): from the point each side moves outwards while the row or
	 * column just outside it holds a pixel that differs from the background (the commonest colour
	 * on the image's border), at most maxDeltaX sideways and maxDeltaY up or down. With addMargins the
	 * margins are added; with keepInsideImage the box is clipped to the image.
	 */
	public static Box detectBox(BufferedImage image, int x, int y, int marginLeft, int marginTop, int marginRight, int marginBottom, boolean addMargins, int maxDeltaX, int maxDeltaY, boolean keepInsideImage) {
		int width = image.getWidth();
		int height = image.getHeight();
		int background = getBorderColor(image);
		// A start point outside the image is moved to the nearest edge pixel.
		x = Math.max(0, Math.min(x, width - 1));
		y = Math.max(0, Math.min(y, height - 1));
		int left = x, top = y, right = x, bottom = y;

		// Passes repeat until no side grows. Growth in one direction lengthens the lines the other
		// sides test, so a side that stopped may grow again later.
		boolean grown = true;
		while (grown) {
			grown = false;
			// Each pass tests only the column or row just outside the current box, across its full
			// extent. Left and right each reach at most maxDeltaX from x, so the width before
			// margins is at most 2 * maxDeltaX + 1; top and bottom likewise with maxDeltaY.
			if (left > 0 && x - left < maxDeltaX && differs(image, background, left - 1, top, left - 1, bottom)) {
				left--;
				grown = true;
			}
			if (right < width - 1 && right - x < maxDeltaX && differs(image, background, right + 1, top, right + 1, bottom)) {
				right++;
				grown = true;
			}
			if (top > 0 && y - top < maxDeltaY && differs(image, background, left, top - 1, right, top - 1)) {
				top--;
				grown = true;
			}
			if (bottom < height - 1 && bottom - y < maxDeltaY && differs(image, background, left, bottom + 1, right, bottom + 1)) {
				bottom++;
				grown = true;
			}
		}

		// Margins may push the box past the image edges; only keepInsideImage pulls it back.
		if (addMargins) {
			left -= marginLeft;
			top -= marginTop;
			right += marginRight;
			bottom += marginBottom;
		}
		if (keepInsideImage) {
			left = Math.max(0, left);
			top = Math.max(0, top);
			right = Math.min(width - 1, right);
			bottom = Math.min(height - 1, bottom);
		}
		return new Box(left, top, right, bottom);
	}

	private static int getBorderColor(BufferedImage image) {
		Map<Integer, Integer> counts = new HashMap<Integer, Integer>();
		int width = image.getWidth();
		int height = image.getHeight();
		for (int x = 0; x < width; x++) {
			// Alpha is masked off so only the colour counts; corner pixels are counted twice. On a
			// tie the winner depends on HashMap order.
			counts.merge(image.getRGB(x, 0) & 0xFFFFFF, 1, Integer::sum);
			counts.merge(image.getRGB(x, height - 1) & 0xFFFFFF, 1, Integer::sum);
		}
		for (int y = 0; y < height; y++) {
			counts.merge(image.getRGB(0, y) & 0xFFFFFF, 1, Integer::sum);
			counts.merge(image.getRGB(width - 1, y) & 0xFFFFFF, 1, Integer::sum);
		}
		return Collections.max(counts.entrySet(), Map.Entry.comparingByValue()).getKey();
	}

	private static boolean differs(BufferedImage image, int background, int x1, int y1, int x2, int y2) {
		for (int y = y1; y <= y2; y++) {
			for (int x = x1; x <= x2; x++) {
				if ((image.getRGB(x, y) & 0xFFFFFF) != background) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * A copy of the image with the box that detectBox finds around the centre of the given box.
	 */
	public BufferedImage getImageAnalysis(BufferedImage image, Box box) {
		// TYPE_INT_RGB drops any alpha of the source.
		BufferedImage analysis = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g2 = analysis.createGraphics();
		g2.drawImage(image, 0, 0, null);
		// Searched from the centre of the given box with 7-pixel margins, up to 200 pixels
		// sideways and 100 up or down. The result is at most 401 × 201 pixels before the margins
		// and 415 × 215 after, clipped to the image.
		Box found = detectBox(image, box.getX() + box.getWidth() / 2, box.getY() + box.getHeight() / 2, 7, 7, 7, 7, true, 200, 100, true);
		g2.setColor(verifyRectangleColor);
		g2.setStroke(new BasicStroke(2f));
		// drawRect covers width + 1 by height + 1 pixels, hence the - 1.
		g2.drawRect(found.getX(), found.getY(), found.getWidth() - 1, found.getHeight() - 1);
		g2.dispose();
		return analysis;
	}

	//
	// Recording
	//

	/**
	 * Recording is licensed: unless the stored key is accepted, the licence dialog opens first.
	 */
	private void record(int recordType) {
		// A blank key fails at once without a request; otherwise the server is asked each time
		// recording starts.
		if (!check(licenseProperties.getProperty("license_key", ""), false)) {
			new StartRecordDialog(this, true).showDialog("<div style=\"text-align: center;\"><br/><br/>Recording needs a license.<br/><br/>"
					+ "Enter your license key and press <b>Register</b>, or press <b>Purchase</b> to buy one.</div>");
			// licensed holds the result of the latest check call.
			if (!licensed) {
				return;
			}
			// Written now, so an accepted key is kept even if the program ends without
			// saveUnsavedChanges.
			saveProperties(licenseProperties, LICENSE_FILE);
		}
		// A new recorder is made each time; imagesRecorded reads the recording file name from the
		// latest one.
		recorder = new RecorderDialogBase(this);
		recorder.showDialog(this, recordType, this);
	}

	public void imagesRecorded(List<String> images) {
		new ScriptGenerator(this, recorder.getRecordingFilename()).generateScript(this);
	}

	//
	// Servers
	//

	/**
	 * Sends the key to the licence server; true only when the server accepts it.
	 */
	public boolean check(String key, boolean showMessage) {
		// Reset first, so an unreachable server or a rejected key always leaves licensed false.
		licensed = false;
		String server = getProperty("license_server", LICENSE_SERVER);
		// The key is trimmed before sending. A blank key is not sent and is reported as an
		// unreachable server.
		byte[] answer = (key == null || key.trim().length() == 0) ? null : request(server + "/check", key.trim().getBytes(StandardCharsets.UTF_8));
		// Accepted only when the trimmed body is exactly OK; any other 200 answer is shown as the
		// reason.
		if (answer != null && "OK".equals(new String(answer, StandardCharsets.UTF_8).trim())) {
			licensed = true;
		} else if (showMessage) {
			String reason = (answer == null) ? "The license server " + server + " could not be reached." : new String(answer, StandardCharsets.UTF_8).trim();
			JOptionPane.showMessageDialog(this, "The license key was not accepted. " + reason);
		}
		return licensed;
	}

	public boolean isRemoteWindowVisible() {
		return (remoteWindow != null) && remoteWindow.isVisible();
	}

	public RemoteWindow getRemoteWindow() {
		return remoteWindow;
	}

	public void runRemoteScript(String script) {
		// The answer is not checked, so a failed request goes unnoticed.
		request(getProperty("file_synchronization_server", FILE_SYNCHRONIZATION_SERVER) + "/script", script.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The remote pointer as "x,y", or null.
	 */
	public String getRemoteMouseLocation(String server) {
		byte[] answer = request(server + "/mouse", null);
		return (answer == null) ? null : new String(answer, StandardCharsets.UTF_8);
	}

	/**
	 * A checksum of the remote screen, or 0.
	 */
	public long getCaptureChecksum(String server) {
		byte[] answer = request(server + "/checksum", null);
		try {
			// With no answer, new String throws. That is caught along with any parse error, so 0
			// stands both for a failure and for a real checksum of 0.
			return Long.parseLong(new String(answer, StandardCharsets.UTF_8).trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * The remote screen as PNG bytes, or null.
	 */
	public byte[] getCapture(String server) {
		return request(server + "/capture", null);
	}

	public void delay(long ms) {
		// An interrupt ends the wait early. The exception clears the thread's interrupt flag, and
		// it is not set again.
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * A GET, or a POST of body when it is not null. Returns the answer, or null when the server
	 * could not be reached or did not answer 200.
	 */
	private byte[] request(String url, byte[] body) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			// The caller blocks up to these limits: 2 s to connect and 5 s for each read. Calls
			// from the event thread freeze the window meanwhile.
			connection.setConnectTimeout(2000);
			connection.setReadTimeout(5000);
			if (body != null) {
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				try (OutputStream out = connection.getOutputStream()) {
					out.write(body);
				}
			}
			// getResponseCode sends the request; any status other than 200 counts as no answer.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			try (InputStream in = connection.getInputStream()) {
				// The body is read whole into memory.
				return in.readAllBytes();
			}
		} catch (Exception e) {
			return null;
		}
	}
}
