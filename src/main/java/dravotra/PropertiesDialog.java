/*
 * Shows the image named in a script command in a modeless dialog and lets the user pick a point or
 * an area on it with the mouse, writing the choice back into the command's token list. The token
 * list has one of three shapes: command and image (2 items), plus an x and y given as percent or
 * signed offset (4 items), or plus absolute x, y, width and height (6 items). The constructor
 * classifies the command, and showDialog loads the image, parses any existing coordinates into the
 * shared currentX, currentY, currentWidth and currentHeight fields, then builds the GUI. The mouse
 * listener and the toolbar actions change those fields and the token list, and each edit of the
 * list is passed to the parent through updateSelectedCommand. The panel paints from the same
 * fields. Recapture goes through the parent with this dialog as capture listener, which later
 * calls captured or captureAborted.
 */
package dravotra;

import jautomate.Box;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * The dialog displayed which display image properties.
 */

public class PropertiesDialog extends javax.swing.JDialog implements java.awt.event.ActionListener, CaptureInterface {
   
	//
	//===== Variables
	//
   
	// Private variables
	private int propertiesDialogWidth = 500;
	/**
	 * These start as the intended panel size. The resize listener in createGui overwrites both
	 * with the panel's real size, and all centering and mouse conversion use them as the panel's
	 * extent.
	 */
	private int propertiesDialogHeight = 300;
   
	/**
	 * Matched case-insensitively against the first token. These commands draw the chosen area with
	 * the verify color and keep the mouse crosshair visible.
	 */
	private final static String[] waitAndVerifyCommands = new String[]{ 
			"Verify", "VerifyNot", "Wait", "WaitNot", "WaitVerify", "If", "IfNot", "While", "WhileNot"};
      
	/**
	 * Matched case-insensitively. For these commands an area is accepted even where it reaches
	 * outside the image.
	 */
	private final static String[] selectionCommands = new String[]{ 
			"Capture", "Read", "Region"};
      
	// Fullscreen panel for rendering image and mouse handling
	private javax.swing.JPanel fullScreenPanel;
   
	// Current selection position
	private int currentX = 0;
	/**
	 * Selected point, or the top-left corner of the selected area, in image pixels.
	 */
	private int currentY = 0;
   
	/**
	 * A width or height of zero means a point is selected rather than an area.
	 */
	private int currentWidth = 0;
	private int currentHeight = 0;
   
	/**
	 * Last mouse position in image pixels. It starts 300 pixels left of and above the image corner
	 * until the first mouse event, and the bounds test in paintComponent hides the crosshair when
	 * that point falls outside the panel.
	 */
	private int mouseX = -300;
	private int mouseY = -300;
   
	/**
	 * Image position where the left button was pressed; it is one corner of the area being
	 * dragged.
	 */
	private int mouseStartX = 0;
	private int mouseStartY = 0;
   
	private java.awt.image.BufferedImage imageBuffer = null;
   
	private JAutomateStudio parent;
   
	// The (current) image to be displayed
	private java.awt.image.BufferedImage currentImage = null;
	/**
	 * Path used for saving after crop or erase and handed to the parent for recapture.
	 */
	private String currentImageFilename = null;
   
	// The current command line
	private java.util.List<String> commandLine;
   
	// For saving captured image properties when recapturing image
	private java.util.Properties imageInCapture = new java.util.Properties();
	/**
	 * While true, paintComponent draws only the image and its frame, with no selection or
	 * crosshair.
	 */
	private boolean recapturing = false;
	private boolean isWaitOrVerifyCommand = false;
	private boolean isSelectionCommand = false;
   
	/**
	 * True from a left-button press until its release; painting shows the filled drag rectangle
	 * instead of the rounded outline while it is set.
	 */
	private boolean isAdjusting = false;
   
	/**
	 * May be null; when present its entries override the parent's parameters of the same name.
	 */
	private java.util.Properties scriptParameters = null;
   
	// Image analysis
	private boolean displayImageAnalysis = false;
	/**
	 * Recomputed only while image analysis is shown; painting swaps it in for the image.
	 */
	private java.awt.image.BufferedImage imageAnalysisImage = null;
   
   
	//
	//===== Methods
	//
   
	/**
	 * Creates a new instance of the dialog.
	 */
	public PropertiesDialog( JAutomateStudio parent, java.util.List<String> commandLine, java.util.Properties scriptParameters) {
      
		// Not modal, so the parent window stays usable while the dialog is open.
		super( parent, "Properties", false);
		this.parent = parent;
      
		this.commandLine = commandLine;
		this.scriptParameters = scriptParameters;
      
		// The command line must hold at least one token here. The classification is made once and
		// kept for the life of the dialog.
		String currentCommand = commandLine.get( 0);
		isWaitOrVerifyCommand = isWaitOrVerifyCommand( currentCommand);
		isSelectionCommand = isSelectionCommand( currentCommand);
	}
   
	/**
	 * Brings up the dialog.
	 *   @return true if the dialog was successfully set up, otherwise false
	 */
	public boolean showDialog() {
      
		// The second token is the image file, so showDialog needs at least two tokens.
		String filename = parent.unquote( commandLine.get( 1).trim());
		currentImageFilename = replaceParameters( filename);
      
		currentImage = loadImage( parent.addRootFolder( currentImageFilename));
		// An unreadable image ends setup here and no GUI is built.
		if (currentImage == null) {
			return false;
		}
      
		// Default selection is the image center with no area.
		currentX = currentImage.getWidth() / 2;
		currentY = currentImage.getHeight() / 2;
      
		currentWidth = 0;
		currentHeight = 0;
      
		// Four tokens hold a point. Each coordinate is either a signed pixel offset from the
		// center or an unsigned percent of the image size.
		if (commandLine.size() == 4) {
         
			String xs = parent.unquote( commandLine.get( 2).trim());
			String ys = parent.unquote( commandLine.get( 3).trim());
         
			// The signed form is tested first, so "+10" is an offset: with a width of 200,
			// currentX becomes 100 + 10 = 110.
			if (isRelativeIntString( xs)) {
				currentX += string2Int( xs);
			}
			else if (isIntString( xs)) {
				// Unsigned value as a percent: with a width of 200 and "25", rel is 50 and
				// currentX becomes 100 + 50 - 100 = 50. A value above 100 fails the whole dialog.
				int moveRelativeXTemp = string2Int( xs);
				if ((moveRelativeXTemp < 0) || (moveRelativeXTemp > 100)) {
					return false;
				}
				double rel = currentImage.getWidth() * (moveRelativeXTemp / 100.0);
				currentX += (int)rel - currentImage.getWidth() / 2;
			}
         
			if (isRelativeIntString( ys)) {
				currentY += string2Int( ys);
			}
			else if (isIntString( ys)) {
				int moveRelativeYTemp = string2Int( ys);
				if ((moveRelativeYTemp < 0) || (moveRelativeYTemp > 100)) {
					return false;
				}
				double rel = currentImage.getHeight() * (moveRelativeYTemp / 100.0);
				currentY += (int)rel - currentImage.getHeight() / 2;
			}
         
		}
		else if (commandLine.size() == 6) {
			// Six tokens hold an absolute area in image pixels; unparseable values become 0.
			currentX = string2Int( parent.unquote( commandLine.get( 2).trim()));
			currentY = string2Int( parent.unquote( commandLine.get( 3).trim()));
			currentWidth = string2Int( parent.unquote( commandLine.get( 4).trim()));
			currentHeight = string2Int( parent.unquote( commandLine.get( 5).trim()));
		}
      
		// The GUI is built only after the selection fields are set, so the first paint shows the
		// parsed selection.
		createGui();
		setVisible( true);
      
      // Echoes the token list to the parent before any edit is made.
      parent.updateSelectedCommand( commandLine);
      return true;
	}
   
	/**
	 * Replaces parameters in a string with their values.
	 */
	public String replaceParameters( String text) {
      
		// A fresh Properties is filled on each call, so the parent's own parameter object is not
		// written to.
		java.util.Properties parameters = new java.util.Properties();
		parameters.putAll( parent.getParameterProperties());
		parameters.put( "ImageFolder", JAutomateStudio.getImageFolder());
      
		String editedFilename = parent.getEditedFilename();
		if (editedFilename != null) {
			parameters.put( "ScriptFolder", parent.getPath( editedFilename));
		}
      
		if (scriptParameters != null) {
			// Added last, so script parameters win over the parent's parameters, ImageFolder and
			// ScriptFolder.
			parameters.putAll( scriptParameters);
		}
      
		return parent.replaceParameters( text, parameters);
	}
   
	/**
	 * Creates the GUI components.
	 */
	private void createGui() {
      
		// The window's close box goes through closeDialog like the Close button and Escape.
		addWindowListener( new WindowEventHandler());
		getContentPane().setLayout( new java.awt.BorderLayout());

		// Create panel for image display etc

		fullScreenPanel = new javax.swing.JPanel() {
         
			// Paints straight away without the default clearing step.
			public void update( java.awt.Graphics g) {
				paint( g);
			}
         
			public void paintComponent( java.awt.Graphics g) {
         
				java.awt.Graphics2D g2 = (java.awt.Graphics2D)g; 
            
				// The analysis image replaces the picture, but the offset and frame below still
				// come from currentImage's size.
				java.awt.image.BufferedImage image = currentImage;
				if (displayImageAnalysis) {
					image = imageAnalysisImage;
				}
            
				// Centers the image in the panel: a 500 x 300 panel with a 200 x 100 image gives
				// an offset of (150, 100). Image coordinates plus this offset give panel
				// coordinates.
				int x = (propertiesDialogWidth - currentImage.getWidth()) / 2;
				int y = (propertiesDialogHeight - currentImage.getHeight()) / 2;
            
				int radiusX = 40;
				int radiusY = 30; 
            
				g2.drawImage( image, x, y, this);
            
				g2.setColor( new java.awt.Color(127, 127, 127, 127));
				g2.drawRect( x, y, currentImage.getWidth(), currentImage.getHeight());
            
				// During a recapture only the image and frame are drawn.
				if (!recapturing) {
					if (isWaitOrVerifyCommand) {
                  
						// Draws the 100-pixel mouse crosshair only when the mouse point lies
						// inside the panel.
						if ((x + mouseX >= 0) && (y + mouseY >= 0) && (x + mouseX < propertiesDialogWidth) && (y + mouseY < propertiesDialogHeight)) {
							g2.setColor( JAutomateStudio.cursorColor);
                     	g2.drawLine( x + mouseX, y + mouseY - 50, x + mouseX, y + mouseY + 50);
							g2.drawLine( x + mouseX - 50, y + mouseY, x + mouseX + 50, y + mouseY);
						}
                  
						if ((currentWidth > 0) && (currentHeight > 0)) {
                  
							// The filled area shows while dragging, or at any time when analysis
							// is off.
							if (!displayImageAnalysis || (isAdjusting)) {
								// Fill the capture rectangle
								g2.setColor( JAutomateStudio.captureRectangleColor);
								g2.fillRect( x + currentX, y + currentY, currentWidth, currentHeight);
                     	
								g2.setColor( JAutomateStudio.captureRectangleBorderColor);
								g2.drawRect( x + currentX, y + currentY, currentWidth, currentHeight);
							}
                  
							// Render rounded rectangle around target location
							if (!displayImageAnalysis && (!isAdjusting)) {
								g2.setColor( JAutomateStudio.verifyRectangleColor);
                     	g2.setStroke( new java.awt.BasicStroke(4f));
                     	g2.setRenderingHint( java.awt.RenderingHints.KEY_ANTIALIASING, java.awt.RenderingHints.VALUE_ANTIALIAS_ON);
								g2.drawRoundRect( x + currentX - 5, y + currentY - 5, currentWidth + 10, currentHeight + 10, 10, 10);
							}
						}
					} 
					else {
                  
						// With no area, a cross of half-width radiusX and half-height radiusY
						// marks the selected point.
						if ((currentWidth <= 0) || (currentHeight <= 0)) {
							g2.setColor( JAutomateStudio.captureRectangleBorderColor);
                     	g2.drawLine( x + currentX, y + currentY - radiusY, x + currentX, y + currentY + radiusY);
							g2.drawLine( x + currentX - radiusX, y + currentY, x + currentX + radiusX, y + currentY);
						}
                  
						if ((x + mouseX >= 0) && (y + mouseY >= 0) && (x + mouseX < propertiesDialogWidth) && (y + mouseY < propertiesDialogHeight)) {
							g2.setColor( JAutomateStudio.cursorColor);
                     	g2.drawLine( x + mouseX, y + mouseY - 50, x + mouseX, y + mouseY + 50);
							g2.drawLine( x + mouseX - 50, y + mouseY, x + mouseX + 50, y + mouseY);
						}
                  
                 
						// Same fill rule as for wait and verify commands.
						if ((!displayImageAnalysis || (isAdjusting)) && (currentWidth > 0) && (currentHeight > 0)) {
							// Fill the capture rectangle
							g2.setColor( JAutomateStudio.captureRectangleColor);
							g2.fillRect( x + currentX, y + currentY, currentWidth, currentHeight);
                     	
							g2.setColor( JAutomateStudio.captureRectangleBorderColor);
							g2.drawRect( x + currentX, y + currentY, currentWidth, currentHeight);
						}
                  
						if (!isAdjusting && !displayImageAnalysis) {
                     
							if ((currentWidth > 0) && (currentHeight > 0)) {
								// The outline color tells selection commands apart from other
								// commands.
								if (isSelectionCommand) {
									g2.setColor( JAutomateStudio.selectionRectangleColor);
								}
								else {
									g2.setColor( JAutomateStudio.moveRectangleColor);
								}
								g2.setStroke( new java.awt.BasicStroke(4f));
								g2.setRenderingHint( java.awt.RenderingHints.KEY_ANTIALIASING, java.awt.RenderingHints.VALUE_ANTIALIAS_ON);
								g2.drawRoundRect( x + currentX - 5, y + currentY - 5, currentWidth + 10, currentHeight + 10, 10, 10);
							}
							else if (!isSelectionCommand) {
								g2.setColor( JAutomateStudio.moveRectangleColor);
								g2.setStroke( new java.awt.BasicStroke(4f));
								g2.setRenderingHint( java.awt.RenderingHints.KEY_ANTIALIASING, java.awt.RenderingHints.VALUE_ANTIALIAS_ON);
								g2.drawOval( x + currentX - radiusX, y + currentY - radiusY, radiusX * 2, radiusY * 2);
							}
						}
					}
				} 
			}
		};
		// Not opaque, so the parts outside the image are not filled by the panel.
		fullScreenPanel.setOpaque( false);
		// fitPanelToImage later replaces this size with the image's size.
		fullScreenPanel.setPreferredSize( new java.awt.Dimension( propertiesDialogWidth - 10, propertiesDialogHeight - 10)); // Slightly smaller than the dialog size
      
		// Create scroll pane in case file is too big to fit dialog
		javax.swing.JScrollPane scrollPane = new javax.swing.JScrollPane( fullScreenPanel);
		scrollPane.setHorizontalScrollBarPolicy( javax.swing.JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setVerticalScrollBarPolicy( javax.swing.JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setBorder( javax.swing.BorderFactory.createEmptyBorder());
      
		// Prepare panel and register mouse and resize listeners
		fullScreenPanel.prepareImage( imageBuffer, fullScreenPanel);
		fullScreenPanel.repaint();
		// Two listener instances are registered, but both keep all their state in the dialog's
		// fields, so they act as one.
		fullScreenPanel.addMouseListener( new PanelMouseListener());
		fullScreenPanel.addMouseMotionListener( new PanelMouseListener());
		fullScreenPanel.addComponentListener( new java.awt.event.ComponentListener() {
         
			// Keeps the width and height fields equal to the panel size, which the image offset in
			// painting and mouse handling depends on.
			public void componentResized( java.awt.event.ComponentEvent evt) {
           
				java.awt.Component c = (java.awt.Component)evt.getSource();
				propertiesDialogWidth = c.getWidth();
				propertiesDialogHeight = c.getHeight();
			}
         
			public void componentHidden( java.awt.event.ComponentEvent e) {
			}
         
			public void componentMoved( java.awt.event.ComponentEvent e) {
			}
         
			public void componentShown( java.awt.event.ComponentEvent e) {
			}
		});
      
		// Add scroll pane to the dialog
		getContentPane().add( scrollPane, java.awt.BorderLayout.CENTER);
      
		// Add buttons at bottom
		javax.swing.JPanel buttonPanel = new javax.swing.JPanel();
		buttonPanel.setLayout( new java.awt.FlowLayout( java.awt.FlowLayout.RIGHT));
      
		// createToolBar also adds the toolbar to the content pane; adding it here moves it into
		// buttonPanel, since a Swing component has only one parent.
		buttonPanel.add( createToolBar());
      
  		// Add buttons to bottom
  		getContentPane().add( buttonPanel, java.awt.BorderLayout.SOUTH);
      
		// Create label with instructions
		String instruction;
		// The instruction follows the same command classification that painting and mouse handling
		// use.
		if (isWaitOrVerifyCommand) {
			instruction = "Select target area to verify or wait for using the mouse";
		}
		else if (isSelectionCommand) {
			instruction = "Select target area to select using the mouse";
		}
		else {
			instruction = "Select target position or region using the mouse";
		}
      
		javax.swing.JPanel labelPanel = new javax.swing.JPanel( new java.awt.FlowLayout( java.awt.FlowLayout.CENTER));
		javax.swing.JLabel label = new javax.swing.JLabel( instruction);
		label.setFont( getFont());
		labelPanel.add( label);
      
		getContentPane().add( labelPanel, java.awt.BorderLayout.NORTH);
      
		// Finalise dialog
		pack();
		// Runs after pack so the panel takes the image's size inside the scroll pane.
		fitPanelToImage();
		setLocationRelativeTo( parent);
      
		java.awt.event.ActionListener escListener = new java.awt.event.ActionListener() {
         
			public void actionPerformed( ActionEvent e) {
				closeDialog();
			}
		};
      
		// Escape anywhere in the window closes the dialog through closeDialog.
		getRootPane().registerKeyboardAction( escListener, KeyStroke.getKeyStroke( java.awt.event.KeyEvent.VK_ESCAPE, 0), javax.swing.JComponent.WHEN_IN_FOCUSED_WINDOW);
      
		// Queued so one more paint happens once the dialog has been laid out and shown.
		javax.swing.SwingUtilities.invokeLater( new Runnable() {
         
			public void run() {
				fullScreenPanel.repaint();
			}
		});
	} 
   
	/**
	 * Draws an oval with the specified color.
	 */
	public java.awt.image.BufferedImage drawOval( java.awt.image.BufferedImage image, int centerX, int centerY, java.awt.Color color, int radiusX, int radiusY) {
      
		// Draws onto the given image itself and returns that same image.
		java.awt.Graphics2D g2 = image.createGraphics(); 
		g2.drawImage( image, 0, 0, image.getWidth(), image.getHeight(), null);
      
		g2.setColor( color);
		g2.setStroke( new java.awt.BasicStroke(2f));
		g2.setRenderingHint( java.awt.RenderingHints.KEY_ANTIALIASING, java.awt.RenderingHints.VALUE_ANTIALIAS_ON);
		g2.drawOval( centerX - radiusX, centerY - radiusY, radiusX * 2, radiusY * 2);
            
		g2.dispose();
      
		return image;
	}
   
	/**
	 * Returns coordinate in percent, for instance "-24" or "54"
	 */
	protected String getRelativeString( int currentC, int imageSize) {
      
		// Inside the image the result is a whole percent, truncated: 50 of 200 gives "25", and 33
		// of 200 gives "16". showDialog parses this back as a percent.
		if ((currentC >= 0) && (currentC < imageSize)) {
			double percent = (double)currentC / imageSize * 100.0;
			return "" + (int)percent;
		}
		else {
			// Outside the image the result is a signed offset from the center: 250 of 200 gives
			// "+150" and -10 of 200 gives "-110", which showDialog parses back to 250 and -10.
			int delta = currentC - (imageSize / 2);
			if (delta >= 0) {
				return "+" + delta;
			}
			else {
				return delta + "";
			}
		}
	}

	/**
	 * Called when closing the dialog.
	 */
	class WindowEventHandler extends java.awt.event.WindowAdapter {
      
		public void windowClosing( java.awt.event.WindowEvent e) {
			closeDialog();
		}
	} 
   
	/**
	 * Creates and returns the tool bar.
	 */
	protected javax.swing.JToolBar createToolBar() {

		com.alee.laf.toolbar.WebToolBar toolBar = new com.alee.laf.toolbar.WebToolBar();
		toolBar.setFloatable( false);

		// Set tool bar appearance
		java.awt.Color toolBarBackground = javax.swing.UIManager.getColor( "ToolBar.background");
		toolBar.setTopBgColor( toolBarBackground);
		toolBar.setBottomBgColor( toolBarBackground);
		toolBar.setToolbarStyle( com.alee.laf.toolbar.ToolbarStyle.attached);
		toolBar.setBorderColor( toolBarBackground);
      
		// Icon images are read from paths relative to the working directory.
		com.alee.laf.button.WebToggleButton imageAnalysis = createToggleButton( "Analysis", new javax.swing.ImageIcon( "icons/analysis2.png"));
		imageAnalysis.setToolTipText( "Display image analysis");
      
		com.alee.laf.button.WebButton selectAll = createButton( "Select All", new javax.swing.ImageIcon( "icons/select2.png"));
		selectAll.setToolTipText( "Select the entire image");
      
		com.alee.laf.button.WebButton deselect = createButton( "Deselect", new javax.swing.ImageIcon( "icons/deselect2.png"));
		deselect.setToolTipText( "Remove selection location or rectangle");
      
		com.alee.laf.button.WebButton crop = createButton( "Crop", new javax.swing.ImageIcon( "icons/crop2.png"));
		crop.setToolTipText( "Crop the content in the selection rectangle");
      
		com.alee.laf.button.WebButton erase = createButton( "Erase", new javax.swing.ImageIcon( "icons/erase2.png"));
		erase.setToolTipText( "Erase the content in the selection rectangle");
      
		// The split button's main part recaptures at once; its popup offers a recapture after 10
		// seconds.
		com.alee.extended.button.WebSplitButton recapture = createSplitButton( this, "Recapture", new javax.swing.ImageIcon( "icons/capture2.png"));
		recapture.setToolTipText( "Recapture an existing image");
      
		com.alee.laf.menu.WebPopupMenu recapturePopupMenu = new com.alee.laf.menu.WebPopupMenu();
 		recapture.setPopupMenu( recapturePopupMenu);
      
		com.alee.laf.menu.WebMenuItem recaptureDelayed = new com.alee.laf.menu.WebMenuItem( "Recapture in 10 seconds", new javax.swing.ImageIcon( "icons/timer2.png"));
		recaptureDelayed.setFont( recapture.getFont());
		recapturePopupMenu.add( recaptureDelayed);
      
		com.alee.laf.button.WebButton browse = createButton( "Browse", new javax.swing.ImageIcon( "icons/folder2.png"));
		browse.setToolTipText( "Load an existing image");
      
		com.alee.laf.button.WebButton cancel = createButton( "Close", new javax.swing.ImageIcon( "icons/cancel2.png"));
      
		toolBar.add( imageAnalysis);
		toolBar.add( selectAll);
		toolBar.add( deselect);
		toolBar.add( crop);
		toolBar.add( erase);
		toolBar.add( recapture);
		toolBar.add( browse);
		toolBar.add( cancel);
      
		getContentPane().add( toolBar, java.awt.BorderLayout.SOUTH);
      
		// Action listener: Select all
		selectAll.addActionListener( new java.awt.event.ActionListener() {
         
			public void actionPerformed( java.awt.event.ActionEvent evt) {
				selectAll();
			}
		});
      
		// Deselect button
		deselect.addActionListener( new java.awt.event.ActionListener() {
         
			public void actionPerformed( java.awt.event.ActionEvent evt) {
				deselect();
			}
		});
      
		// Crop button
		crop.addActionListener( new java.awt.event.ActionListener() {
         
			public void actionPerformed( java.awt.event.ActionEvent evt) {
				crop();
			}
		});
      
		// Erase button
		erase.addActionListener( new java.awt.event.ActionListener() {
         
			public void actionPerformed( java.awt.event.ActionEvent evt) {
				erase();
			}
		});
      
		// Recapture button
		recapture.addSplitButtonListener( new com.alee.extended.button.SplitButtonListener() {
			
			public void splitButtonClicked( ActionEvent e) {
				
			}

			public void buttonClicked( ActionEvent e) {

				// Does nothing while the parent is already capturing.
				if (!parent.isCapturing()) {
				
					// Hides the selection overlays before the capture starts.
					recapturing = true;
					fullScreenPanel.repaint();
	            
					javax.swing.SwingUtilities.invokeLater( new Runnable() {
	               
						public void run() {
	                  
							try {
								// This wait runs on the event thread before the capture starts.
								Thread.sleep( 500);
							}
							catch( java.lang.InterruptedException ie) {
							}
	                  
							// Registering the dialog first routes the capture result to captured
							// or captureAborted.
							parent.setCapturedListener( PropertiesDialog.this);
							parent.capture( currentImageFilename);
						}
					});
				}
			}
		});
      
		// Recapture in 10 seconds button
		recaptureDelayed.addActionListener( new java.awt.event.ActionListener() {
         
			public void actionPerformed( java.awt.event.ActionEvent evt) {
            
				if (!parent.isCapturing()) {
					recapturing = true;
					fullScreenPanel.repaint();
               
					javax.swing.SwingUtilities.invokeLater( new Runnable() {
                  
						public void run() {
                     
							try {
								// Same as the plain recapture, but the event thread waits 10
								// seconds before capturing.
								Thread.sleep( 10000);
							}
							catch( java.lang.InterruptedException ie) {
							}
                     
							parent.setCapturedListener( PropertiesDialog.this);
							parent.capture( currentImageFilename);
						}
					});
				}
			}
		});
      
		// Browse button
		browse.addActionListener( new java.awt.event.ActionListener() {
         
			public void actionPerformed( java.awt.event.ActionEvent evt) {
            
				java.awt.FileDialog fd = new java.awt.FileDialog( parent, "Select image", java.awt.FileDialog.LOAD);
				parent.setImagesDir( fd);
				
				fd.setVisible( true);
				fd.dispose();
            
				// A cancelled file dialog leaves both values null and changes nothing.
				if ((fd.getFile() != null) && (fd.getDirectory() != null)) {
					
					parent.setCurrentImageDir( fd.getDirectory() );
					
					String filename = fd.getDirectory() + fd.getFile();
					// The token list gets this relative path, while currentImageFilename keeps the
					// path chosen in the dialog.
					String filenameRel = parent.getRelativeImageFilePath( filename, true);
					java.awt.image.BufferedImage image = loadImage( parent.addRootFolder( filename));
					// An image that cannot be read is ignored and the current image is kept.
					if (image != null) {
                  
						// As in captured, an image of another size drops the old selection, which
						// may not fit it.
						boolean shouldDeselect = (currentImage.getWidth() != image.getWidth()) || (currentImage.getHeight() != image.getHeight());
						currentImage = image;
						currentImageFilename = filename;
						fitPanelToImage();
                  
						// Only the image token changes; any coordinates stay unless the size check
						// below clears them.
						commandLine.set( 1, filenameRel);
						parent.updateSelectedCommand( commandLine);
                  
						if (shouldDeselect) {
							deselect();
						}
						updateImageAnalysisImage();
					} 
				}
			}
		});
      
		// Cancel button
		cancel.addActionListener( new java.awt.event.ActionListener() {
         
			public void actionPerformed( java.awt.event.ActionEvent evt) {
           
				closeDialog();
			}
		});
      
		// Image analysis button
		imageAnalysis.addActionListener( new java.awt.event.ActionListener() {
			
			public void actionPerformed( java.awt.event.ActionEvent evt) {
           
				// The flag follows the toggle state, and the analysis image is rebuilt for the
				// current selection.
				displayImageAnalysis = imageAnalysis.isSelected();
				updateImageAnalysisImage();
			}
		});
      
      
		return toolBar;
	} 
   
	/**
	 * Updates the image used for image analysis.
	 */
	private void updateImageAnalysisImage() {
      
		// The analysis is computed only while it is shown; otherwise the call only repaints.
		if (displayImageAnalysis) {
			
			Box box = null;
			// An area is passed by its top-left and bottom-right corners, and a point by itself
			// alone.
			if ((currentWidth > 0) && (currentHeight > 0)) {
				box = new Box( currentX, currentY, currentX + currentWidth, currentY + currentHeight);
			}
			else {
				box = new Box( currentX, currentY);
			}
			
			imageAnalysisImage = parent.getImageAnalysis( currentImage, box);
		
		} 
		
		fullScreenPanel.repaint();
	}
   
	/**
	 * Selects the entire image.
	 */
	private void selectAll() {
      
		currentX = 0;
		currentY = 0;
		// The fields cover the whole image, for example 200 x 100 for a 200 x 100 image.
		currentWidth = currentImage.getWidth();
		currentHeight = currentImage.getHeight();
      
		fullScreenPanel.repaint();

		javax.swing.SwingUtilities.invokeLater( new Runnable() {
         
			public void run() {
				// One less than the size is passed as the far corner: for a 200-pixel width the
				// script width is 199, which passes the rule in updateScriptArea that the area
				// ends before the image edge.
				updateScriptArea( currentX, currentY, currentWidth - 1, currentHeight - 1);
				updateImageAnalysisImage();
			}
		});
	}
   
	/**
	 * Deselects the entire image. Resets parameter values.
	 */
	private void deselect() {
      
		// Back to the default center point; the command is trimmed to its two leading tokens.
		currentX = currentImage.getWidth() / 2;
		currentY = currentImage.getHeight() / 2;
		currentWidth = 0;
		currentHeight = 0;
      
		fullScreenPanel.repaint();

		javax.swing.SwingUtilities.invokeLater( new Runnable() {
         
			public void run() {
				centerParameters();
				updateImageAnalysisImage();
			}
		});
	}
   
	/**
	 * Crops the image.
	 */
	private void crop() {
      
		// A selection command's area may reach past the image edge; only its part inside the
		// image is cut.
		java.awt.Rectangle area = getAreaInImage();
		// Nothing happens when no part of the selection lies in the image, such as a point
		// selection.
		if (!area.isEmpty()) {
         
			int value = javax.swing.JOptionPane.showConfirmDialog( this, "Are you sure that you would like to crop the content of the selected area?");
			if (value == javax.swing.JOptionPane.YES_OPTION) {
            
				// getSubimage shares pixel data with the old image. The cropped image is written
				// over the file at once.
				currentImage = currentImage.getSubimage( area.x, area.y, area.width, area.height);
				saveImage( currentImage, parent.addRootFolder( currentImageFilename));
				fitPanelToImage();
            
				fullScreenPanel.repaint();
            
				// The old selection does not fit the cropped image, so it resets to the new
				// center.
				currentX = currentImage.getWidth() / 2;
				currentY = currentImage.getHeight() / 2;
				currentWidth = 0;
				currentHeight = 0;
            
				javax.swing.SwingUtilities.invokeLater( new Runnable() {
            
					public void run() {
						centerParameters();
						updateImageAnalysisImage();
					}
				});
			}
		}	
	}
   
	/**
	 * Erases (with supposed background color) contents of the selected area.
	 */
	private void erase() {
      
		// As in crop, only the part of the area inside the image counts.
		java.awt.Rectangle area = getAreaInImage();
		// As with crop, an empty area does nothing.
		if (!area.isEmpty()) {
         
			int value = javax.swing.JOptionPane.showConfirmDialog( this, "Are you sure that you would like to erase the content of the selected area?");
			if (value == javax.swing.JOptionPane.YES_OPTION) {
            
				java.awt.image.BufferedImage imageCut = currentImage.getSubimage( area.x, area.y, area.width, area.height);
            
				// The background color is guessed from the border pixels of the selected area
				// only.
				java.awt.Color background = detectBackgroundColor( imageCut);
				// Fills the area of currentImage in place, so the painted picture changes without
				// reloading it.
				fill( currentImage, area.x, area.y, area.width, area.height, background);
				saveImage( currentImage, parent.addRootFolder( currentImageFilename));
            
				fullScreenPanel.repaint();
            
				javax.swing.SwingUtilities.invokeLater( new Runnable() {
            
					public void run() {
						// Asks the parent to refresh the script text after the image file has
						// changed.
						parent.refreshScriptText();
						updateImageAnalysisImage();
					}
				});
			}
		}
	}
   
	/**
	 * Makes the panel as large as the image, so the scroll pane reaches all of an image larger
	 * than the dialog; over a smaller image the viewport still stretches the panel.
	 */
	private void fitPanelToImage() {
      
		// revalidate makes the scroll pane take up the new size.
		fullScreenPanel.setPreferredSize( new java.awt.Dimension( currentImage.getWidth(), currentImage.getHeight()));
		fullScreenPanel.revalidate();
	}
   
	/**
	 * Returns the selected area cut to the image's bounds; empty when nothing of it is inside.
	 */
	private java.awt.Rectangle getAreaInImage() {
      
		// Clips to the image: an area at (-10, 5) of size 30 x 20 on a 200 x 100 image gives (0,
		// 5) of size 20 x 20.
		return new java.awt.Rectangle( currentX, currentY, currentWidth, currentHeight).intersection( new java.awt.Rectangle( currentImage.getWidth(), currentImage.getHeight()));
	}
   
	/**
	 * Closes the dialog window.
	 */
	private void closeDialog() {
      
		// Unregisters the dialog so a capture ending later is not delivered to it.
		parent.setCapturedListener( null);
		dispose();
		setVisible( false);
		// Moves the parent's caret on to the next script line.
		parent.moveCaretToNextLine();
	}
   
	/**
	 * Creates and returns a button with specified text and icon.
	 */
	private com.alee.laf.button.WebButton createButton( String label, javax.swing.Icon icon) {
	
		com.alee.laf.button.WebButton button = new com.alee.laf.button.WebButton( label);
		button.setIcon( icon);
		button.setFocusable( false);
		button.setHorizontalAlignment( javax.swing.SwingConstants.LEFT);
		button.setRound( com.alee.global.StyleConstants.smallRound);
		button.setRolloverDecoratedOnly( true);
		
		return button;
	}
   
	/**
	 * Creates and returns a button with specified text and icon and registries an action listener.
	 */
	private com.alee.laf.button.WebButton createButton( Container parent, String label, javax.swing.Icon icon) {
	
		com.alee.laf.button.WebButton button = new com.alee.laf.button.WebButton( label);
		// The container passed in must implement ActionListener, or the cast throws
		// ClassCastException.
		button.addActionListener( (java.awt.event.ActionListener)parent);
		button.setIcon( icon);
		button.setFocusable( false);
		button.setHorizontalAlignment( javax.swing.SwingConstants.LEFT);
		button.setRound( com.alee.global.StyleConstants.smallRound);
		button.setRolloverDecoratedOnly( true);
		
		return button;
	}
   
	/**
	 * Creates and returns a toggle button with specified text and icon.
	 */
	private com.alee.laf.button.WebToggleButton createToggleButton( String label, javax.swing.Icon icon) {
	
		com.alee.laf.button.WebToggleButton button = new com.alee.laf.button.WebToggleButton( label);
		button.setIcon( icon);
		button.setFocusable( false);
		button.setHorizontalAlignment( javax.swing.SwingConstants.LEFT);
		button.setRound( com.alee.global.StyleConstants.smallRound);
		button.setRolloverDecoratedOnly( true);
		
		return button;
	}
   
	/**
	 * Creates and returns a split button with specified text and icon.
	 */
	private com.alee.extended.button.WebSplitButton createSplitButton( Container parent, String label, javax.swing.Icon icon) {
	
		com.alee.extended.button.WebSplitButton button = new com.alee.extended.button.WebSplitButton( label, icon);
      
		// The text set by the constructor is set again only when a label is given.
		if (label != null) {
			button.setText( label);
		}
      
		button.setIcon( icon);
		
		button.setRound( com.alee.global.StyleConstants.smallRound);
		button.setRolloverDecoratedOnly( true);
		
		return button;
	}
   
	/**
	 * Does nothing.
	 */
	public void actionPerformed( java.awt.event.ActionEvent e) {
	}
   
  
	class PanelMouseListener extends MouseAdapter implements MouseMotionListener {
      
		public void mousePressed( MouseEvent e) {
         
			// Only the left button starts a selection.
			if (e.getButton() == MouseEvent.BUTTON1) {
            
				// Converts panel coordinates to image coordinates: with a 500 x 300 panel and a
				// 200 x 100 image, a press at (170, 110) gives image point (20, 10).
				int xc = (propertiesDialogWidth - currentImage.getWidth()) / 2;
				int yc = (propertiesDialogHeight - currentImage.getHeight()) / 2;
            
				int x = e.getX() - xc;
				int y = e.getY() - yc;
            
				mouseStartX = x;
				mouseStartY = y;
            
				// While this is set, drags resize the area and painting shows the fill.
				isAdjusting = true;
			}
		} 
      
		public void mouseReleased( MouseEvent e) {
         
			if (e.getButton() == MouseEvent.BUTTON1) {
            
				// A release without a matching left-button press is ignored.
				if (isAdjusting) {
					isAdjusting = false;
               
					int xc = (propertiesDialogWidth - currentImage.getWidth()) / 2;
					int yc = (propertiesDialogHeight - currentImage.getHeight()) / 2;
               
					final int x = e.getX() - xc;
					final int y = e.getY() - yc;
               
					// Wait, verify and selection commands take only areas; a click without
					// movement gives zero size and leaves the script as it was.
					if (isWaitOrVerifyCommand) {
						SwingUtilities.invokeLater( new Runnable() {
                  
							public void run() {
								updateScriptArea( mouseStartX, mouseStartY, x, y);
								updateImageAnalysisImage();
							}
						});
					}
					else if (isSelectionCommand) {
						SwingUtilities.invokeLater( new Runnable() {
                  
							public void run() {
								updateScriptArea( mouseStartX, mouseStartY, x, y);
								updateImageAnalysisImage();
							}
						});
					}
					else if ((mouseStartX == x) && (mouseStartY == y)) {
                  
						// For other commands a click without movement selects a single point.
						currentX = x;
						currentY = y;
						currentWidth = 0;
						currentHeight = 0;
                  
						SwingUtilities.invokeLater( new Runnable() {
                  
							public void run() {
                     
								updateScriptCoordinate( currentX, currentY);
								updateImageAnalysisImage();
							}
						});
					}
					else {
						// Other commands take a dragged area right away, without queueing.
						updateScriptArea( mouseStartX, mouseStartY, x, y);
						updateImageAnalysisImage();
                  
						fullScreenPanel.repaint();
					}
				}
			}
		} 
      
		public void mouseDragged( MouseEvent e) {
         
			int xc = (propertiesDialogWidth - currentImage.getWidth()) / 2;
			int yc = (propertiesDialogHeight - currentImage.getHeight()) / 2;
         
			mouseX = e.getX() - xc;
			mouseY = e.getY() - yc;
         
			if (isAdjusting) {
				// Moves back onto the start point do not change the area.
				if (mouseStartX != mouseX || mouseStartY != mouseY) {
            
					// Updates only the fields, so the area follows the drag live; the script is
					// written on release.
					updateArea( mouseStartX, mouseStartY, mouseX, mouseY);
				}
			}
         
			fullScreenPanel.repaint();
		} 
      
		public void mouseMoved( MouseEvent e) {
         
			int xc = (propertiesDialogWidth - currentImage.getWidth()) / 2;
			int yc = (propertiesDialogHeight - currentImage.getHeight()) / 2;
         
			// Converted the same way as a press so the crosshair tracks the mouse.
			mouseX = e.getX() - xc;
			mouseY = e.getY() - yc;
			fullScreenPanel.repaint();
		} 
      
		public void mouseExited( MouseEvent e) {
      
			int xc = (propertiesDialogWidth - currentImage.getWidth()) / 2;
			int yc = (propertiesDialogHeight - currentImage.getHeight()) / 2;
         
			// Keeps the point where the mouse left, and the paint bounds test decides whether the
			// crosshair still shows.
			mouseX = e.getX() - xc;
			mouseY = e.getY() - yc;
			fullScreenPanel.repaint();
      		}
	}
   
	/**
	 * Updates script coordinate with coordinates in percent, such as (20, 65).
	 */
	private void updateScriptCoordinate( int x, int y) {
      
		// The point becomes percent or offset strings, as getRelativeString shows.
		String relX = getRelativeString( x, currentImage.getWidth());
		String relY = getRelativeString( y, currentImage.getHeight());
      
		// An area is dropped first, so six tokens become four and the branch below updates them.
		if (commandLine.size() == 6) {
			// Remove last two parameters
			commandLine.remove( commandLine.size() - 1);
			commandLine.remove( commandLine.size() - 1);
		}
      
		if (commandLine.size() == 4) {
			// Update current script coordinates
			if ("50".equals( relX) && "50".equals( relY)) {
				// The center, "50" and "50", is what the two-token form already means, so the
				// coordinates are removed instead of written.
				centerParameters();
			}
			else {
				commandLine.set( 2, relX);
				commandLine.set( 3, relY);
				parent.updateSelectedCommand( commandLine);
			}
		}
		else if (commandLine.size() == 2) {
			// Add coordinates
			commandLine.add( relX);
			commandLine.add( relY);
			parent.updateSelectedCommand( commandLine);
		}
	}
   
	/**
	 * Updates current image area.
	 */
	private void updateArea( int startX, int startY, int endX, int endY) {
      
		// Orders the corners: a drag from (50, 40) to (20, 70) gives the area at (20, 40) of size
		// 30 x 30.
		int minX = Math.min( startX, endX);
		int minY = Math.min( startY, endY);
      
		int width = Math.abs( startX - endX);
		int height = Math.abs( startY - endY);
      
		// A drag along a straight line gives zero width or height and keeps the previous area.
		if ((width > 0) && (height > 0)) {
			// Outside selection commands the area must start inside the image and end before its
			// right and bottom edges.
			if (isSelectionCommand || (minX >= 0 && minX < currentImage.getWidth() && minY >= 0 && minY < currentImage.getHeight() && minX + width < currentImage.getWidth() && minY + height < currentImage.getHeight())) {
				// Valid area
				currentX = minX;
				currentY = minY;
            
				currentWidth = width;
				currentHeight = height;
         	}
		}
	}
   
	/**
	 * Updates area in current script.
	 */
	private void updateScriptArea( int startX, int startY, int endX, int endY) {
      
		int minX = Math.min( startX, endX);
		int minY = Math.min( startY, endY);
      
		int width = Math.abs( startX - endX);
		int height = Math.abs( startY - endY);
      
		if ((width > 0) && (height > 0)) {
         
			// Uses the same size and bounds rules as updateArea, so the script matches what the
			// drag showed.
			if (isSelectionCommand || (minX >= 0 && minX < currentImage.getWidth() && minY >= 0 && minY < currentImage.getHeight() && minX + width < currentImage.getWidth() && minY + height < currentImage.getHeight())) {
            
				// Six tokens are overwritten, four get width and height appended, two get all four
				// appended; other lengths are left unchanged.
				if (commandLine.size() == 6) {
					// Update area
					commandLine.set( 2, "" + minX);
					commandLine.set( 3, "" + minY);
					commandLine.set( 4, "" + width);
					commandLine.set( 5, "" + height);
					parent.updateSelectedCommand( commandLine);
				}
				else if (commandLine.size() == 4) {
					// Add area
					commandLine.set( 2, "" + minX);
					commandLine.set( 3, "" + minY);
					commandLine.add( "" + width);
					commandLine.add( "" + height);
					parent.updateSelectedCommand( commandLine);
				}
				else if (commandLine.size() == 2) {
					// Add coordinates
					commandLine.add( "" + minX);
					commandLine.add( "" + minY);
					commandLine.add( "" + width);
					commandLine.add( "" + height);
					parent.updateSelectedCommand( commandLine);
				}
         	}
		}
	}
   
	/**
	 * Reverses parameters back to default values, removes area and possibly coordinate.
	 */
	private void centerParameters() {
      
		String item0 = commandLine.get( 0);
		String item1 = commandLine.get( 1);
		// A new list replaces the field, so later edits go to this list and no longer to the one
		// passed to the constructor.
		commandLine = new java.util.ArrayList<String>();
		commandLine.add( item0);
		commandLine.add( item1);
		parent.updateSelectedCommand( commandLine);
	}
   
	/**
	 * Loads image from file.
	 *
	 *   @param  filename   the name of the image file
	 *
	 *   @return the loaded image or null if loading failed
	 */
	public java.awt.image.BufferedImage loadImage( String filename) {
      
		// Any read failure gives null; ImageIO.read also returns null when no reader accepts the
		// file.
		try {
			java.io.File file = new java.io.File( filename);
			return javax.imageio.ImageIO.read( file);
		}
		catch (Exception e) {
			return null;
		}
	}

	/**
	 * Saves image to file.
	 *
	 *   @param  image      the image to save
	 *   @param  filepath   the path of the image file
	 *
	 *   @return true upon success or false if saving failed
	 */
	private boolean saveImage( java.awt.image.BufferedImage image, String filepath) {
      
		try {
			java.io.File file = new java.io.File( filepath);
			
			// A write-protected file is reported to the user, and so is any other write
			// failure; both return false.
			if (file.exists() && !file.canWrite()) {
				// A write-protected file is reported without any attempt to write it.
				javax.swing.JOptionPane.showMessageDialog( this, "Failed to save file \"" + filepath + "\" since it is write protected");
				return false;
			}
			
			// Always writes PNG data, whatever the file's extension.
			javax.imageio.ImageIO.write( image, "png", file);
			return true;
		}
		catch (Exception e) {
			javax.swing.JOptionPane.showMessageDialog( this, "Failed to save file \"" + filepath + "\"");
			return false;
		}
	}

	/**
	 * Returns true if specified string is a valid integer string such as -234.
	 */
	public static boolean isIntString( String s) {
  
		// The first character may be a digit or a sign; every later character must be a digit.
		s = s.trim();	
			
      for (int i=0 ; i<s.length() ; i++) {
         char c = s.charAt( i);
         if (i == 0) {
            if (!Character.isDigit( c) && (c != '-') && (c != '+')) {
               return false;
            }
         }
         else if (!Character.isDigit( c)) {
            return false;
         }
      }
      return true;
   }
   
	/**
	 * Returns true if specified string is a valid integer string such as -234 or "+72".
	 */
	public static boolean isRelativeIntString( String s) {
  
		// Unlike isIntString, the first character must be a sign, so "72" is rejected and "+72"
		// accepted.
		s = s.trim();	
			
      for (int i=0 ; i<s.length() ; i++) {
         char c = s.charAt( i);
         if (i == 0) {
            if ((c != '-') && (c != '+')) {
               return false;
            }
         }
         else if (!Character.isDigit( c)) {
            return false;
         }
      }
      return true;
   }
   
   	/**
	 * Converts a string that represents a number to an int.
	 *
	 * @param toConvert  the string to convert
	 *
	 * @return the integer value of the string
	 */
	private static int string2Int( String toConvert) {
	
		// Unparseable text gives 0.
		return string2Int( toConvert, 0);
	}

	/**
	 * Converts a string that represents a number to an int.
	 *
	 * @param  s           the string to convert
	 *
	 * @param  otherwise   the integer value to return if unable to parse string as integer
	 *
	 * @return the integer value of the string
	 */
	private static int string2Int( String s, int otherwise) {
	
		s = s.trim();
		
		// A blank string gives 0 whatever the fallback is.
		if (s.length() == 0) {
			return 0;
		}
		char c = s.charAt( 0);

		// A leading plus is removed before parsing, so "+150" gives 150.
		if (c == '+') {
			s = s.substring( 1);
		}

		try {
			return Integer.parseInt( s);
		}
		catch (Exception e) {
			return otherwise;
		}
	}

	/**
	 * Called when an image has been captured.
	 *
	 *   @param  image          the captured image
	 *   @param  imageFilename  the file name of the image
	 */
	public void captured( java.awt.image.BufferedImage image, String imageFilename) {
      
		boolean shouldDeselect = false;
		// A null image keeps the current image and only ends the recapture state.
		if (image != null) {
			// A size change drops the selection, since it may not fit the new image.
			if ((currentImage.getWidth() != image.getWidth()) || (currentImage.getHeight() != image.getHeight())) {
				// The size of the new image is different. Deselect image
				shouldDeselect = true;
			}
      
			currentImage = image;
			currentImageFilename = imageFilename;
			fitPanelToImage();
		}
      
		// Cleared before deselect and the analysis update so their repaints show the overlays
		// again.
		recapturing = false;
      
		if (shouldDeselect) {
			deselect();
		}
      
		updateImageAnalysisImage();
	}
   
  	/**
	 * Called if image capturing was aborted.
	 */
	public void captureAborted() {
		
		recapturing = false;
		fullScreenPanel.repaint();
	}
   
  	/**
	 * Returns the fields with information on image being captured.
	 *
	 *   @return 	fields with information on image being captured
	 */
	public java.util.Properties getImageInCapture() {
		// Holds capture details for callers during a recapture; this dialog only stores them.
		return  imageInCapture;
	}
 
	/**
	 * Sets the fields with information on image being captured.
	 */
	public void setImageInCapture( java.util.Properties imageInCapture) {
		this.imageInCapture = imageInCapture;
	}
   
	/**
	 * Returns true if specified command is a wait or verify command, such as WaitVerify or VerifyNot.
	 */
	static public boolean isWaitOrVerifyCommand( String checkCommand) {
      
		// Case-insensitive, so "waitverify" matches too.
		for (String command : waitAndVerifyCommands) {
			if (command.equalsIgnoreCase( checkCommand)) {
				return  true;
			}
		}
		return false;
	}
   
	/**
	 * Returns true if specified command is a selection command, such as Capture or Region.
	 */
	static public boolean isSelectionCommand( String checkCommand) {
      
		for (String command : selectionCommands) {
			if (command.equalsIgnoreCase( checkCommand)) {
				return  true;
			}
		}
		return false;
	}
    
	/**
	 * Fills a rectangle in the image.
	 */
	public java.awt.image.BufferedImage fill( java.awt.image.BufferedImage image, int x, int y, int width, int height, java.awt.Color color) {
      
		// Edits the given image in place and returns that same image.
		java.awt.Graphics2D g2 = image.createGraphics(); 
		g2.drawImage( image, 0, 0, image.getWidth(), image.getHeight(), null);
      
		g2.setColor( color);
		g2.fillRect( x, y, width, height);
      
		g2.dispose();
      
		return image;
	}
    
	/**
	 * Detects the background color of the specified image.
	 */
	public java.awt.Color detectBackgroundColor( java.awt.image.BufferedImage image) {
		
		java.awt.Color lowest = null;
		// Starts at the top of the range so a full-brightness pixel still counts as the first
		// lowest.
		int lowestBrightness = 255;
		int noLowest = 0;
      
		java.awt.Color highest = null;
		int highestBrightness = 0;
		int noHighest = 0;
      
		int width = image.getWidth();
		int height = image.getHeight();
      
		for (int y = 0 ; y < height ; y++) {
			for (int x = 0 ; x < width ; x++) {
				// Only pixels on the outer edge of the image are examined.
				if ((y == 0) || (y == height - 1) || (x == 0) || (x == width - 1)) {
               	
					java.awt.Color color = new java.awt.Color( image.getRGB( x, y));
               
					int brightness = brightness( image.getRGB( x, y));
					// Counts how many border pixels share the darkest and the brightest values.
					// The color kept is the first pixel found at that value.
					if (brightness == lowestBrightness) {
						if (lowest == null) {
							lowest = color;
						}
						noLowest++;
					}
					else if (brightness < lowestBrightness) {
						lowest = color;
						lowestBrightness = brightness;
						noLowest = 1;
					}
               
					if (brightness == highestBrightness) {
						if (highest == null) {
							highest = color;
						}
						noHighest++;
					}
					else if (brightness > highestBrightness) {
						highest = color;
						highestBrightness = brightness;
						noHighest = 1;
					}
				}
			}
		}
      
		// The extreme shared by more border pixels wins, and a tie returns the brightest color.
		// With 6 border pixels at brightness 20 and 4 at 240, the darker color is returned.
		if (noLowest > noHighest) {
			return lowest;
      }
		else {
			return highest;
      }
	}
   
	private static int brightness( int rgb) {
      
		// Alpha is ignored; only the red, green and blue bytes count.
		int red = (rgb >> 16) & 0xFF;
		int green = (rgb >> 8) & 0xFF;
		int blue = (rgb >> 0) & 0xFF;
      
		int min = Math.min( red, Math.min( blue, green));
		int max = Math.max( red, Math.max( blue, green));
      
		// The mean of the largest and smallest channels: red 200, green 100, blue 50 gives (200 +
		// 50) >> 1 = 125.
		return (max + min) >> 1;	
	}
   
	private String createCommandLineString( java.util.List<String> commandLine) {
      
		// Joins the tokens with single spaces, adding no quoting.
		StringBuffer buffer = new StringBuffer();
		for (String command : commandLine) {
			if (buffer.length() > 0) {
				buffer.append( ' ');
			}
			buffer.append( command);
      }
		return buffer.toString();
	}
}
