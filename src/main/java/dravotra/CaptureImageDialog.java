/*
 * Modal chooser that gets an image for the parent window in one of three ways: capture now,
 * capture after a 10-second pause, or pick an existing file. Both capture buttons hide the dialog,
 * wait, build a timestamped PNG path in the image folder, keep its {ImageFolder}-relative form in
 * filenameRel and pass the absolute path to parent.capture. Browse opens a file dialog, stores the
 * path relative to the image folder, notifies the parent's capture listener directly and closes.
 * Escape clears filenameRel, so a caller reads getFilenameRel after the modal dialog returns and
 * treats null as cancelled.
 */
package dravotra;

import com.alee.global.StyleConstants;
import com.alee.laf.button.WebButton;
import com.alee.laf.toolbar.ToolbarStyle;
import com.alee.laf.toolbar.WebToolBar;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

/**
 * Dialog with options to capture an image on the screen, wait 10s and capture an image on the screen
 * or browse for an existing image on the filesystem.
 */
@SuppressWarnings("serial")
public class CaptureImageDialog extends JDialog { 
	/**
	 * Null until a choice is made. It holds an {ImageFolder}-prefixed name after a capture or the
	 * parent's relative path after browsing, and Escape resets it to null.
	 */
	private String filenameRel;
	/**
	 * Used only as the title of the browse file dialog; this dialog's own title is fixed.
	 */
	private String dialogTitle;
	private JAutomateStudio parent;

	public CaptureImageDialog(JAutomateStudio parent, String title) {
		super(parent, "Select image", true);
		this.dialogTitle = title;
		this.parent = parent;
		createGui();
	}

	private void createGui() {
		setResizable(false);
		getContentPane().setLayout(new FlowLayout());

		getContentPane().add(createToolBar());
		
		// pack sizes the window to the toolbar before it is centred, so the centring uses the
		// final size.
		pack();
		setLocationRelativeTo(parent);

		ActionListener escListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				filenameRel = null;
				setVisible(false);
				dispose();
			}
		};

		getRootPane().registerKeyboardAction(escListener, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
	}

	protected JToolBar createToolBar() {
		WebToolBar toolBar = new WebToolBar();
		toolBar.setFloatable(false);

		// The same colour is used for both gradient stops and the border, so the toolbar blends
		// into the look-and-feel toolbar background.
		final Color toolbarBackground = UIManager.getColor("ToolBar.background");
		toolBar.setTopBgColor(toolbarBackground);
		toolBar.setBottomBgColor(toolbarBackground);
		toolBar.setToolbarStyle(ToolbarStyle.attached);
		toolBar.setBorderColor(toolbarBackground);

		final WebButton capture = createButton("Capture", new ImageIcon("icons/capture2.png"));
		capture.setToolTipText("Capture an image");
		capture.setFocusable(false);

		final WebButton captureDelayed = createButton("Capture in 10s", new ImageIcon("icons/timer2.png"));
		captureDelayed.setToolTipText("Capture an image after a delay of 10 seconds");
		captureDelayed.setFocusable(false);
		
		final WebButton browse = createButton("Browse", new ImageIcon("icons/folder2.png"));
		browse.setToolTipText("Load an existing image");
		browse.setFocusable(false);

		toolBar.add(capture);
		toolBar.add(captureDelayed);
		toolBar.add(browse);
		this.getContentPane().add(toolBar, BorderLayout.SOUTH);

		capture.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// The dialog is hidden first so it does not appear in the screenshot, and the 500
				// ms pause gives the window time to disappear.
				setVisible(false);
				// Wait for the dialog to be closed
				try {
					Thread.sleep(500);
				} catch (InterruptedException e1) {
				}
				long timestamp = System.currentTimeMillis();
				String filePath = JAutomateStudio.getImageFolder() + "/" + timestamp + ".png";
				// Backslashes are normalised, so an image folder of C:\imgs with timestamp
				// 1700000000000 gives C:/imgs/1700000000000.png.
				String filename = filePath.replace('\\', '/');
				// Uses the same timestamp as the absolute path, so both names refer to the same
				// file.
				filenameRel = "{ImageFolder}/" + timestamp + ".png";
				parent.capture(filename);
			}
		});
		
		captureDelayed.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				setVisible(false);
				// Wait for the dialog to be closed
				try {
					// A 10000 ms pause matches the 10-second button label and gives the user time
					// to arrange the screen.
					Thread.sleep(10000);
				} catch (InterruptedException e1) {
				}
				long timestamp = System.currentTimeMillis();
				String filePath = JAutomateStudio.getImageFolder() + "/" + timestamp + ".png";
				String filename = filePath.replace('\\', '/');
				filenameRel = "{ImageFolder}/" + timestamp + ".png";
				parent.capture(filename);
			}
		});
		
		browse.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				FileDialog fd = new FileDialog(parent, dialogTitle, FileDialog.LOAD);
				parent.setImagesDir(fd);

				// FileDialog in LOAD mode blocks until the user picks a file or cancels; on cancel
				// getFile returns null.
				fd.setVisible(true);
				fd.dispose();
				// On cancel nothing changes and this dialog stays open.
				if (fd.getFile() != null && fd.getDirectory() != null) {

					// Specify file path relative to the custom images folder
					parent.setCurrentImageDir(fd.getDirectory());
					filenameRel = parent.getRelativeImageFilePath(fd.getDirectory() + fd.getFile(), true);					

					// Notify the listener
					if (parent.getCapturedListener() != null) {
						// The image argument is null because the file already exists on disk
						// rather than being freshly captured.
						parent.getCapturedListener().captured(null, filenameRel);
					}
					
					CaptureImageDialog.this.setVisible(false);
					CaptureImageDialog.this.dispose();
				}
			}
		});
		return toolBar;
	}

	/**
	 * Gives all three toolbar buttons the same rounded style, decorated only on mouse rollover.
	 */
	private WebButton createButton(String label, Icon icon) {
		WebButton button = new WebButton(label);
		button.setIcon(icon);
		button.setRound(StyleConstants.smallRound);
		button.setRolloverDecoratedOnly(true);
		return button;
	}

	/**
	 * Returns null if the user pressed Escape or made no choice.
	 */
	public String getFilenameRel() {
		return filenameRel;
	}

	private String unquote(String text) {
		if (text.length() > 1 && text.startsWith("\"") && text.endsWith("\"")) {
			return text.substring(1, text.length() - 1);
		}
		return text;
	}
}
