package dravotra;

import com.alee.global.StyleConstants;
import com.alee.laf.button.WebButton;
import com.alee.laf.toolbar.ToolbarStyle;
import com.alee.laf.toolbar.WebToolBar;

import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinUser;

import jautomate.ScriptRunner;

import java.awt.Color;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.ie.InternetExplorerDriver;

/**
 * Recorder container.
 */
public class RecorderDialogBase extends JDialog implements ActionListener, MouseListener
{
    private static SimpleDateFormat simpleRecordingDateTime = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
    private static final int PROCESS_SCREEN_CAPTURES_INTERVAL = 125;
    private static final int SCREEN_CAPTURE_INTERVAL = 400;
    private static final int IS_MOVING_DISTANCE = 2;
    private static final int IS_MOVING_FAR_DISTANCE = 20;

    private static final int CAPTURE_WIDTH = 800;
    private static final int CAPTURE_HEIGHT = 400;

    public static final int RECORD_VISIBLE = 0;
    public static final int RECORD_APP = 1;
    public static final int RECORD_WEBSITE = 2;
    public static final int RECORD_SELENIUM = 3;

    private WebButton stopButton;

    private Robot robot;

    private JAutomateStudio parent;
    private List<String> capturedImages = new ArrayList();
    private int recordProgressCount = 0;

    private BufferedImage startMoveCapture = null;
    private Point lastLocation = null;
    private Point lastLastLocation = null;
    private boolean isMoving = false;
    private ResponseInterface response;
    private RecorderListener recordListener = null;

    private ImageIcon stopIcon;
    private ImageIcon stopDisabledIcon;

    private static List<GlobalMouseClick> unprocessedMouseClicks = new Vector();
    private boolean improveImages = true;
    private static Vector<Action> unprocessedActions = new Vector();
    private int startScreenX = 0;
    private int startScreenY = 0;
    private boolean processScreenCaptures = true;
    private boolean screenCapture = true;
    private Thread processScreenCapturesThread = null;
    private Thread screenCaptureThread = null;
    private String recordingFolder = null;
    private String recordingFilename = null;
    private BufferedImage stoppedMoveCapture = null;
    private boolean recordSelenium = false;
    private String lastSelectedWidgetId = "";
    private String lastSelectedSeleniumValue = "";
    private static WebDriver webDriver = null;
    private static Vector<String> widgets = new Vector();
    private Thread getSeleniumAttributesThread = null;
    private static boolean getSeleniumAttributes = false;
    private WebToolBar toolBar = null;
    private volatile int hookThreadId = 0;

    /**
     * Construct the dialog.
     */
    public RecorderDialogBase(JAutomateStudio parent)
    {
        this.parent = parent;
    }

    public void showDialog(ResponseInterface response, int recordType, RecorderListener recordListener)
    {
        this.response = response;
        this.recordListener = recordListener;
        // Action and click queues are static because the static hook callbacks fill them. They are
        // replaced per recording so earlier recordings do not leak in.
        unprocessedMouseClicks = new Vector();
        capturedImages = new ArrayList();
        unprocessedActions = new Vector();

        createGui();

        try
        {
            robot = new Robot();
        }
        catch (Exception e)
        {
            // Without a Robot no screen capture is possible, so the dialog is left without
            // starting a recording.
            return;
        }

        Rectangle allScreenBounds = JAutomateStudio.getAllScreenBounds();
        startScreenX = (int) allScreenBounds.getX();
        startScreenY = (int) allScreenBounds.getY();

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Place the dialog near the bottom-right of the primary screen, 50 px from the right and
        // 100 px from the bottom.
        int x = (int) screenSize.getWidth() - this.getWidth() - 50;
        int y = (int) screenSize.getHeight() - this.getHeight() - 100;
        this.setLocation(x, y);

        // Close on Esc key.
        ActionListener escListener = new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                exitDialog();
            }
        };
        // Esc works like the Stop button: it saves the recording and closes the dialog.
        getRootPane().registerKeyboardAction(escListener, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

        if (recordType == RECORD_VISIBLE)
        {
            displayCommandWizardInstructionIfNeeded();
            recordingFolder = createNewRecordingFolder();
            startRecording();
        }
        else if (recordType == RECORD_APP)
        {
            displayCommandWizardInstructionIfNeeded();
            recordingFolder = createNewRecordingFolder();
            if (startFile())
            {
                startRecording();
            }
            else
            {
                exitDialog();
            }
        }
        else if (recordType == RECORD_WEBSITE)
        {
            displayCommandWizardInstructionIfNeeded();
            recordingFolder = createNewRecordingFolder();
            if (startWeb())
            {
                startRecording();
            }
            else
            {
                exitDialog();
            }
        }
        else if (recordType == RECORD_SELENIUM)
        {
            displayRecordSeleniumInstructionIfNeeded();
            recordingFolder = createNewRecordingFolder();
            // Selenium recording records DOM focus changes instead of mouse moves and screenshots.
            if (startSel())
            {
                recordSelenium = true;
                startRecording();
            }
            else
            {
                exitDialog();
            }
        }
    }

    private void displayCommandWizardInstructionIfNeeded()
    {
        // The hint is shown until the user ticks "do not show again"; the flag is stored in the
        // parent's properties.
        String firstTime = parent.getProperties().getProperty("recorder_first_time", "yes");

        if ("yes".equals(firstTime))
        {
            String text = "<div style=\"text-align: center;\"><br/><br/>For best results, record <b>slowly</b> one step at a time.<br/><br/>"
                    + "Press the <b>Stop</b> button when done.<br/><br/>"
                    + "Please note that recording is only fully supported on Microsoft Windows!</div>";

            InstructionDialog dialog = new InstructionDialog(parent, "Using the Recorder", text, false, false, false, true);
            dialog.setVisible(true);

            // Do not show this again.
            if (dialog.doNotShowThisMessageAgain())
            {
                parent.getProperties().setProperty("recorder_first_time", "no");
            }
        }
    }

    private void displayRecordSeleniumInstructionIfNeeded()
    {
        String firstTime = parent.getProperties().getProperty("record_selenium_first_time", "yes");

        if ("yes".equals(firstTime))
        {
            String text = "<div style=\"text-align: center;\"><br/><br/>"
                    + "1. Select the browser to use (make sure the browser is installed).<br/>"
                    + "2. Select a website to record.<br/>3. Press the <b>Stop</b> button when done.<br/><br/>"
                    + "Note that you need to press a longer time on buttons and links<br/>so that the recorder has time to recognize the action.</div>";

            InstructionDialog dialog = new InstructionDialog(parent, "Recording a Selenium Script", text, false, false, false, true);
            dialog.setVisible(true);

            // Do not show this again.
            if (dialog.doNotShowThisMessageAgain())
            {
                parent.getProperties().setProperty("record_selenium_first_time", "no");
            }
        }
    }

    protected void createGui()
    {
        this.setTitle("Recorder");
        this.setResizable(false);
        this.setAlwaysOnTop(true);

        this.addWindowListener(new WindowEventHandler());

        // Create GUI.
        this.getContentPane().setLayout(new FlowLayout());

        toolBar = createToolBar();
        this.getContentPane().add(toolBar);

        pack();
    }

    class WindowEventHandler extends WindowAdapter
    {
        @Override
        public void windowClosing(WindowEvent e)
        {
            // Closing the window stops the recording.
            exitDialog();
        }
    }

    protected WebToolBar createToolBar()
    {
        WebToolBar toolBar = new WebToolBar();
        toolBar.setFloatable(false);

        Color toolbarBackground = UIManager.getColor("ToolBar.background");

        toolBar.setTopBgColor(toolbarBackground);
        toolBar.setBottomBgColor(toolbarBackground);
        toolBar.setToolbarStyle(ToolbarStyle.attached);
        toolBar.setBorderColor(toolbarBackground);

        stopIcon = new ImageIcon("icons/stop2.png");
        stopDisabledIcon = new ImageIcon("icons/stop2_disabled.png");

        stopButton = createButton(this, "Stop", stopIcon, "Stop recording");
        toolBar.add(stopButton);

        return toolBar;
    }

    private WebButton createButton(Container parent, String label, Icon icon, String toolTip)
    {
        WebButton button = new WebButton(label);
        // The container must implement ActionListener; the cast fails otherwise.
        button.addActionListener((ActionListener) parent);
        button.setIcon(icon);
        button.setToolTipText(toolTip);
        button.setFocusable(false);
        button.setRound(StyleConstants.smallRound);

        button.setRolloverDecoratedOnly(true);

        return button;
    }

    public void actionPerformed(ActionEvent e)
    {
        if (e.getSource() == stopButton)
        {
            exitDialog();
        }
    }

    /**
     * Runs on the processing thread every PROCESS_SCREEN_CAPTURES_INTERVAL (125 ms). It turns
     * pointer movement into MouseMoveActions with an image and drains the click queue.
     */
    private void checkMoveAndClicks()
    {
        Point location = getMouseLocation();
        if (location == null)
        {
            return;
        }

        boolean processMouseClicks = unprocessedMouseClicks.size() > 0;
        // Motion detection needs three samples (current, last, last-but-one), so the first two
        // ticks after start only shift the history.
        if ((location != null) && (lastLocation != null) && (lastLastLocation != null))
        {
            // Distance between the two previous samples, so one slow tick alone does not end or
            // start a move.
            double lastDistance = Math.abs(Math.sqrt(((lastLocation.getX() - lastLastLocation.getX()) * (lastLocation.getX() - lastLastLocation.getX()))
                    + (Math.abs(lastLocation.getY() - lastLastLocation.getY()) * Math.abs(lastLocation.getY() - lastLastLocation.getY()))));

            double deltaX = location.getX() - lastLocation.getX();
            double deltaY = location.getY() - lastLocation.getY();
            double distance = Math.abs(Math.sqrt((deltaX * deltaX) + (deltaY * deltaY)));

            if (isMoving)
            {
                // A move ends only after two consecutive steps shorter than IS_MOVING_DISTANCE (2
                // px); a pending click also ends it so the move is recorded before the click.
                boolean stillMoving = ((distance >= IS_MOVING_DISTANCE) || (lastDistance >= IS_MOVING_DISTANCE));

                if ((stillMoving == false) || (processMouseClicks == true))
                {
                    // Stopping over the recorder dialog (e.g. on its Stop button) records no move,
                    // and isMoving stays true.
                    if (insideRecorderDialog((int) location.getX(), (int) location.getY()) == false)
                    {
                        stoppedMoveCapture = createScreenCapture();

                        if ((startMoveCapture != null) && (recordingFolder != null))
                        {
                            int captureCenterX = CAPTURE_WIDTH / 2;
                            int captureCenterY = CAPTURE_HEIGHT / 2;

                            // The crop is centred on the pointer, CAPTURE_WIDTH x CAPTURE_HEIGHT
                            // (800x400), clamped at the top/left edge. Example: pointer at (100,
                            // 50) gives startX 0 and startY 0.
                            int startX = Math.max(0, (int) location.getX() - captureCenterX);
                            int startY = Math.max(0, (int) location.getY() - captureCenterY);

                            // Update when a remote window replaces the main desktop.
                            if (parent.isRemoteWindowVisible())
                            {
                                startMoveCapture = createScreenCapture();
                            }

                            BufferedImage screenshot = getSubimage(startMoveCapture, startX, startY, CAPTURE_WIDTH, CAPTURE_HEIGHT);

                            // Create file path to store image.
                            String screenshotFilename = recordingFolder + "/images/image" + capturedImages.size() + ".png";

                            // Save the image captured.
                            savePngImage(screenshot, screenshotFilename);

                            // Remember image.
                            capturedImages.add(screenshotFilename);

                            // X SubImage position in pixels.
                            int centerX = captureCenterX;
                            int centerY = captureCenterY;

                            // Take size of start screen subimage X into account.
                            if (((int) location.getX() - captureCenterX) < 0)
                            {
                                centerX -= Math.abs((int) location.getX() - captureCenterX);
                            }

                            // Take size of start screen subimage Y into account.
                            if (((int) location.getY() - captureCenterY) < 0)
                            {
                                centerY -= Math.abs((int) location.getY() - captureCenterY);
                            }

                            // Remember mouse movement to capture during replay later.
                            unprocessedActions.add(new MouseMoveAction(centerX, centerY, location, screenshotFilename, false));

                            // isMoving is only reset when an image was actually stored. If no
                            // start capture or folder exists yet, the move stays open until a
                            // later tick succeeds.
                            isMoving = false;
                        }
                    }
                }
            }
            else
            {
                // A new move starts on one jump of at least 20 px, or on two consecutive steps of
                // at least 2 px.
                boolean isMovingFast = (distance >= IS_MOVING_FAR_DISTANCE);
                boolean isMovingSlow = ((distance >= IS_MOVING_DISTANCE) && (lastDistance >= IS_MOVING_DISTANCE));

                if ((isMovingFast == true) || (isMovingSlow == true))
                {
                    isMoving = true;
                }
            }
        }

        // Only one queued click is handled per tick (every 125 ms), after any move has been
        // closed, so mouse actions keep their real order relative to moves.
        if (processMouseClicks)
        {
            GlobalMouseClick unprocessedMouseClick = unprocessedMouseClicks.get(0);
            unprocessedMouseClicks.remove(0);
            processMouseClick(unprocessedMouseClick);
        }

        // The history shifts every tick, even when a click or move was processed.
        lastLastLocation = lastLocation;
        lastLocation = location;
    }

    private Point getMouseLocation()
    {
        // Remote coordinates are used as they are. -1 for either axis means no known pointer, and
        // the tick is skipped. Local coordinates are made relative to the top-left of all screens,
        // so they match the captures of the full screen bounds.
        if (parent.isRemoteWindowVisible())
        {
            int mouseX = parent.getRemoteWindow().getMouseX();
            int mouseY = parent.getRemoteWindow().getMouseY();

            if ((mouseX != -1) && (mouseY != -1))
            {
                return new Point(mouseX, mouseY);
            }
            else
            {
                return null;
            }
        }
        else
        {
            try
            {
                PointerInfo pi = MouseInfo.getPointerInfo();
                Point location = pi.getLocation();
                location.setLocation(location.getX() - startScreenX, location.getY() - startScreenY);

                return location;
            }
            catch (Exception ex)
            {
                // getPointerInfo can return null or fail (for example headless), and this is
                // treated as an unknown position.
                return null;
            }
        }
    }

    private void startRecording()
    {
        isMoving = false;
        recordProgressCount = 0;
        startMoveCapture = null;

        // The main window is hidden so it is not captured or clicked during recording. This dialog
        // stays on top.
        parent.setVisible(false);
        this.setVisible(true);

        // Get keyboard and mouse notifications.
        createHooks();

        try
        {
            // Pause after installing hooks, then discard anything they queued, so keys still
            // pressed when the recording started are not recorded.
            Thread.sleep(500); // Wait a little bit until all spurious key clicks are gone.
        }
        catch (Exception e)
        {
        }

        unprocessedActions.clear();// Clear actions from sequence above.

        // The flags must be true before the threads start, or their loops exit at once. exitDialog
        // clears them to stop both threads.
        processScreenCaptures = true;
        processScreenCapturesThread = new ProcessScreenCapturesThread();
        processScreenCapturesThread.start();

        screenCapture = true;
        screenCaptureThread = new ScreenCaptureThread();
        screenCaptureThread.start();

    }

    protected void log(String filename, String message)
    {
        writeLine(filename, message, true);
    }

    protected void writeLine(String filename, String text, boolean append)
    {
        String logMessage = text + "\r\n";
        File file = new File(filename);
        FileOutputStream o;

        try
        {
            o = new FileOutputStream(file, append);
            o.write(logMessage.getBytes());
            o.close();
        }
        catch (Exception e)
        {
        }
    }

    protected boolean savePngImage(BufferedImage image, String filepath)
    {
        try
        {
            ImageIO.write(image, "png", new File(filepath));
        }
        catch (Exception e)
        {
            return false;
        }

        return true;
    }

    private boolean startFile()
    {
        FileDialog fd = new FileDialog(parent, "Select application or file", FileDialog.LOAD);
        fd.setVisible(true);
        fd.dispose();

        if (fd.getFile() != null)
        {
            String filename = fd.getDirectory() + fd.getFile();
            // The command is reported to the script before the file is opened, so it is in the
            // script even if opening it fails.
            String command = "StartFile \"" + filename + "\"\n";

            recordedScript(command);

            // With a remote window the command runs remotely and is treated as successful.
            if (parent.isRemoteWindowVisible())
            {
                parent.runRemoteScript(command);
                return true;
            }
            else
            {
                return startFile(filename);
            }
        }

        return false;
    }

    private boolean startWeb()
    {
        String text = JOptionPane.showInputDialog(parent, "Enter URL", "http://www.");

        if ((text != null) && (text.trim().length() > 0))
        {
            String url = improveUrl(text);
            if (url == null)
            {
                JOptionPane.showMessageDialog(parent, "Incorrect URL");
                return false;
            }

            try
            {
                new URL(url);
            }
            catch (MalformedURLException e)
            {
                JOptionPane.showMessageDialog(parent, "Incorrect URL");
                return false;
            }

            String command = "StartWeb \"" + url + "\"\n";
            recordedScript(command);

            if (parent.isRemoteWindowVisible())
            {
                parent.runRemoteScript(command);
                return true;
            }
            else
            {
                return startWeb(url);
            }
        }

        return false;
    }

    private boolean startSel()
    {
        // Check if a browser is already open.
        WebDriver scriptRunnerWebDriver = ScriptRunner.getWebDriver();

        if (isBrowserOpen(scriptRunnerWebDriver))
        {
            webDriver = scriptRunnerWebDriver;
        }

        if (!isBrowserOpen(webDriver))
        {
            String osName = System.getProperty("os.name");
            boolean isWin = osName.startsWith("Windows");
            boolean isOSX = osName.startsWith("Mac");
            boolean isLinux = (osName.indexOf("nux") >= 0);

            List optionList = new ArrayList();
            if ((isWin == true) || (isOSX == true) || (isLinux == true))
            {
                optionList.add("Chrome");
            }

            optionList.add("Firefox");

            if (isWin == true)
            {
                optionList.add("InternetExplorer");
            }

            Object[] options = optionList.toArray();

            String browser = (String) JOptionPane.showInputDialog(parent, "Select browser to start", "Select Browser",
                    JOptionPane.PLAIN_MESSAGE, null, options, "chrome");
            if (browser == null)
            {
                return false;
            }

            String text = JOptionPane.showInputDialog(parent, "Enter URL", "http://www.");

            if ((text == null) || (text.trim().length() == 0))
            {
                return false;
            }
            else
            {
                String url = improveUrl(text);
                if (url == null)
                {
                    JOptionPane.showMessageDialog(parent, "Incorrect URL");
                    return false;
                }

                try
                {
                    new URL(url);
                }
                catch (MalformedURLException e)
                {
                    JOptionPane.showMessageDialog(parent, "Incorrect URL");
                    return false;
                }

                // The commands are recorded before the browser opens, so a failed open still
                // leaves them in the script.
                recordedScript("OpenBrowser \"" + browser + "\"\n");
                recordedScript("GetUrl \"" + url + "\"\n");
                recordedScript("MaximizeBrowser\n");

                if (openBrowser(browser, url) == false)
                {
                    return false;
                }
            }
        }

        // Record Selenium.
        startRecordingSel();
        return true;
    }

    private boolean isBrowserOpen(WebDriver webDriver)
    {
        if (webDriver == null)
        {
            return false;
        }

        try
        {
            // Any call on a closed or dead driver throws, so success here means the session is
            // still alive.
            webDriver.getCurrentUrl();
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    private String improveUrl(String text)
    {
        String lowercaseText = text.toLowerCase();

        if (lowercaseText.startsWith("http://") || lowercaseText.startsWith("https://"))
        {
            return text;
        }
        else if (lowercaseText.startsWith("http"))
        {
            return null;
        }
        else
        {
            return "http://" + text;
        }
    }

    private boolean startFile(String filename)
    {
        try
        {
            Desktop.getDesktop().open(new File(filename));
        }
        catch (Exception e)
        {
            return false;
        }

        return true;
    }

    private boolean startWeb(String url)
    {
        try
        {
            Desktop.getDesktop().browse(new URI(url));
        }
        catch (Exception e)
        {
            return false;
        }

        return true;
    }

    private boolean openBrowser(String browser, String url)
    {
        try
        {
            if ("firefox".equalsIgnoreCase(browser))
            {
                webDriver = new FirefoxDriver();
            }
            else if ("chrome".equalsIgnoreCase(browser))
            {
                String driverName = getSeleniumDriverName();

                // Chrome on an unknown OS leaves webDriver unset, and the get call below then
                // fails into the catch, returning false.
                if (driverName != null)
                {
                    File driverFile = new File(getPath(), driverName);
                    String driverPath = driverFile.getAbsolutePath();
                    System.setProperty("webdriver.chrome.driver", driverPath);

                    webDriver = new ChromeDriver();
                }
            }
            else if ("internetexplorer".equalsIgnoreCase(browser))
            {
                File driverFile = new File(getPath(), "bin/IEDriverServer.exe");
                String driverPath = driverFile.getAbsolutePath();
                System.setProperty("webdriver.ie.driver", driverPath);

                webDriver = new InternetExplorerDriver();
            }
            else
            {
                return false;
            }

            webDriver.get(url);

            // Maximize browser.
            webDriver.manage().window().maximize();

            // Communicate ScriptRunner browser we're using.
            ScriptRunner.setWebDriver(webDriver);
        }
        catch (Exception e)
        {
            return false;
        }

        return true;
    }

    private String getSeleniumDriverName()
    {
        String osName = System.getProperty("os.name");
        boolean isWin = osName.startsWith("Windows");
        boolean isOSX = osName.startsWith("Mac");
        boolean isLinux = (osName.indexOf("nux") >= 0);

        if (isWin == true)
        {
            return "bin/chromedriver.exe";
        }
        else if (isOSX == true)
        {
            return "bin/chromedriver_mac";
        }
        else if (isLinux == true)
        {
            return "bin/chromedriver_linux";
        }

        return null;
    }

    private void startRecordingSel()
    {
        getSeleniumAttributes = true;
        widgets = new Vector();
        getSeleniumAttributesThread = new GetSeleniumAttributesThread();
        getSeleniumAttributesThread.start();
    }

    private void stopRecordingSel()
    {
        getSeleniumAttributes = false;
    }

    private String getPath()
    {
        // Folder of the running code source, URL-decoded (e.g. %20 becomes a space). A forward
        // slash is appended to it, which works on every system.
        String path = RecorderDialogBase.class.getProtectionDomain().getCodeSource().getLocation().getPath();

        String decodedPath = path;
        try
        {
            decodedPath = URLDecoder.decode(path, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            return null;
        }

        return decodedPath.substring(0, decodedPath.lastIndexOf("/")) + "/";
    }

    /**
     * Stop the loop flags first, and remove hooks before the actions are saved, so no further
     * input is recorded. The threads may run one more tick.
     */
    private void exitDialog()
    {
        processScreenCaptures = false;
        screenCapture = false;

        unsetHooks();

        if (recordSelenium)
        {
            stopRecordingSel();
        }

        this.setVisible(false);
        parent.setVisible(true);

        if (recordingFolder != null)
        {
            // The recording is only written when a folder was created; the listener always
            // receives the image list.
            recordingFilename = recordingFolder + "/recording.rec";
            saveUnprocessedActions(recordingFilename);
        }

        recordListener.imagesRecorded(capturedImages);
        this.dispose();
    }

    /**
     * Called from hook callbacks outside the processing thread. Clicks are queued and handled on
     * the processing thread so they stay in order with moves.
     */
    protected static void handleMouseClick(GlobalMouseClick m)
    {
        unprocessedMouseClicks.add(m);
    }

    protected static void handleKeyUpClick(int keycode)
    {
        unprocessedActions.add(new KeyUpAction(keycode));
    }

    protected static void handleKeyDownClick(int keycode)
    {
        unprocessedActions.add(new KeyDownAction(keycode));
    }

    /**
     * Codes: P press, L/M/R release of button 0/1/2, V/W scroll. Other codes are ignored. Clicks
     * on the recorder dialog itself are dropped.
     */
    protected void processMouseClick(GlobalMouseClick m)
    {
        if (insideRecorderDialog(m.getX(), m.getY()) == true)
        {
            return;
        }

        if ('P' == m.getC())
        {
            unprocessedActions.add(new MousePressAction(0));
        }
        else if ('L' == m.getC())
        {
            unprocessedActions.add(new MouseReleaseAction(0));
        }
        else if ('M' == m.getC())
        {
            unprocessedActions.add(new MouseReleaseAction(1));
        }
        else if ('R' == m.getC())
        {
            unprocessedActions.add(new MouseReleaseAction(2));
        }
        else if ('V' == m.getC())
        {
            unprocessedActions.add(new MouseScrollAction(false));
        }
        else if ('W' == m.getC())
        {
            unprocessedActions.add(new MouseScrollAction(true));
        }
    }

    private BufferedImage createScreenCapture()
    {
        // Use the remote window image when it is visible.
        if (parent.isRemoteWindowVisible())
        {
            return parent.getRemoteWindow().getCurrentImage();
        }
        else
        {
            Rectangle allScreenBounds = JAutomateStudio.getAllScreenBounds();
            return createScreenCapture(allScreenBounds);
        }
    }

    private BufferedImage createScreenCapture(Rectangle screenBounds)
    {
        try
        {
            return robot.createScreenCapture(screenBounds);
        }
        catch (OutOfMemoryError e)
        {
            JOptionPane.showMessageDialog(this, "Out of memory. Increase Java heap space.");
            return null;
        }
    }

    /**
     * Hit test in the same origin-relative coordinates as getMouseLocation. With a remote window
     * nothing counts as inside.
     */
    private boolean insideRecorderDialog(int x, int y)
    {
        if (parent.isRemoteWindowVisible())
        {
            return false;
        }

        if (this.isVisible() == false)
        {
            return false;
        }

        try
        {
            int excludeX = (int) this.getLocationOnScreen().getX() - startScreenX;
            int excludeY = (int) this.getLocationOnScreen().getY() - startScreenY;

            int excludeWidth = this.getWidth();
            int excludeHeight = this.getHeight();

            if ((x >= excludeX) && (x < excludeX + excludeWidth) && (y >= excludeY) && (y < excludeY + excludeHeight))
            {
                return true;
            }
        }
        catch (Exception e)
        {
            return false;
        }

        return false;
    }

    private BufferedImage getSubimage(BufferedImage capture, int x, int y, int width, int height)
    {
        // Clamps the rectangle to the image so getSubimage never throws. Example: x 1700 on a
        // 1920-wide capture gives width min(800, 220) = 220.
        int startX = Math.min(Math.max(0, x), capture.getWidth() - 1);
        int startY = Math.min(Math.max(0, y), capture.getHeight() - 1);
        int w = Math.min(width, capture.getWidth() - startX);
        int h = Math.min(height, capture.getHeight() - startY);

        return capture.getSubimage(startX, startY, w, h);
    }

    /**
     * Ends the hook thread's message loop; the thread then removes its hooks.
     */
    protected void unsetHooks()
    {
        if (hookThreadId != 0)
        {
            User32.INSTANCE.PostThreadMessage(hookThreadId, WinUser.WM_QUIT, null, null);
            hookThreadId = 0;
        }
    }

    /**
     * Global mouse and keyboard hooks, on Windows only: elsewhere no click or key reaches the
     * recorder, and ScriptGenerator turns a stopped move into a Click.
     */
    protected void createHooks()
    {
        if (Platform.isWindows())
        {
            new HookThread().start();
        }
    }

    /**
     * Installs low-level mouse and keyboard hooks and pumps the messages that call them, until
     * unsetHooks posts WM_QUIT. Mouse positions are made relative to the top-left of all screens,
     * as getMouseLocation does; keys are Windows virtual-key codes, as ScriptGenerator reads them.
     */
    class HookThread extends Thread
    {
        private static final int WM_LBUTTONDOWN = 0x0201;
        private static final int WM_LBUTTONUP = 0x0202;
        private static final int WM_RBUTTONUP = 0x0205;
        private static final int WM_MBUTTONUP = 0x0208;
        private static final int WM_MOUSEWHEEL = 0x020A;

        // Fields, so the callbacks stay reachable while the hooks are installed.
        private WinUser.LowLevelMouseProc mouseProc;
        private WinUser.LowLevelKeyboardProc keyboardProc;

        @Override
        public void run()
        {
            hookThreadId = Kernel32.INSTANCE.GetCurrentThreadId();
            WinDef.HMODULE module = Kernel32.INSTANCE.GetModuleHandle(null);

            mouseProc = new WinUser.LowLevelMouseProc()
            {
                public WinDef.LRESULT callback(int nCode, WinDef.WPARAM wParam, WinUser.MSLLHOOKSTRUCT info)
                {
                    if (nCode >= 0)
                    {
                        int x = info.pt.x - startScreenX;
                        int y = info.pt.y - startScreenY;
                        int message = wParam.intValue();

                        if (message == WM_LBUTTONDOWN)
                        {
                            handleMouseClick(new GlobalMouseClick('P', x, y));
                        }
                        else if (message == WM_LBUTTONUP)
                        {
                            handleMouseClick(new GlobalMouseClick('L', x, y));
                        }
                        else if (message == WM_MBUTTONUP)
                        {
                            handleMouseClick(new GlobalMouseClick('M', x, y));
                        }
                        else if (message == WM_RBUTTONUP)
                        {
                            handleMouseClick(new GlobalMouseClick('R', x, y));
                        }
                        else if (message == WM_MOUSEWHEEL)
                        {
                            // The wheel delta is the high word: positive away from the user (up).
                            boolean up = ((short) (info.mouseData >> 16)) > 0;
                            handleMouseClick(new GlobalMouseClick(up ? 'V' : 'W', x, y));
                        }
                    }
                    return User32.INSTANCE.CallNextHookEx(null, nCode, wParam, new WinDef.LPARAM(Pointer.nativeValue(info.getPointer())));
                }
            };

            keyboardProc = new WinUser.LowLevelKeyboardProc()
            {
                public WinDef.LRESULT callback(int nCode, WinDef.WPARAM wParam, WinUser.KBDLLHOOKSTRUCT info)
                {
                    if (nCode >= 0)
                    {
                        int message = wParam.intValue();

                        if ((message == WinUser.WM_KEYDOWN) || (message == WinUser.WM_SYSKEYDOWN))
                        {
                            handleKeyDownClick(info.vkCode);
                        }
                        else if ((message == WinUser.WM_KEYUP) || (message == WinUser.WM_SYSKEYUP))
                        {
                            handleKeyUpClick(info.vkCode);
                        }
                    }
                    return User32.INSTANCE.CallNextHookEx(null, nCode, wParam, new WinDef.LPARAM(Pointer.nativeValue(info.getPointer())));
                }
            };

            WinUser.HHOOK mouseHook = User32.INSTANCE.SetWindowsHookEx(WinUser.WH_MOUSE_LL, mouseProc, module, 0);
            WinUser.HHOOK keyboardHook = User32.INSTANCE.SetWindowsHookEx(WinUser.WH_KEYBOARD_LL, keyboardProc, module, 0);

            WinUser.MSG message = new WinUser.MSG();
            while (User32.INSTANCE.GetMessage(message, null, 0, 0) > 0)
            {
                User32.INSTANCE.TranslateMessage(message);
                User32.INSTANCE.DispatchMessage(message);
            }

            User32.INSTANCE.UnhookWindowsHookEx(mouseHook);
            User32.INSTANCE.UnhookWindowsHookEx(keyboardHook);
        }
    }

    public boolean isImproveImages()
    {
        return improveImages;
    }

    public void setImproveImages(boolean improveImages)
    {
        this.improveImages = improveImages;
    }

    @Override
    public void mouseClicked(MouseEvent e)
    {
    }

    @Override
    public void mouseEntered(MouseEvent e)
    {
    }

    @Override
    public void mouseExited(MouseEvent e)
    {
    }

    @Override
    public void mousePressed(MouseEvent e)
    {
    }

    @Override
    public void mouseReleased(MouseEvent e)
    {
    }

    class ProcessScreenCapturesThread extends Thread
    {
        @Override
        public void run()
        {
            while (processScreenCaptures == true)
            {
                // The Stop icon alternates every 5 ticks (about 625 ms) to show that recording is
                // active.
                int progressCountRemainder = recordProgressCount % 10;
                recordProgressCount++;

                if (progressCountRemainder == 0)
                {
                    stopButton.setIcon(stopIcon);
                }
                else if (progressCountRemainder == 5)
                {
                    stopButton.setIcon(stopDisabledIcon);
                }

                if (recordSelenium)
                {
                    checkSelenium();
                }
                else
                {
                    checkMoveAndClicks();
                }

                try
                {
                    Thread.sleep(PROCESS_SCREEN_CAPTURES_INTERVAL);
                }
                catch (Exception e)
                {
                }
            }
        }
    }

    class ScreenCaptureThread extends Thread
    {
        ScreenCaptureThread()
        {
        }

        @Override
        public void run()
        {
            while (screenCapture == true)
            {
                // The "before move" capture is only refreshed while the mouse is idle, so at the
                // end of a move startMoveCapture still shows the screen as it was before the
                // pointer travelled.
                if (isMoving == false)
                {
                    startMoveCapture = createScreenCapture();

                    if (stoppedMoveCapture != null)
                    {
                        if (startMoveCapture != null)
                        {
                            // A screen that changed since the last stopped move (at least 1000
                            // weighted pixel differences) is recorded as a WaitAction so replay
                            // waits for the new screen. Clearing stoppedMoveCapture makes sure one
                            // change yields only one WaitAction until the next move stops.
                            if (isIdentical(stoppedMoveCapture, startMoveCapture, 1000) == false)
                            {
                                unprocessedActions.add(new WaitAction());
                                stoppedMoveCapture = null;
                            }
                        }
                    }
                }

                try
                {
                    Thread.sleep(SCREEN_CAPTURE_INTERVAL);
                }
                catch (Exception e)
                {
                }
            }
        }
    }

    class GetSeleniumAttributesThread extends Thread
    {
        @Override
        public void run()
        {
            while (getSeleniumAttributes == true)
            {
                try
                {
                    // Polls the focused element about every 10 ms plus driver time. Any driver
                    // error (e.g. browser closed) is ignored and polling continues.
                    Thread.sleep(10);

                    WebElement currentElement = webDriver.switchTo().activeElement();
                    if (currentElement != null)
                    {
                        String tag = currentElement.getTagName();
                        String id = currentElement.getAttribute("id");
                        String name = currentElement.getAttribute("name");
                        String value = currentElement.getAttribute("value");
                        String href = currentElement.getAttribute("href");

                        if ((tag != null) || (id != null) || (name != null) || (value != null) || (href != null))
                        {
                            if (tag == null)
                            {
                                tag = "";
                            }
                            if (id == null)
                            {
                                id = "";
                            }
                            if (name == null)
                            {
                                name = "";
                            }
                            if (value == null)
                            {
                                value = "";
                            }
                            if (href == null)
                            {
                                href = "";
                            }

                            // Attributes are packed as key=value joined by '&'. checkSelenium
                            // splits on '&', so a value containing '&' breaks the parse and the
                            // widget is dropped; each value is what follows the first '='.
                            String widget = "tag=" + tag + "&id=" + id + "&name=" + name + "&value=" + value + "&href=" + href;

                            // Only changes are queued: repeats of the latest widget (ignoring
                            // case) are skipped.
                            if (widgets.size() == 0)
                            {
                                widgets.add(widget);
                            }
                            else
                            {
                                String latestWidget = widgets.get(widgets.size() - 1);

                                if (widget.equalsIgnoreCase(latestWidget) == false)
                                {
                                    widgets.add(widget);
                                }
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                }
            }
        }
    }

    private void recordedScript(String script)
    {
        response.recordedScript(script);
    }

    /**
     * Handles one queued widget per call. Returns true when an input or select gained focus or a
     * select was seen.
     */
    public boolean checkSelenium()
    {
        if (widgets.size() == 0)
        {
            return false;
        }

        String widget = widgets.get(0);
        widgets.remove(0);

        List<String> attributes = splitString(widget, '&');
        // Anything other than exactly five fields means an '&' inside a value, and the widget is
        // dropped.
        if (attributes.size() != 5)
        {
            return false;
        }

        List<String> keyValue = splitString(attributes.get(0), '=');
        String tagName = keyValue.get(1);
        keyValue = splitString(attributes.get(1), '=');
        String attributeId = attributes.get(1).substring(keyValue.get(0).length() + 1);
        keyValue = splitString(attributes.get(2), '=');
        String attributeName = attributes.get(2).substring(keyValue.get(0).length() + 1);
        keyValue = splitString(attributes.get(3), '=');
        String attributeValue = attributes.get(3).substring(keyValue.get(0).length() + 1);
        keyValue = splitString(attributes.get(4), '=');
        String href = attributes.get(4).substring(keyValue.get(0).length() + 1);

        String widgetId = tagName + "&" + attributeId + "&" + attributeName;
        boolean identifiedSeleniumChange = false;

        if ((tagName.equalsIgnoreCase("input") == true) || (tagName.equalsIgnoreCase("select") == true))
        {
            // A click is recorded only when focus moves to a different input/select. An id is
            // preferred over a name; with neither, nothing is recorded.
            if (lastSelectedWidgetId.equalsIgnoreCase(widgetId) == false)
            {
                identifiedSeleniumChange = true;

                if (attributeId.trim().length() > 0)
                {
                    unprocessedActions.add(new SeleniumClickAction("id", attributeId));
                }
                else if (attributeName.trim().length() > 0)
                {
                    unprocessedActions.add(new SeleniumClickAction("name", attributeName));
                }
            }
        }

        if (tagName.equalsIgnoreCase("a") == true)
        {
            if (href.trim().length() > 0)
            {
                unprocessedActions.add(new SeleniumGetUrlAction(href));
            }
        }

        if (tagName.equalsIgnoreCase("select") == true)
        {
            // A select value that starts with "Error" is treated as empty. Only a changed value is
            // recorded.
            if ((attributeValue == null) || (attributeValue.startsWith("Error") == true))
            {
                attributeValue = "";
            }

            if ((attributeValue.trim().length() > 0) && (attributeValue.equalsIgnoreCase(lastSelectedSeleniumValue) == false))
            {
                lastSelectedSeleniumValue = attributeValue;
                unprocessedActions.add(new SeleniumSelectValueAction(attributeValue));
            }

            identifiedSeleniumChange = true;
        }

        lastSelectedWidgetId = widgetId;

        return identifiedSeleniumChange;
    }

    /**
     * Splits on every delimiter and keeps empty fields, e.g. "a==b" gives ["a", "", "b"]. An empty
     * string gives [""].
     */
    public static List<String> splitString(String s, char delimiter)
    {
        List<String> v = new ArrayList();

        StringBuffer b = new StringBuffer();

        for (int i = 0; i < s.length(); i++)
        {
            char nextChar = s.charAt(i);

            if (nextChar == delimiter)
            {
                v.add(b.toString());
                b = new StringBuffer();
            }
            else
            {
                b.append(nextChar);
            }
        }

        v.add(b.toString());

        return v;
    }

    /**
     * The folder is named by the current second. Two recordings in the same second share a folder.
     * Returns null if it cannot be created, and nothing is saved then.
     */
    private String createNewRecordingFolder()
    {
        String dateTimeString = simpleRecordingDateTime.format(new Date());

        String newImageFolder = "recordings/" + dateTimeString + "/images";
        File newImageFolderFile = new File(newImageFolder);

        if (newImageFolderFile.exists())
        {
        }
        else if (newImageFolderFile.mkdirs() == false)
        {
            return null;
        }

        return "recordings/" + dateTimeString;
    }

    private boolean saveUnprocessedActions(String filepath)
    {
        try
        {
            FileOutputStream fileOut = new FileOutputStream(filepath);
            ObjectOutputStream out = new ObjectOutputStream(fileOut);
            // Serializes the whole static action Vector; every queued action must be Serializable.
            out.writeObject(unprocessedActions);
            out.close();
            fileOut.close();
        }
        catch (Exception e)
        {
            return false;
        }

        return true;
    }

    public String getRecordingFilename()
    {
        return recordingFilename;
    }

    public void setRecordingFilename(String recordingFilename)
    {
        this.recordingFilename = recordingFilename;
    }

    /**
     * Approximate pixel diff: checks only every other pixel on even rows and even columns, then
     * odd rows and odd columns, so half the pixels are sampled and each mismatch counts as 2.
     * Comparison covers only the overlapping area; size differences alone never make images
     * differ. Returns false as soon as the weighted count reaches maxDiff, e.g. 500 mismatching
     * samples with maxDiff 1000.
     */
    private static boolean isIdentical(BufferedImage image1, BufferedImage image2, int maxDiff)
    {
        long total = 0;

        int width1 = image1.getWidth();
        int height1 = image1.getHeight();
        int width2 = image2.getWidth();
        int height2 = image2.getHeight();

        for (int y = 0; (y < height1) && (y < height2); y += 2)
        {
            for (int x = 0; (x < width1) && (x < width2); x += 2)
            {
                if (compareRGB(image1.getRGB(x, y), image2.getRGB(x, y)) == false)
                {
                    total += 2;

                    if (total >= maxDiff)
                    {
                        return false;
                    }
                }
            }
        }

        for (int y = 1; (y < height1) && (y < height2); y += 2)
        {
            for (int x = 1; (x < width1) && (x < width2); x += 2)
            {
                if (compareRGB(image1.getRGB(x, y), image2.getRGB(x, y)) == false)
                {
                    total += 2;

                    if (total >= maxDiff)
                    {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Channels match when each of red, green and blue differs by less than 4 (0..3); alpha is
     * ignored. For example 0x102030 and 0x132233 match, 0x102030 and 0x142030 do not.
     */
    private static boolean compareRGB(int a, int b)
    {
        final int mask = 0xFF;
        int aRed = (a >> 16) & mask;
        int aGreen = (a >> 8) & mask;
        int aBlue = a & mask;
        int bRed = (b >> 16) & mask;
        int bGreen = (b >> 8) & mask;
        int bBlue = b & mask;

        final int diff = 4;
        if ((Math.abs(aRed - bRed) < diff) && (Math.abs(aBlue - bBlue) < diff) && (Math.abs(aGreen - bGreen) < diff))
        {
            return true;
        }
        else
        {
            return false;
        }
    }
}
