/*
 * Shows a remote machine's screen in a scrollable, resizable window and forwards the user's mouse,
 * wheel and keys to it as script commands run through the parent studio. A background thread polls
 * the parent for the remote pointer location and a capture checksum, downloads and decodes a new
 * screenshot only when the checksum changes, and hands it to the event thread, which rescales it
 * to the viewport. Panel coordinates are mapped to remote-image pixels by the ratio of original to
 * scaled size, and back again for the remote pointer. While capturing is set, the same mouse
 * gestures select a rectangle that is cut from the full-size image and given to the parent, and
 * the wheel switches between fit-to-window and full size.
 */
package dravotra;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

@SuppressWarnings("serial")
public class RemoteWindow extends JFrame implements ActionListener {
	/**
	 * Polling pauses in milliseconds: the long one follows a changed checksum, the short one an
	 * unchanged checksum.
	 */
	private static final int SCREEN_CAPTURE_INTERVAL_LONG = 1000;
	private static final int SCREEN_CAPTURE_INTERVAL_SHORT = 400;
	private JPanel fullScreenPanel;
	/**
	 * Selection rectangle in panel (scaled) coordinates; a width or height of zero means no
	 * selection is drawn.
	 */
	private int currentX = 0, currentY = 0, currentWidth = 0, currentHeight = 0;
	/**
	 * Last pointer position over the panel; -1 means none seen yet, and the crosshair is drawn
	 * only while it lies inside the panel.
	 */
	private int mouseX = -1, mouseY = -1;
	/**
	 * Position of the last left press, used both as the selection anchor and to tell a click from
	 * a drag on release.
	 */
	private int mouseStartX = 0, mouseStartY = 0;
	private JAutomateStudio parent;
	private BufferedImage currentImage = null;
	private boolean capturing = false;
	/**
	 * Volatile because the capture thread reads it on every loop pass while closeDialog clears it
	 * on the event thread.
	 */
	private volatile boolean screenCapture = false;
	private Thread screenCaptureThread = null ;
	/**
	 * Checksum of the screen last shown; starting at 0 makes the first differing checksum trigger
	 * a download.
	 */
	private long oldChecksum = 0;
	private Image currentScaledImage = null;
	private RecorderDialogBase recorderDialog = null;
	/**
	 * Remote pointer in panel coordinates, converted with getInvertedScaledX and
	 * getInvertedScaledY; -1 hides the cross.
	 */
	private int remoteMouseLocationX = -1,remoteMouseLocationY=-1;
	/**
	 * 1 fits the image to the viewport, 2 shows it at full size; zoomIn and zoomOut keep it within
	 * 1 to 2.
	 */
	private int zoom = 1;
	/**
	 * Pointer position saved when the zoom changes, read later by the deferred scroll adjustment
	 * in the wheel listener.
	 */
	private int mouseZoomX=-1, mouseZoomY=-1;
	/**
	 * Scaled size before zooming in, used as the denominator when restoring the scroll position.
	 */
	private int scaledImageWidth, scaledImageHeight;
	private JScrollPane scrollPane;
	
	public RemoteWindow(JAutomateStudio parent) {
		setTitle("Remote Window");
		this.parent = parent;
	}

	/**
	 * The capture thread needs fullScreenPanel, so it starts only after the GUI exists.
	 */
	public boolean showDialog() {
		createGui();
		setVisible(true);
		screenCapture = true;
		screenCaptureThread = new ScreenCaptureThread();
		screenCaptureThread.start();
		return true;
	}

	private void createGui() {        
        List<Image> imageIcons = new ArrayList<Image>();
		imageIcons.add(new ImageIcon("icons/monitor16.png").getImage());
		imageIcons.add(new ImageIcon("icons/monitor24.png").getImage());
		imageIcons.add(new ImageIcon("icons/monitor32.png").getImage());
		imageIcons.add(new ImageIcon("icons/monitor48.png").getImage());
		imageIcons.add(new ImageIcon("icons/monitor64.png").getImage());
		setIconImages(imageIcons);

		addWindowListener(new WindowEventHandler());
		
		setLayout(new BorderLayout());
		
		// Painting without clearing first keeps the old frame visible until the new one is drawn
		// over it.
		fullScreenPanel = new JPanel() {
			public void update(Graphics g) {
				paint(g);
			}
			
			public void paintComponent(Graphics g) {
				Graphics2D g2 = (Graphics2D) g;
				
				if (currentImage != null) {
					g2.drawImage(currentScaledImage, 0, 0, this);
					
					if (capturing) {
						// The crosshair and hint text appear only while the pointer is inside the
						// panel.
						if ((mouseX >= 0)&&(mouseY>=0)&&(mouseX<fullScreenPanel.getWidth()&&(mouseY<fullScreenPanel.getHeight()))) {
							g2.setColor(JAutomateStudio.cursorColor);
							g2.drawLine(mouseX, mouseY - 50, mouseX, mouseY + 50);
							g2.drawLine(mouseX - 50, mouseY, mouseX + 50, mouseY);
							
							g2.setFont(parent.getCaptureFont());
							FontMetrics fm = g2.getFontMetrics();
							String text = "Hold left mouse button and drag to select | Right click to cancel | Wheel to zoom";
							int width = fm.stringWidth(text);
							int height = fm.getHeight();
							// Centres the hint horizontally on the pointer, 80 pixels below it.
							g2.drawString(text, mouseX - width / 2, mouseY + 80 + height);
						}
						
						// The selection is filled first, then outlined, so the border stays
						// visible over the fill.
						if ((currentWidth > 0) && (currentHeight > 0)) {
							g2.setColor(JAutomateStudio.captureRectangleColor);
							g2.fillRect(currentX, currentY, currentWidth, currentHeight);
							g2.setColor(JAutomateStudio.captureRectangleBorderColor);
							g2.drawRect(currentX, currentY, currentWidth, currentHeight);
						}
					} else if ((remoteMouseLocationX>=0)&&(remoteMouseLocationY>=0)) {
						// Draw remote mouse cursor					
						g2.setColor(JAutomateStudio.selectionRectangleColor);
						// The remote pointer is a 20-pixel cross, shown only outside capture mode.
						g2.drawLine(remoteMouseLocationX, remoteMouseLocationY- 10, remoteMouseLocationX, remoteMouseLocationY + 10);
						g2.drawLine(remoteMouseLocationX- 10, remoteMouseLocationY, remoteMouseLocationX + 10, remoteMouseLocationY);
					}
				}
			}
		};
		fullScreenPanel.setOpaque(false);
		
		// Size saved by closeDialog on the last close, with 400 by 250 as defaults; parseInt
		// throws if the stored property is not a number.
		int remoteWindowWidth = Integer.parseInt(parent.getProperty("remote_window_width", "400"));
		int remoteWindowHeight = Integer.parseInt(parent.getProperty("remote_window_height", "250"));
		getContentPane().setPreferredSize(new Dimension(remoteWindowWidth, remoteWindowHeight));
		
		scrollPane = new JScrollPane(fullScreenPanel);
		// Wheel scrolling is off so the wheel can drive remote scrolling or the capture zoom
		// instead.
		scrollPane.setWheelScrollingEnabled(false);
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED );
		
		if (currentImage != null) {
			scrollPane.getViewport().setPreferredSize( new Dimension(currentImage.getWidth(), currentImage.getHeight()));
		}
		
		// Two separate listener instances, but both work only on the outer fields, so press, drag
		// and release share one state.
		fullScreenPanel.addMouseListener(new PanelMouseListener());
		fullScreenPanel.addMouseMotionListener(new PanelMouseListener());
		addKeyListener(new RemoteKeyListener());
		
		fullScreenPanel.addComponentListener(new ComponentListener() {		
			@Override
			public void componentResized(ComponentEvent evt) {
				// Rescaling on every resize keeps the fitted image matched to the new viewport
				// while zoom is 1.
				createScaledImage();
			}
			
			@Override
			public void componentMoved(ComponentEvent e) {			
			}
			
			@Override
			public void componentHidden(ComponentEvent e) {
			}
			
			@Override
			public void componentShown(ComponentEvent e) {
			}
		});

		fullScreenPanel.addMouseWheelListener(new MouseWheelListener() {			
			@Override
			public void mouseWheelMoved(MouseWheelEvent e) {
				if (!capturing) {
					// Wheel up (negative rotation) records 'V' and sends MouseScroll -1; wheel
					// down records 'W' and sends a positive scroll.
					if (e.getWheelRotation()<0) {
						RecorderDialogBase.handleMouseClick(new GlobalMouseClick('V',e.getX(),e.getY()));
						String command = "MouseScroll -1";
						parent.runRemoteScript(command);
	        		} else {
						RecorderDialogBase.handleMouseClick(new GlobalMouseClick('W',e.getX(),e.getY()));
						String command = "MouseScroll  1";
						parent.runRemoteScript(command);
	        		}
				} else {
					// In capture mode wheel up zooms out to the fitted view and wheel down zooms
					// in to full size.
					int oldZoom = zoom;
					if (e.getWheelRotation()<0) {
						zoomOut();
					} else {						
						zoomIn();
					}
					
					if (oldZoom!=zoom) {
						// Deferred so the scroll bars already reflect the panel's new preferred
						// size after revalidate.
						SwingUtilities.invokeLater(new Runnable() {

							@Override
							public void run() {
								// Keeps the pointed spot in view: e.g. a pointer at 300 in a
								// 600-wide fitted image is 50%, so with min 0, max 1920 and
								// visible 600 the bar goes to 0 + 1320 * 50 / 100 = 660.
								int percentX = mouseZoomX*100/scaledImageWidth;
								
						        int minX = scrollPane.getHorizontalScrollBar().getMinimum();
						        int maxX = scrollPane.getHorizontalScrollBar().getMaximum();
						        int visibleX = scrollPane.getHorizontalScrollBar().getVisibleAmount();
						        int deltaX = maxX - visibleX-minX;
						        // Clamps the computed value to the scroll bar's range.
						        int x = Math.max(Math.min(minX + deltaX * percentX /100, maxX), minX);
						        scrollPane.getHorizontalScrollBar().setValue(x);
						        
						        int percentY = mouseZoomY*100/scaledImageHeight;
								
						        int minY = scrollPane.getVerticalScrollBar().getMinimum();
						        int maxY = scrollPane.getVerticalScrollBar().getMaximum();
						        int visibleY = scrollPane.getVerticalScrollBar().getVisibleAmount();
						        int deltaY = maxY - visibleY-minY;
						        int y = Math.max(Math.min(minY + deltaY * percentY /100, maxY), minY);
						        scrollPane.getVerticalScrollBar().setValue(y);
							}
						});
					}
				}
			}
		});
        getContentPane().add(scrollPane, BorderLayout.CENTER);	
		
		// Packing sizes the frame to the preferred content size before centring it on the parent.
		pack();
		setLocationRelativeTo(parent);
		
		ActionListener escListener = new ActionListener() {
		    public void actionPerformed(ActionEvent e) {
		        closeDialog();
		    }
		};
		// Escape closes the window from any focused component inside it.
		getRootPane().registerKeyboardAction(escListener, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        
		// Repaints once more after layout has settled.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() { 
				fullScreenPanel.repaint(); 
			}
		});
	}
	
	/**
	 * Rebuilds the scaled image for the current zoom and viewport, then refreshes the percentage
	 * in the title.
	 */
	private void createScaledImage() {
		currentScaledImage = getScaledImage(currentImage); 
		updateZoomInfo();
	}
	
	private void updateZoomInfo() {
		if ((currentScaledImage!=null)&&(currentImage!=null)) { 
			// e.g. a 1920-wide image shown at 960 gives 960 * 100 / 1920 = 50%.
			int percentZoom = currentScaledImage.getWidth(null)*100/currentImage.getWidth();
			setTitle("Remote Window (" + percentZoom + "%)");
		}
	}
	
	/**
	 * Switches from fitted to full size; the old scaled size must be recorded before
	 * currentScaledImage is replaced, because the deferred scroll adjustment divides by it.
	 */
	protected boolean zoomIn() {
		if (zoom<2) {
			zoom++;
			setTitle("Remote Window (100%)");
			
			mouseZoomX=mouseX;
			mouseZoomY=mouseY;
			
			scaledImageWidth = currentScaledImage.getWidth(null); 
			scaledImageHeight = currentScaledImage.getHeight(null); 
			// At zoom 2 getScaledImage returns the original image unchanged.
			currentScaledImage = getScaledImage(currentImage);
			// The preferred size drives the scroll pane, so scroll bars appear when the full image
			// exceeds the viewport.
			fullScreenPanel.setPreferredSize(new Dimension(currentScaledImage.getWidth(null), currentScaledImage.getHeight(null)));
			fullScreenPanel.repaint();
			scrollPane.revalidate();
			scrollPane.repaint();

			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Returns false when already fitted; callers use the result to decide whether a separate
	 * repaint is needed.
	 */
	protected boolean zoomOut() {
		if (zoom>1) {
			zoom--;
			
			mouseZoomX=mouseX;
			mouseZoomY=mouseY;
			// With zoom back at 1 this fits the image to the viewport and updates the title
			// percentage.
			createScaledImage();
			fullScreenPanel.setPreferredSize(new Dimension(currentScaledImage.getWidth(null), currentScaledImage.getHeight(null)));
			fullScreenPanel.repaint();
			scrollPane.revalidate();
			scrollPane.repaint();

			return true;
		} else {
			return false;
		}
	}
	
	class WindowEventHandler extends WindowAdapter {
		public void windowClosing(WindowEvent e) {
			closeDialog();
		}
	}
	
	/**
	 * Saves the content size for the next createGui and clears screenCapture, so the capture loop
	 * stops once its current request or sleep ends.
	 */
	protected void closeDialog() {
		parent.setProperty("remote_window_width", Integer.toString(getContentPane().getWidth()));
		parent.setProperty("remote_window_height", Integer.toString(getContentPane().getHeight()));
		
		screenCapture = false;
		
		dispose();
		setVisible(false);
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {	
	}
	
	class PanelMouseListener extends MouseAdapter implements MouseMotionListener {
		
		@Override
		public void mousePressed(MouseEvent e) {
			// A left press starts both a possible selection and a possible remote click or drag,
			// so any earlier selection is cleared.
			if (SwingUtilities.isLeftMouseButton(e)) {
				mouseStartX = e.getX();
				mouseStartY = e.getY();
				currentWidth = 0;
				currentHeight = 0;
				// Each button event is also passed to RecorderDialogBase with a letter code and
				// panel coordinates.
				RecorderDialogBase.handleMouseClick(new GlobalMouseClick('P',e.getX(),e.getY()));
			} else if (SwingUtilities.isRightMouseButton(e)) {
				RecorderDialogBase.handleMouseClick(new GlobalMouseClick('R',e.getX(),e.getY()));
			} else if (SwingUtilities.isMiddleMouseButton(e)) {				
				RecorderDialogBase.handleMouseClick(new GlobalMouseClick('M',e.getX(),e.getY()));
			}
		}
		
		public void mouseReleased(MouseEvent e) {
			if (capturing) {
				if (SwingUtilities.isLeftMouseButton(e)) {
					// Both sides must be at least 10 image pixels: at 50% scaling a 5-pixel panel
					// drag becomes 10 and passes.
					if ((currentX>=0)&&(currentY>=0)&&(getScaledX(currentWidth)>=10)&&(getScaledY(currentHeight)>=10)) {
						try {
							// Panel coordinates are converted to full-image pixels; getSubimage
							// clips the rectangle to the image.
							BufferedImage imageCut = getSubimage(currentImage, getScaledX(currentX), getScaledY(currentY), getScaledX(currentWidth), getScaledY(currentHeight));
							
							parent.insertCaptureResult(imageCut);
							capturing = false;
							// After a successful cut the view returns to the fitted size; if the
							// cut throws, capture mode stays on.
							zoomOut();
						} catch (Exception e1) {
						}
					}
				} else if (SwingUtilities.isRightMouseButton(e)) {
					//Cancel screen capture
					capturing = false;
					// When zoomOut changes nothing, a repaint is still needed to remove the
					// selection overlay.
					if (!zoomOut()) {
						fullScreenPanel.repaint();
					}
				}
				
			} else {
				int x = e.getX();
				int y = e.getY();

				if (SwingUtilities.isLeftMouseButton(e)) {
					RecorderDialogBase.handleMouseClick(new GlobalMouseClick('L',e.getX(),e.getY()));
					
					// Movement within 10 panel pixels on both axes counts as a click: a press at
					// (100,100) released at (105,108) sends Click; anything larger is sent as a
					// drag.
					if ((Math.abs(mouseStartX - x) <= 10) && (Math.abs(mouseStartY - y) <= 10)) {
						String command = "Click " + getScaledX(x) + " " + getScaledY(y); 
						parent.runRemoteScript(command);
					} else {
						// A multi-line script joined with CRLF: move to the start, press, move to
						// the end, release.
						String command = "MouseMove " + getScaledX(mouseStartX) + " " + getScaledY(mouseStartY) + "\r\n";
						command += "MouseLeftPress\r\n";
						command += "MouseMove " + getScaledX(x) + " " + getScaledY(y) + "\r\n";
						command += "MouseLeftRelease\r\n";
						parent.runRemoteScript(command);
					}
				} else if (SwingUtilities.isRightMouseButton(e)) {
					String command = "RightClick " + getScaledX(x) + " " + getScaledY(y); 
					parent.runRemoteScript(command);
				}
			}
		}
		
		public void mouseDragged(MouseEvent e) {
			if (currentImage != null) {
				mouseX = e.getX();
				mouseY = e.getY();
				
				int minX = Math.min(mouseStartX, mouseX);
				int minY = Math.min(mouseStartY, mouseY);
				int width = Math.abs(mouseStartX-mouseX);
				int height = Math.abs(mouseStartY-mouseY);
				// The selection is updated only when the whole rectangle lies inside the panel;
				// otherwise the last valid rectangle is kept.
				if ((width>0)&&(height>0)&&(minX >= 0)&&(minX<fullScreenPanel.getWidth()&&
						(minY>=0)&&(minY < fullScreenPanel.getHeight())&&
						( minX+width<fullScreenPanel.getWidth())&&(minY+height<fullScreenPanel.getHeight()))) {
					
					currentX=minX;
					currentY=minY;
					currentWidth=width;
					currentHeight=height;
					
				}
				fullScreenPanel.repaint();
			}
		}

		public void mouseMoved(MouseEvent e) {
			if (currentImage != null) {
				mouseX = e.getX();
				mouseY = e.getY();
				fullScreenPanel.repaint();
			}
		}

		public void mouseExited(MouseEvent e) {
			if (currentImage != null) {
				mouseX = e.getX();
				mouseY = e.getY();
				fullScreenPanel.repaint();
			}
		}
	}

	/**
	 * Returns null when reading fails for any reason, including a missing file.
	 */
	public BufferedImage loadImage(String filename) {
		try {
			File file = new File(filename);
			return ImageIO.read(file);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * At zoom 1, shrinks the image to fit the viewport interior while keeping its aspect ratio;
	 * smaller images are returned unchanged. E.g. 1920x1080 in a 960x800 viewport: 1.2 < 1.78, so
	 * width is 960 and height -1, giving 960x540.
	 */
	private Image getScaledImage(BufferedImage image) {
		if (image == null) {
			return null;
		}
		if (zoom>1) {
			return image;
		}
		float iw = image.getWidth(); // image width
		float ih = image.getHeight(); // image height
		float pw = (scrollPane.getWidth()- scrollPane.getInsets().left - scrollPane.getInsets().right)*zoom; // panel width
		float ph = (scrollPane.getHeight()- scrollPane.getInsets().top - scrollPane.getInsets().bottom)*zoom; // panel height
		
		if ((pw < iw) || (ph < ih)) {
			if ((pw / ph) > (iw / ih)) {
				iw = -1;
				ih = ph;
			} else {
				iw = pw;
				ih = -1;
			}
			
			// getScaledInstance derives a -1 dimension from the other one, keeping the aspect
			// ratio.
			if (iw == 0) {
				iw = -1;
			}
			
			if (ih == 0) {
				ih = -1;
			}
			return image.getScaledInstance((int) iw, (int) ih, Image.SCALE_SMOOTH);
		} else {
			return image;
		}
	}

	public BufferedImage getCurrentImage() {
		return currentImage;
	}

	/**
	 * Must run on the event thread (the capture thread uses invokeAndWait) and only after
	 * createGui has built fullScreenPanel.
	 */
	public void setCurrentImage(BufferedImage currentImage) {
		this.currentImage = currentImage;
		createScaledImage();
		fullScreenPanel.repaint();
	}

	class ScreenCaptureThread extends Thread {
		String serverAddress;
		
		/**
		 * The server address is read once, when the thread is created.
		 */
		ScreenCaptureThread() {
			//TODO: Allow to change server in real time
			this.serverAddress = parent.getProperty("file_synchronization_server", JAutomateStudio.FILE_SYNCHRONIZATION_SERVER);
		}
		
		public void run() {
			while (screenCapture) {
				try {
					// The location is expected as "x,y" in remote image pixels; any other shape is
					// ignored, and a repaint happens only when the converted position changes.
					String remoteMouseLocation = parent.getRemoteMouseLocation(serverAddress);
					if ((remoteMouseLocation!=null)&&(remoteMouseLocation.trim().length()>0)) {
						String[] mouseLocation = remoteMouseLocation.split(",");
						if (mouseLocation.length==2) {
							int x = getInvertedScaledX(Integer.parseInt(mouseLocation[0]));
							int y = getInvertedScaledY(Integer.parseInt(mouseLocation[1]));
							if ((remoteMouseLocationX!=x)||(remoteMouseLocationY!=y)) {
								remoteMouseLocationX = x;
								remoteMouseLocationY = y;
								fullScreenPanel.repaint();
							}
						}
					}                	
					// Comparing the checksum first means an unchanged screen costs only this small
					// request and no image transfer.
					long checksum = parent.getCaptureChecksum(serverAddress);
					if (checksum!=oldChecksum) {
						byte[] body = parent.getCapture(serverAddress);
						if (body != null) {
							InputStream in = new ByteArrayInputStream(body);
							BufferedImage image = ImageIO.read(in);
							// The checksum is kept only once its screen is shown, so a failed
							// download or decoding is tried again. The event thread sets the
							// image, as it paints and scales it.
							if (image != null) {
								SwingUtilities.invokeAndWait(() -> setCurrentImage(image));
								oldChecksum = checksum;
							}
						}
						Thread.sleep(SCREEN_CAPTURE_INTERVAL_LONG);                		
					} else {
						Thread.sleep(SCREEN_CAPTURE_INTERVAL_SHORT);
					}
				} catch (Exception e) {
				}
			}
		}        
	}    
	
	/**
	 * Maps a panel x to an image x: with 1920 shown at 960, panel 100 becomes 200. Returns 0 when
	 * there is no image.
	 */
	private int getScaledX(int x) {
		if (currentImage == null) {
			return 0;
		}
		int width = currentImage.getWidth();
		int scaledWidth = currentScaledImage.getWidth(null);
		if (width == scaledWidth) {
			return x;
		} else {
			//TODO: Check for values of scaledwidth=0
			return x * width / scaledWidth;
		}
	}
	
	private int getScaledY(int y) {
		if (currentImage == null) {
			return 0;
		}
		int height = currentImage.getHeight();
		int scaledHeight = currentScaledImage.getHeight(null);
		if (height == scaledHeight) {
			return y;
		} else {
			//TODO: Check for values of scaledheight=0
			return y * height / scaledHeight;
		}
	}
	
	/**
	 * Maps an image x back to the panel: with 1920 shown at 960, image 200 becomes 100.
	 */
	private int getInvertedScaledX(int x) {
		if (currentImage == null) {
			return 0;
		}
		int width = currentImage.getWidth();
		int scaledWidth = currentScaledImage.getWidth(null);
		if (width == scaledWidth) {
			return x;
		} else {
			return x * scaledWidth / width;
		}
	}	
	
	private int getInvertedScaledY(int y) {
		if (currentImage == null) {
			return 0;
		}
		int height = currentImage.getHeight();
		int scaledHeight = currentScaledImage.getHeight(null);
		if (height == scaledHeight) {
			return y;
		} else {
			return y * scaledHeight / height;
		}
	}
	
	public boolean isCapturing() {
		return capturing;
	}

	/**
	 * Clearing the selection size keeps an old rectangle from showing when capture starts or ends.
	 */
	public void setCapturing(boolean capturing) {
		this.capturing = capturing;
		currentWidth = 0;
		currentHeight = 0;
	}
	
	/**
	 * Attached to the frame; keys are forwarded only outside capture mode.
	 */
	class RemoteKeyListener implements KeyListener {		
		@Override
		public void keyTyped(KeyEvent e) {			
		}

		@Override
		public void keyPressed(KeyEvent e) {
			if (!capturing) {
				int key = e.getKeyCode();
				RecorderDialogBase.handleKeyDownClick(key);
				// Press and release are both checked, but release text exists only for modifier
				// keys, so an ordinary key is typed once, on press.
				String typedText = getKeyText(false,key);
				if (typedText.length()>0) {
					String command = "Type \"" + typedText + "\"";
					parent.runRemoteScript(command);
					
					// Calls parent.delay(200L) after each key sent, before the listener returns.
					parent.delay(200L);
				}
			}
		}	
		
		@Override
		public void keyReleased(KeyEvent e) {
			if (!capturing) {
				int key = e.getKeyCode();
				RecorderDialogBase.handleKeyUpClick(key);
				String typedText =  getKeyText(true,key);
				if (typedText.length()>0) {
					String command = "Type \"" + typedText + "\"";
					parent.runRemoteScript(command);
					
					parent.delay(200L);
				}
			}
		}	
	}
	
	/**
	 * Turns a key code into the Type command text: release tokens for modifiers when keyUp is
	 * true, otherwise characters or bracketed names; an empty result means nothing is sent.
	 */
	public static String getKeyText(boolean keyUp, int keyCode) {
		if (keyUp) {
			switch (keyCode) {
			case KeyEvent.VK_CONTROL:
				return "[CTRL_RELEASE]";
			case KeyEvent.VK_ALT:
				return "[ALT_RELEASE]";
			case KeyEvent.VK_ALT_GRAPH:
				return "[ALT_GR_RELEASE]";
			case KeyEvent.VK_SHIFT:
				return "[SHIFT_RELEASE]";			
			case KeyEvent.VK_WINDOWS:
				return "[WINDOWS_RELEASE]";
			}
			return "";
		}
		
		if ((keyCode >= KeyEvent.VK_A) && (keyCode <= KeyEvent.VK_Z)) {
			// Letter keys are typed in lower case
			char c = (char) (keyCode + 32);
			return String.valueOf(c);
		} else if ((keyCode >= KeyEvent.VK_0) && (keyCode <= KeyEvent.VK_9)) {
			// VK_0 to VK_9 share their codes with the characters '0' to '9'.
			char c = (char) keyCode;
			return String.valueOf(c);
		}else  if ((keyCode >= KeyEvent.VK_NUMPAD0) && (keyCode <= KeyEvent.VK_NUMPAD9)) {
			// e.g. VK_NUMPAD3 gives "[NUMPAD3]".
			char c = (char) (keyCode - KeyEvent.VK_NUMPAD0 + '0');
			return "[NUMPAD" + c + "]";
		}
		
		switch (keyCode) {	
		case KeyEvent.VK_SPACE: 
			return " ";	
		case KeyEvent.VK_BACK_SPACE:
			return "[BACKSPACE]";
		case KeyEvent.VK_TAB:
			return "[TAB]";
		case KeyEvent.VK_ENTER:
			return "[ENTER]";
		case KeyEvent.VK_PAGE_UP:
			return "[PAGE_UP]";
		case KeyEvent.VK_PAGE_DOWN:
			return "[PAGE_DOWN]";
		case KeyEvent.VK_HOME:
			return "[HOME]";
		case KeyEvent.VK_END:
			return "[END]";
		case KeyEvent.VK_ESCAPE:
			return "[ESCAPE]";			
			
		// Modifiers send a press token here and a matching release token from the keyUp branch
		// above.
		case KeyEvent.VK_CONTROL:
			return "[CTRL_PRESS]";
		case KeyEvent.VK_ALT:
			return "[ALT_PRESS]";
		case KeyEvent.VK_ALT_GRAPH:
			return "[ALT_GR_PRESS]";
		case KeyEvent.VK_SHIFT:
			return "[SHIFT_PRESS]";			
		case KeyEvent.VK_WINDOWS:
			return "[WINDOWS_PRESS]";

        case KeyEvent.VK_INSERT:
        	return "[INSERT]"; 
		case KeyEvent.VK_DELETE:
			return "[DELETE]";
			
		case KeyEvent.VK_F1:
			return "[F1]";
		case KeyEvent.VK_F2:
			return "[F2]";
		case KeyEvent.VK_F3:
			return "[F3]";
		case KeyEvent.VK_F4:
			return "[F4]";
		case KeyEvent.VK_F5:
			return "[F5]";
		case KeyEvent.VK_F6:
			return "[F6]";
		case KeyEvent.VK_F7:
			return "[F7]";
		case KeyEvent.VK_F8:
			return "[F8]";
		case KeyEvent.VK_F9:
			return "[F9]";
		case KeyEvent.VK_F10:
			return "[F10]";
		case KeyEvent.VK_F11:
			return "[F11]";
		case KeyEvent.VK_F12:
			return "[F12]";
			
        case KeyEvent.VK_LEFT:
        	return "[LEFT]";
        case KeyEvent.VK_RIGHT:
        	return "[RIGHT]";
        case KeyEvent.VK_UP:
        	return "[UP]";
        case KeyEvent.VK_DOWN:
        	return "[DOWN]";

        case KeyEvent.VK_PLUS:
        	return "+";
        case KeyEvent.VK_MINUS:
        	return "-";
        case KeyEvent.VK_COMMA:
        	return ",";
        case KeyEvent.VK_PERIOD:
        	return ".";
        	
        case 150:
        	return "\'";
        case KeyEvent.VK_GREATER:
        	return ">";
        case KeyEvent.VK_LESS:
        	return "<";
        	
		default:
			// Unmapped keys give an empty string, which the key listener treats as nothing to
			// type.
			return "";
		}
	}
	
	/**
	 * Returns the pointer's image x, or -1 when it lies outside the scaled image; with no image at
	 * all getScaledX gives 0.
	 */
	public int getMouseX() {
		//TODO: Instead of -1 we can return the last allowed value if mouseX>currentScaledImage.getWidth(null)
		if (currentScaledImage!=null) {
			if ((mouseX<0)||(mouseX>=currentScaledImage.getWidth(null))) {
				return -1;
			}
		}
		return getScaledX(mouseX);
	}
	
	/**
	 * Same as getMouseX, but for the vertical axis.
	 */
	public int getMouseY() {
		//TODO: Instead of -1 we can return the last allowed value if mouseY>currentScaledImage.getHeight(null)
		if (currentScaledImage!=null) {
			if ((mouseY<0)||(mouseY>=currentScaledImage.getHeight(null))) {
				return -1;
			}
		}
		return getScaledY(mouseY);
	}
	
	public RecorderDialogBase getRecorderDialog() {
		return recorderDialog;
	}

	public void setRecorderDialog(RecorderDialogBase recorderDialog) {
		this.recorderDialog = recorderDialog;
	}
	
	/**
	 * Clamps the start inside the image and shrinks the size to what remains: x 1900 with width
	 * 100 on a 1920-wide image gives width 20.
	 */
	private static BufferedImage getSubimage(BufferedImage capture, int x, int y, int width, int height) {
		int startX = Math.min(Math.max(0,x), capture.getWidth()-1);
		int startY = Math.min(Math.max(0,y), capture.getHeight()-1);
		int w = Math.min(width, capture.getWidth()-startX);
		int h = Math.min(height, capture.getHeight()-startY);
		
		return capture.getSubimage(startX, startY, w, h);
	}
}
