/*
 * Turns a saved recording of user actions into script text for the studio. generateScript reads a
 * serialized Vector of actions, shows a progress dialog and starts a background thread. That
 * thread trims and filters the list, then repeatedly matches rule patterns against the head of the
 * remaining actions and appends one command line per match to a shared buffer. Mouse-move rules
 * cut a region around the pointer from the saved capture and store it as a PNG in the image
 * folder, and the script refers to that image. Key actions become bracketed tokens that are folded
 * into Write text. When the thread finishes, the whole buffer is handed to the response callback.
 */
package dravotra;

import com.sun.jna.Platform;

import jautomate.Box;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.imageio.ImageIO;

public class ScriptGenerator {

  private JAutomateStudio parent;
  /**
   * Maps each saved cut image path (before the root folder is prepended) to the capture file it
   * was cut from. createMoveCommand fills it and getImageInCapture exposes it.
   */
  private Properties imageInCapture = new Properties();
  private ResponseInterface response;
  private boolean reviseRecordedCommands = false;
  private boolean recordKeyStrokes = true;
  private boolean improveImages = true;
  private ImageProgressDialog imageProgressDialog = null;
  /**
   * Static, so it is shared by every instance. generateScript replaces it with the loaded list,
   * and processActions trims and filters it before reading it.
   */
  private static Vector<Action> unprocessedActions = new Vector<Action>();
  //
  //Result string
  //
  private StringBuffer responseStringBuffer = null;
  private String recordingFilename;
  /**
   * Suffix that getUniqueId appends to the millisecond clock so that ids made in the same
   * millisecond differ. It cycles through 0 to 99.
   */
  private int counter = 0;
  /**
   * Set as soon as any Selenium action is translated. From then on typed text is emitted as
   * WriteText instead of Write. No code here resets it.
   */
  private boolean seleniumScript = false;

  public ScriptGenerator(JAutomateStudio parent, String recordingFilename) {
    this.parent = parent;
    this.recordingFilename = recordingFilename;
  }

  /**
   * Returns true as soon as the worker thread starts, not when the script is ready. The text
   * reaches the caller later through response.recordedScript, and only if at least one command was
   * produced. Returns false if the recording cannot be read or if setup throws.
   */
  public boolean generateScript(ResponseInterface response) {
    this.response = response;

    // A fresh buffer for each run. It must exist before the thread starts, because recordedScript
    // appends to it.
    responseStringBuffer = new StringBuffer();

    try {
      // Retrieve recorded actions
      unprocessedActions = loadUnprocessedActions(recordingFilename);
      // Null means the file could not be opened, deserialized or cast (see
      // loadUnprocessedActions).
      if (unprocessedActions == null)
        return false;

      // The dialog's maximum is the raw action count. processActions later reports positions in
      // the list after a trailing press and unneeded waits have been removed.
      imageProgressDialog = new ImageProgressDialog(parent, unprocessedActions.size());
      imageProgressDialog.setVisible(true);
      //
      // Process actions, generate script 
      //
      // Runs off the calling thread so the progress dialog can update while images are cut and
      // saved.
      new ProcessActionsThread().start();
    } catch (Exception e) {

      return false;
    }

    return true;
  }

  /**
   * Failure is printed and reported as false. Every caller then returns null, so the action
   * produces no command.
   */
  protected boolean savePngImage(BufferedImage image, String filepath) {
    try {
      ImageIO.write(image, "png", new File(filepath));
      return true;
    } catch (Exception e) {
      System.out.println("Failed to save image: " + e.toString());
      return false;
    }
  }

  /**
   * Reads a stored flag that defaults to "yes" when the property is absent. The flag is set to
   * "no" only when the user ticks the dialog's option, so until then the help appears after every
   * successful generation.
   */
  private void displayCommandWizardInstructionIfNeeded() {
    String firstTime = parent.getProperties().getProperty("command_wizard_first_time", "yes");
    if ("yes".equals(firstTime)) {
      String text = "<div style=\"text-align: center;\"><br/><br/>Modify your script using the commands in the <b>Command List</b>:<br/><br/>"
          + "<b>Click</b> - click on an image.<br/>"
          + "<b>Write</b> - write a text.<br/>"
          + "<b>WaitVerify</b> - verify that an image appears.<br/>"
          + "<b>Wait</b> - delay the script.<br/>"
          + "<b>Call</b> - call another script.</div>";

      InstructionDialog dialog = new InstructionDialog(parent, "Adjusting a Script", text, false, false, false, true);
      dialog.setVisible(true);
      if (dialog.doNotShowThisMessageAgain()) {
        parent.getProperties().setProperty("command_wizard_first_time", "no");
      }
    }
  }

  /**
   * Any exception gives null. ImageIO.read also returns null when no reader accepts the file.
   * Callers treat null as "skip this command".
   */
  private BufferedImage loadImage(String filename) {
    try {
      File file = new File(filename);
      return ImageIO.read(file);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Clamps the requested rectangle so it starts at or after 0 and does not run past the right or
   * bottom edge. Example: capture width 1000, x = 900, width = 400 gives w = min(400, 100) = 100.
   */
  private BufferedImage getSubimage(BufferedImage capture, int x, int y, int width, int height) {
    int startX = Math.max(0, x);
    int startY = Math.max(0, y);
    int w = Math.min(width, capture.getWidth() - startX);
    int h = Math.min(height, capture.getHeight() - startY);

    return capture.getSubimage(startX, startY, w, h);
  }

  /**
   * Runs the whole translation off the caller's thread. The dialog is hidden whatever the outcome,
   * but the command help is shown only when processActions reports that it processed a nonempty
   * list.
   */
  class ProcessActionsThread extends Thread {

    @Override
    public void run() {
      boolean processed = processActions();

      if (imageProgressDialog != null)
        imageProgressDialog.setVisible(false);

      if (processed) {
        // FIRST TIME USAGE
        displayCommandWizardInstructionIfNeeded();
      }
    }
  }

  /**
   * Walks an index over the filtered list. At each position it passes the remaining tail to
   * processNextActions and advances by the number of actions that call consumed. It returns false
   * without calling the response when nothing was recorded.
   */
  private boolean processActions() {
    if (unprocessedActions.size() == 0)
      return false;

    // If the last action on the list is a 
    // mouse press, delete it.
    if (unprocessedActions.elementAt(unprocessedActions.size() - 1) instanceof MousePressAction) {
      // A trailing press has no matching release. Left in place, it could pair with a move before
      // it and produce a DragStart.
      unprocessedActions.remove(unprocessedActions.size() - 1);
    }

    // Filtering must happen before the loop, so the pattern rules see only waits that can form a
    // WaitMouseMove, Wait or similar command.
    unprocessedActions = removeNotNeededWaitActions(unprocessedActions);

    // Interpret recorded actions, 
    // translate them into command strings
    int i = 0;
    while (i < unprocessedActions.size()) {
      if (imageProgressDialog != null) {
        imageProgressDialog.setCurrentValue(i);
        imageProgressDialog.toFront();
      }

      // Copying the tail lets processNextActions always match from index 0.
      Vector<Action> nextActions = new Vector<Action>();
      for (int nextIndex = i; nextIndex < unprocessedActions.size(); nextIndex++) {
        nextActions.add(unprocessedActions.get(nextIndex));
      }

      int noActionsProcessed = processNextActions(nextActions);

      // Zero means no rule matched. Advancing by one keeps the loop moving, and the unmatched
      // action is dropped from the script.
      if (noActionsProcessed == 0) {
        i += 1;
      } else
        i += noActionsProcessed;
    }

    // If every action was skipped or failed, the response is never called.
    if (responseStringBuffer.length() > 0) {
      response.recordedScript(responseStringBuffer.toString());
    }

    return true;
  }

  /**
   * Every non-wait action is kept. A wait survives only when it has actions on both sides and one
   * of three cases holds: it sits between two moves; a key press follows and the previous action
   * is not a key release; or a scroll follows and the previous action is not a scroll. The three
   * cases are mutually exclusive, so a wait is never added twice. Example: Move, Wait, Move keeps
   * the wait, while KeyUp, Wait, KeyDown drops it.
   */
  private Vector<Action> removeNotNeededWaitActions(Vector<Action> nextActions) {
    Vector<Action> remainingActions = new Vector<Action>();
    Action previousAction = null;
    for (int i = 0; i < nextActions.size(); i++) {
      Action action = nextActions.get(i);
      if (action instanceof WaitAction) {
        // Keep a wait only between moves, before the first key press or before the first scroll
        if (previousAction != null && nextActions.size() > i + 1) {
          Action nextAction = nextActions.get(i + 1);
          if (previousAction instanceof MouseMoveAction && nextAction instanceof MouseMoveAction) {
            remainingActions.add(action);
          }
          if (!(previousAction instanceof KeyUpAction) && nextAction instanceof KeyDownAction) {
            remainingActions.add(action);
          }

          if (!(previousAction instanceof MouseScrollAction) && nextAction instanceof MouseScrollAction) {
            remainingActions.add(action);
          }
        }
      } else {
        remainingActions.add(action);
      }
      // Dropped waits still become the previous action. In Wait, Wait, KeyDown, the second wait
      // therefore sees a wait, not a key release, before it.
      previousAction = action;
    }

    return remainingActions;
  }

  /**
   * Rules are tried in a fixed order and the first match returns the number of actions it
   * consumed. Longer mouse sequences are tested before shorter ones, so a triple click is never
   * read as a double click or a single click. The release button numbers map to commands as 0 =
   * left, 1 = middle, 2 = right, as the emitted commands show. A rule that matches still consumes
   * its actions even when no command text could be built.
   */
  private int processNextActions(Vector<Action> nextActions) {
    if (nextActions.size() >= 2) {
      Action first = nextActions.elementAt(0);
      Action second = nextActions.elementAt(1);
      // A wait followed by a move is not handled here. No later rule starts with a wait, so it
      // falls through to 0 and processActions skips it. The move before it may already have used
      // it in the WaitMouseMove rule.
      if (first instanceof WaitAction && !(second instanceof MouseMoveAction)) {
        WaitAction waitAction = (WaitAction) first;
        String command = getWaitCommand(waitAction);
        if (command != null) {
          recordedScript(command, first.getTime(), false);
        }
        return 1;
      }
    }

    // Moves flagged for verification become WaitVerify
    if (nextActions.size() >= 1) {
      Action first = nextActions.elementAt(0);

      if (first instanceof MouseMoveAction) {
        MouseMoveAction mouseMoveAction = (MouseMoveAction) first;
        // A move flagged for verification is consumed alone, before any click pattern can start
        // with it.
        if (mouseMoveAction.isVerify()) {
          String command = getMoveCommand(mouseMoveAction, "WaitVerify");
          if (command != null) {
            recordedScript(command, first.getTime(), false);
          }
          return 1;
        }
      }
    }

    if (nextActions.size() >= 7) {
      Action first = nextActions.elementAt(0);
      Action second = nextActions.elementAt(1);
      Action third = nextActions.elementAt(2);
      Action fourth = nextActions.elementAt(3);
      Action fifth = nextActions.elementAt(4);
      Action sixth = nextActions.elementAt(5);
      Action seventh = nextActions.elementAt(6);

      if (first instanceof MouseMoveAction && second instanceof MousePressAction && third instanceof MouseReleaseAction && fourth instanceof MousePressAction && fifth instanceof MouseReleaseAction && sixth instanceof MousePressAction && seventh instanceof MouseReleaseAction) {
        MouseReleaseAction firstRelease = (MouseReleaseAction) third;
        MouseReleaseAction secondRelease = (MouseReleaseAction) fifth;
        MouseReleaseAction thirdRelease = (MouseReleaseAction) seventh;
        // All three releases must be left-button, and the span from the move to the last release
        // must be under 1350 ms. Example: move at 10000 and last release at 11200 gives 1200, so
        // the result is TripleClick. If the last release is at 11400, the double-click test runs
        // next.
        if (firstRelease.getMouseButton() == 0 && secondRelease.getMouseButton() == 0 && thirdRelease.getMouseButton() == 0 && (seventh.getTime() - first.getTime()) < 1350) {
          // Triple click the left mouse button
          //
          String command = getMoveCommand((MouseMoveAction) first, "TripleClick");
          if (command != null) {
            recordedScript(command, seventh.getTime(), false);
          }

          return 7;
        }
      }
    }

    if (nextActions.size() >= 5) {
      Action first = nextActions.elementAt(0);
      Action second = nextActions.elementAt(1);
      Action third = nextActions.elementAt(2);
      Action fourth = nextActions.elementAt(3);
      Action fifth = nextActions.elementAt(4);

      if (first instanceof MouseMoveAction && second instanceof MousePressAction && third instanceof MouseReleaseAction && fourth instanceof MousePressAction && fifth instanceof MouseReleaseAction) {
        MouseReleaseAction firstRelease = (MouseReleaseAction) third;
        MouseReleaseAction secondRelease = (MouseReleaseAction) fifth;
        // Same idea with a 900 ms window measured from the move to the second release.
        if (firstRelease.getMouseButton() == 0 && secondRelease.getMouseButton() == 0 && (fifth.getTime() - first.getTime()) < 900) {
          //DoubleClick
          String command = getMoveCommand((MouseMoveAction) first, "DoubleClick");
          if (command != null) {
            recordedScript(command, fifth.getTime(), false);
          }

          return 5;
        }
      }
    }

    if (nextActions.size() >= 4) {
      Action first = nextActions.elementAt(0);
      Action second = nextActions.elementAt(1);
      Action third = nextActions.elementAt(2);
      Action fourth = nextActions.elementAt(3);

      // A left release followed at once by a right release, with only one press recorded between
      // them.
      if (first instanceof MouseMoveAction && second instanceof MousePressAction && third instanceof MouseReleaseAction && fourth instanceof MouseReleaseAction) {
        MouseReleaseAction firstRelease = (MouseReleaseAction) third;
        MouseReleaseAction secondRelease = (MouseReleaseAction) fourth;
        if (firstRelease.getMouseButton() == 0 && secondRelease.getMouseButton() == 2) {
          //
          // Left click followed by a right release
          //
          String command = getMoveCommand((MouseMoveAction) first, "LeftRightClick");
          if (command != null) {
            recordedScript(command, fourth.getTime(), false);
          }
          return 4;
        }
      }
    }

    if (nextActions.size() >= 3) {
      Action first = nextActions.elementAt(0);
      Action second = nextActions.elementAt(1);
      Action third = nextActions.elementAt(2);

      // A right or middle release in this position does not match here or in the move-plus-release
      // rule below, because the second action is a press.
      if (first instanceof MouseMoveAction && second instanceof MousePressAction && third instanceof MouseReleaseAction) {
        MouseReleaseAction firstRelease = (MouseReleaseAction) third;
        if (firstRelease.getMouseButton() == 0) {
          //
          // Click left button -> Click box
          //
          String command = getMoveCommand((MouseMoveAction) first, "Click");
          if (command != null) {
            recordedScript(command, third.getTime(), false);
          }
          return 3;
        }
      }
    }

    if (nextActions.size() >= 2) {
      Action first = nextActions.elementAt(0);
      Action second = nextActions.elementAt(1);

      // A move followed directly by a release, with no press recorded. This rule handles only the
      // right and middle buttons; the left button falls to the DragDrop rule.
      if (first instanceof MouseMoveAction && second instanceof MouseReleaseAction) {
        MouseReleaseAction mouseRelease = (MouseReleaseAction) second;

        if (mouseRelease.getMouseButton() == 2) {
          //
          // Right click
          //
          String command = getMoveCommand((MouseMoveAction) first, "RightClick");
          if (command != null) {
            recordedScript(command, second.getTime(), false);
          }
          return 2;
        } else if (mouseRelease.getMouseButton() == 1) {
          //
          // Middle click
          //
          String command = getMoveCommand((MouseMoveAction) first, "MiddleClick");
          if (command != null) {
            recordedScript(command, second.getTime(), false);
          }
          return 2;
        }
      }
    }

    if (nextActions.size() >= 2) {
      Action first = nextActions.elementAt(0);
      Action second = nextActions.elementAt(1);

      // A press and release with no move before it. A plain positional click is written, with no
      // image.
      if (first instanceof MousePressAction && second instanceof MouseReleaseAction) {
        MouseReleaseAction mouseRelease = (MouseReleaseAction) second;

        if (mouseRelease.getMouseButton() == 0) {
          //
          // Left click
          //
          recordedScript("MouseLeftClick\n", second.getTime(), true);
          return 2;
        } else if (mouseRelease.getMouseButton() == 2) {
          //
          // Right click
          //
          recordedScript("MouseRightClick\n", second.getTime(), true);
          return 2;
        } else if (mouseRelease.getMouseButton() == 1) {
          //
          // Middle click
          //
          recordedScript("MouseMiddleClick\n", second.getTime(), true);
          return 2;
        }
      }
    }

    if (nextActions.size() >= 2) {
      Action first = nextActions.elementAt(0);
      Action second = nextActions.elementAt(1);

      // A left press after a move opens a drag. The matching left release after a later move
      // becomes DragDrop in the next rule.
      if (first instanceof MouseMoveAction && second instanceof MousePressAction) {
        MousePressAction mousePress = (MousePressAction) second;

        if (mousePress.getMouseButton() == 0) {
          String command = getMoveCommand((MouseMoveAction) first, "DragStart");
          if (command != null) {
            recordedScript(command, second.getTime(), false);
          }
          return 2;
        }
      }
    }

    if (nextActions.size() >= 2) {
      Action first = nextActions.elementAt(0);
      Action second = nextActions.elementAt(1);

      if (first instanceof MouseMoveAction && second instanceof MouseReleaseAction) {
        MouseReleaseAction mouseRelease = (MouseReleaseAction) second;

        if (mouseRelease.getMouseButton() == 0) {
          String command = getMoveCommand((MouseMoveAction) first, "DragDrop");
          if (command != null) {
            recordedScript(command, second.getTime(), false);
          }

          return 2;
        }
      }
    }

    if (nextActions.size() >= 2) {
      Action first = nextActions.elementAt(0);
      Action second = nextActions.elementAt(1);

      // Consumes only the move. The wait is then handled on the next pass: it becomes Wait unless
      // another move follows it. Example: move at 5000 and wait at 6500 gives a delta of 1500,
      // which is at most 2000, so the command is WaitMouseMove on Windows and Click elsewhere. The
      // Math.abs call makes the order of the two timestamps irrelevant.
      if (first instanceof MouseMoveAction && second instanceof WaitAction) {
        long delta = Math.abs(first.getTime() - second.getTime());

        if (delta <= 2000) {
          String defaultCommand = "WaitMouseMove";
          if (!Platform.isWindows())
            defaultCommand = "Click";

          String command = getMoveCommand((MouseMoveAction) first, defaultCommand);
          if (command != null) {
            recordedScript(command, first.getTime(), false);
          }
          return 1;
        }
      }
    }

    if (nextActions.size() >= 1) {

      Action first = nextActions.elementAt(0);

      // Consumes the whole run of consecutive key actions and stops at the first action of another
      // kind. The keystrokes table is local to this run, so held-key state does not carry into the
      // next run. Every key action counts as consumed, even when its token is empty.
      if (first instanceof KeyUpAction || first instanceof KeyDownAction) {

        String typedText = "";
        Hashtable<String, String> keystrokes = new Hashtable<String, String>();

        int noActions = 0;
        Action lastAction = null;
        for (Action action : nextActions) {

          if (action instanceof KeyUpAction) {

            lastAction = action;

            KeyUpAction key = (KeyUpAction) action;

            // The remote-window mapping receives no held-key table, so the duplicate filtering in
            // getKeyText does not apply on this path.
            if (parent.isRemoteWindowVisible())
              typedText = typedText + RemoteWindow.getKeyText(true, key.getKeycode());
            else
              typedText = typedText + getKeyText(true, key.getKeycode(), keystrokes);

            noActions++;
          } else if (action instanceof KeyDownAction) {
            lastAction = action;

            KeyDownAction key = (KeyDownAction) action;

            // Enter ends the current Write command
            if (key.getKeycode() == 13) {
              if (parent.isRemoteWindowVisible())
                typedText = typedText + RemoteWindow.getKeyText(false, key.getKeycode());
              else
                typedText = typedText + getKeyText(false, key.getKeycode(), keystrokes);

              noActions++;

              // Enter flushes the text gathered so far, including its own token, as one command.
              // Each typed line therefore becomes its own Write.
              if (typedText.length() > 0) {
                String scriptText = getTypedTextCommand(typedText);
                if (scriptText != null) {
                  recordedScript(scriptText, action.getTime(), true);
                  typedText = "";
                }
              }
            } else {
              if (parent.isRemoteWindowVisible())
                typedText = typedText + RemoteWindow.getKeyText(false, key.getKeycode());
              else
                typedText = typedText + getKeyText(false, key.getKeycode(), keystrokes);

              noActions++;
            }
          } else
            break;
        }

        // Text left after the run is flushed and stamped with the time of the last key action.
        if (typedText.length() > 0 && lastAction != null) {
          String scriptText = getTypedTextCommand(typedText);
          if (scriptText != null) {
            recordedScript(scriptText, lastAction.getTime(), true);
          }
        }

        return noActions;
      }

    }

    if (nextActions.size() >= 1) {

      Action first = nextActions.elementAt(0);

      // Sums the scroll steps in the run: down adds 1 and up subtracts 1. A move is absorbed only
      // when the next action is another scroll. Example: Down, Down, Move, Up consumes 4 actions
      // and writes "MouseScroll 1".
      if (first instanceof MouseScrollAction) {

        int scrollSteps = 0;
        int noActions = 0;
        Action lastAction = null;

        int actionNo = 0;
        for (Action action : nextActions) {

          if (action instanceof MouseScrollAction) {
            lastAction = action;
            MouseScrollAction mouseScrollAction = (MouseScrollAction) action;
            if (mouseScrollAction.isScrollDown()) {
              scrollSteps++;
              noActions++;
            } else {
              scrollSteps--;
              noActions++;
            }
          } else if (action instanceof MouseMoveAction) {
            // Moves between scroll steps are absorbed into the scroll
            if (nextActions.size() > actionNo + 1) {
              Action nextAction = nextActions.get(actionNo + 1);
              if (nextAction instanceof MouseScrollAction) {
                noActions++;
              } else
                break;
            } else
              break;
          } else
            break;

          // The foreach gives no index, so this counter supplies the position used for the
          // one-step look-ahead.
          actionNo++;
        }

        // Scrolls that cancel out to 0 are consumed but write nothing.
        if (scrollSteps != 0 && lastAction != null) {
          recordedScript("MouseScroll " + scrollSteps + "\n", lastAction.getTime(), true);
        }

        return noActions;

      }

    }

    //
    // Selenium commands
    //
    if (nextActions.size() >= 1) {

      Action first = nextActions.elementAt(0);

      if (first instanceof SeleniumClickAction) {

        // This flag changes how every later typed text is written (see getTypedTextCommand).
        seleniumScript = true;

        SeleniumClickAction seleniumClickAction = (SeleniumClickAction) first;

        // Only id and name attributes produce a command. Any other attribute is consumed silently.
        // The value is placed between quotes exactly as recorded.
        if ("id".equalsIgnoreCase(seleniumClickAction.getAttribute())) {
          recordedScript("ClickId \"" + seleniumClickAction.getValue() + "\"\n", first.getTime(), false);
        } else if ("name".equalsIgnoreCase(seleniumClickAction.getAttribute())) {
          recordedScript("ClickName \"" + seleniumClickAction.getValue() + "\"\n", first.getTime(), false);
        }

        return 1;
      }

    }

    if (nextActions.size() >= 1) {

      Action first = nextActions.elementAt(0);

      if (first instanceof SeleniumSelectValueAction) {

        seleniumScript = true;

        // Only the last of consecutive selections is recorded
        if (nextActions.size() >= 2) {
          Action second = nextActions.elementAt(1);
          if (second instanceof SeleniumSelectValueAction) {
            return 1;
          }
        }

        SeleniumSelectValueAction seleniumSelectValueAction = (SeleniumSelectValueAction) first;

        recordedScript("SelectValue \"" + seleniumSelectValueAction.getValue() + "\"\n", first.getTime(), false);
        return 1;
      }

    }

    if (nextActions.size() >= 1) {

      Action first = nextActions.elementAt(0);

      if (first instanceof SeleniumGetUrlAction) {

        seleniumScript = true;

        SeleniumGetUrlAction seleniumGetUrlAction = (SeleniumGetUrlAction) first;

        // Skip repeated requests for the same URL
        if (nextActions.size() >= 2) {
          Action second = nextActions.elementAt(1);
          if (second instanceof SeleniumGetUrlAction) {
            SeleniumGetUrlAction seleniumGetUrlActionNext = (SeleniumGetUrlAction) second;
            // Only an adjacent repeat is skipped, and the comparison ignores case. In a run of
            // equal URLs only the last one is written.
            if (seleniumGetUrlAction.getUrl().equalsIgnoreCase(seleniumGetUrlActionNext.getUrl())) {
              return 1;
            }
          }
        }

        recordedScript("GetUrl \"" + seleniumGetUrlAction.getUrl() + "\"\n", first.getTime(), false);
        return 1;
      }

    }

    // Signals no match, so processActions skips one action.
    return 0;
  }

  /**
   * A wait without a capture gives a bare "Wait". It returns null if the capture file cannot be
   * loaded or its image not saved, and the caller then writes nothing for that action.
   */
  private String getWaitCommand(WaitAction wait) {
    String command = "Wait";

    if (wait.getCapture() == null)
      return command + "\n";

    BufferedImage capture = loadImage(wait.getCapture());
    if (capture == null)
      return null;

    String id = getUniqueId();

    // filepath is where the image is written, after the root folder is prepended. The script
    // itself contains the {ImageFolder} form.
    String filepath = JAutomateStudio.getImageFolder() + "/" + id + ".png";
    String filepathRel = "{ImageFolder}/" + id + ".png";

    //
    // Save
    //

    if (!savePngImage(capture, parent.addRootFolder(filepath)))
      return null;

    return command + " \"" + filepathRel + "\"" + "\n";
  }

  /**
   * Returns null when the capture cannot be loaded. Each caller then writes no command but still
   * consumes the actions.
   */
  private String getMoveCommand(MouseMoveAction move, String defaultCommand) {

    // Load screen capture
    BufferedImage capture = loadImage(move.getCapture());
    if (capture == null)
      return null;

    // The cut is positioned around getX and getY. The screen location is passed through as well.
    return getMoveCommand(capture, move.getCapture(), move.getX(), move.getY(), (int) move.getLocation().getX(), (int) move.getLocation().getY(), defaultCommand);
  }

  /**
   * The box spans from (xc - 200, yc - 100) to (xc + 199, yc + 99). Framing the capture with 200
   * px of black on each side and shifting the box by +200 lets a pointer near an edge still be
   * cut. Example: xc = 50 gives box x = -150, which becomes 50 in the framed image, inside the
   * black margin. The frame is wider than the vertical margin needs, and getSubimage clamps what
   * remains at the far edges.
   */
  private String getMoveCommand(BufferedImage capture, String captureFilename, int xc, int yc, int screenX, int screenY, String defaultCommand) {
    // Cut the rectangle
    Box box = new Box(xc - 200, yc - 100, xc + 199, yc + 99);

    //
    // Frame the capture so the cut may extend past its edges
    //
    BufferedImage framedImage = frameImage(capture, Color.black, 200);

    //
    // Cut the image according to box
    //
    BufferedImage imageCut = getSubimage(framedImage, (box.getX() + 200), (box.getY() + 200), box.getWidth(), box.getHeight());

    return createMoveCommand(captureFilename, imageCut, defaultCommand);
  }

  /**
   * Builds a new RGB image that is larger by frameWidth on every side, fills it with the color,
   * and draws the original at the offset. Example: 1920x1080 with a frame of 200 gives 2320x1480.
   * Any alpha in the source is lost because of TYPE_INT_RGB.
   */
  public BufferedImage frameImage(BufferedImage i, Color frameColor, int frameWidth) {

    int w = i.getWidth() + frameWidth * 2;
    int h = i.getHeight() + frameWidth * 2;

    BufferedImage frameImg = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);

    Graphics2D g = frameImg.createGraphics();
    g.setBackground(frameColor);
    g.setColor(frameColor);
    g.fillRect(0, 0, w, h);

    g.drawImage(i, frameWidth, frameWidth, i.getWidth(), i.getHeight(), null);

    return frameImg;
  }

  /**
   * Saves the cut under a unique id and records which capture it came from. For WaitVerify it also
   * appends a region found by detectBox, starting from the center of the cut. Other commands get
   * only the quoted image path.
   */
  private String createMoveCommand(String captureFilename, BufferedImage imageCut, String defaultCommand) {

    String id = getUniqueId();
    String filepath = JAutomateStudio.getImageFolder() + "/" + id + ".png";
    String filepathRel = "{ImageFolder}/" + id + ".png";

    if (!savePngImage(imageCut, parent.addRootFolder(filepath)))
      return null;

    // The key is the path before the root folder is added, so it matches the image-folder form
    // rather than the absolute path.
    imageInCapture.put(filepath, captureFilename);

    String command = defaultCommand;

    if (command.equals("WaitVerify")) {
      int centerX = imageCut.getWidth() / 2;
      int centerY = imageCut.getHeight() / 2;
      Box box = JAutomateStudio.detectBox(imageCut, centerX, centerY, 7, 7, 7, 7, true, 200, 100, true);
      return (command + " \"" + filepathRel + "\"" + " " + box.getX() + " " + box.getY() + " " + box.getWidth() + " " + box.getHeight() + "\n");
    }

    return (command + " \"" + filepathRel + "\"" + "\n");

  }

  /**
   * Generates the script text for a key press or release
   * 
   * @param keyUp
   *          True if key is released
   * @param keyCode
   *          Windows virtual key code
   * @param keystrokes
   *          Keys currently held down
   * @return Command keyword
   */
  public static String getKeyText(boolean keyUp, int keyCode, Hashtable<String, String> keystrokes) {

    //
    // When a key is released
    //
    if (keyUp) {
      // A release counts only if a press of the same code is still held. Non-modifier releases
      // return "", so only modifier releases appear in the text. Example: press 160, press 65,
      // release 65, release 160 gives "[SHIFT_PRESS]a[SHIFT_RELEASE]", which interpretTypedText
      // later turns into "A".
      if (!keystrokes.containsKey("d" + keyCode)) {
        //
        // Eliminate double "key releases"
        //
        return "";
      }

      //
      // Remove key stroke 
      //
      keystrokes.remove("d" + keyCode);

      switch (keyCode) {
      case 91:
        return "[WINDOWS_RELEASE]";
      case 160:
        return "[SHIFT_RELEASE]";
      case 161:
        return "[SHIFT_RELEASE]";
      case 162:
        return "[CTRL_RELEASE]";
      case 163:
        return "[CTRL_RELEASE]";
      case 164:
        return "[ALT_RELEASE]";
      case 165:
        return "[ALT_GR_RELEASE]";
      }

      return "";
    }

    // A second press of a key already held gives nothing until that key is released. The removal
    // above re-enables the key after release.
    if (keystrokes.containsKey("d" + keyCode)) {
      //
      // Eliminate double "key presses"
      //
      return "";
    }

    // The key is marked as held before it is mapped, so even codes with no text are tracked and
    // their later release is accepted.
    keystrokes.put("d" + keyCode, "");

    //
    // Handle special characters
    //
    if (keyCode >= 65 && keyCode <= 90) {
      // Letters are always emitted in lower case by adding 'a' - 'A' (32). Example: 65 becomes
      // 'a'. Upper case is restored later from the shift tokens.
      char c = (char) (keyCode + ('a' - 'A'));
      return "" + c;
    } else if (keyCode >= 48 && keyCode <= 57) {
      // Numbers on the main keyboard
      char c = (char) (keyCode);
      // Codes 48 to 57 equal the ASCII digits, so the cast gives the digit itself.
      return "" + c;
    } else if (keyCode >= 96 && keyCode <= 105) {
      //
      // Numpad
      //
      char c = (char) (keyCode - 96 + 48);
      // Example: 99 - 96 + 48 = 51, which is '3', giving "[NUMPAD3]".
      return "[NUMPAD" + c + "]";
    }

    switch (keyCode) {

      // Action keys

    case 13:
      return "[ENTER]";
    case 9:
      return "[TAB]";
    case 27:
      return "[ESCAPE]";
    case 8:
      return "[BACKSPACE]";
    case 32:
      return " ";
    case 46:
      return "[DELETE]";
    case 33:
      return "[PAGE_UP]";
    case 34:
      return "[PAGE_DOWN]";
    case 37:
      return "[LEFT]";
    case 39:
      return "[RIGHT]";
    case 38:
      return "[UP]";
    case 40:
      return "[DOWN]";
    case 35:
      return "[END]";
    case 36:
      return "[HOME]";

    // These codes map to fixed characters whatever modifiers are held. Shift is handled only for
    // letters, in interpretTypedText.
    case 186:
      return "\u00A8";

    case 187:
      return "+"; // unicode: 43

    case 188:
      return ","; // unicode: 44

    case 189:
      return "-"; // unicode: 45

    case 190:
      return "."; // unicode: 46

    case 191: // &#039
      return "'";

    case 192:
      return "\u00F6";

    case 221:
      return "\u00e5";

    case 222: // Windows: Ascii 228
      return "\u00e4";

    case 220: // §
      return "\u00A7";

    case 226:
      return "<";

    case 112:
      return "[F1]";
    case 113:
      return "[F2]";
    case 114:
      return "[F3]";
    case 115:
      return "[F4]";
    case 116:
      return "[F5]";
    case 117:
      return "[F6]";
    case 118:
      return "[F7]";
    case 119:
      return "[F8]";
    case 120:
      return "[F9]";
    case 121:
      return "[F10]";
    case 122:
      return "[F11]";
    case 123:
      return "[F12]";

    case 45:
      return "[INSERT]";

      //
      //Key press
      //
    case 162:
      return "[CTRL_PRESS]";
    case 163:
      return "[CTRL_PRESS]";
    case 164:
      return "[ALT_PRESS]";
    case 165:
      return "[ALT_GR_PRESS]";
    case 91:
      return "[WINDOWS_PRESS]";
    case 160:
      return "[SHIFT_PRESS]";
    case 161:
      return "[SHIFT_PRESS]";
    }
    // Unlisted codes give no text but stay marked as held until released.
    return "";
  }

  public boolean isRecordKeyStrokes() {
    return recordKeyStrokes;
  }

  public void setRecordKeyStrokes(boolean recordKeyStrokes) {
    this.recordKeyStrokes = recordKeyStrokes;
  }

  /**
   * Returns null only for empty text. The Selenium flag chooses between the two write commands.
   */
  private String getTypedTextCommand(String typedText) {

    if (typedText.length() > 0) {

      if (seleniumScript) {
        return "WriteText \"" + interpretTypedText(typedText) + "\"\n";
      } else
        return "Write \"" + interpretTypedText(typedText) + "\"\n";
    }
    return null;
  }

  /**
   * Scans the token string one character at a time and replaces known token sequences. Each skip
   * is the token length minus one, because the loop adds one more. For example, the @ sequence is
   * 12 + 14 + 1 + 14 + 16 = 57 characters, so i advances by 56.
   */
  private String interpretTypedText(String typedText) {

    try {

      boolean uppercase = false;

      StringBuffer scriptText = new StringBuffer();
      for (int i = 0; i < typedText.length(); i++) {
        String substring = typedText.substring(i);

        //
        //Check if it contains a @
        //
        if (substring.startsWith("[CTRL_PRESS][ALT_GR_PRESS]2[CTRL_RELEASE][ALT_GR_RELEASE]")) {
          scriptText.append("@");
          i += 56;

          //
          //Check if it contains a Windows-press
          //
        } else if (substring.startsWith("[WINDOWS_PRESS][WINDOWS_RELEASE]")) {
          scriptText.append("[WINDOWS]");
          i += 31;

          //
          //Check if it starts pressing a Shift-key
          //
        } else if (substring.startsWith("[SHIFT_PRESS]")) {
          // Shift turns on upper case only if everything up to the next release is alphabetic.
          // Example: "[SHIFT_PRESS]ab[SHIFT_RELEASE]c" gives "ABc". Otherwise the "[" is copied
          // and scanning continues, so the token and its later release stay in the text literally.
          // An empty span counts as alphabetic and simply disappears.
          int index = substring.indexOf("[SHIFT_RELEASE]");
          if (index > 0) {
            String shiftedChars = substring.substring(13, index);
            if (isAlphabetic(shiftedChars)) {
              uppercase = true;
              i += 12;
            } else {
              scriptText.append(typedText.charAt(i));
            }
          } else {
            scriptText.append(typedText.charAt(i));
          }

          //
          //Check if a Shift-key is released
          //
        } else if (uppercase && substring.startsWith("[SHIFT_RELEASE]")) {
          // Reached only while upper case is on. A release with no matching accepted press is
          // copied through as literal text.
          uppercase = false;
          i += 14;

        } else {

          char c = typedText.charAt(i);

          if (uppercase && Character.isAlphabetic(c)) {

            scriptText.append(Character.toUpperCase(c));

          } else {

            scriptText.append(typedText.charAt(i));
          }
        }
      }

      // Any exception during the scan returns the input unchanged rather than partly converted
      // text.
      return scriptText.toString();

    } catch (Exception e) {

      //
      //Return not modified
      //
      return typedText;
    }
  }

  /**
   * Returns true for an empty string, which interpretTypedText relies on to drop an empty shift
   * press/release pair.
   */
  private boolean isAlphabetic(String s) {
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (!Character.isAlphabetic(c))
        return false;
    }
    return true;
  }

  protected void unsetHooks() {
  }

  protected void createHooks() {
  }

  public boolean isImproveImages() {
    return improveImages;
  }

  public void setImproveImages(boolean improveImages) {
    this.improveImages = improveImages;
  }

  public Properties getImageInCapture() {
    return imageInCapture;
  }

  public boolean isReviseRecordedCommands() {
    return reviseRecordedCommands;
  }

  public void setReviseRecordedCommands(boolean reviseRecordedCommands) {
    this.reviseRecordedCommands = reviseRecordedCommands;
  }

  /**
   * All command text reaches the result buffer only through this method, in the order the rules
   * match.
   */
  private void recordedScript(String script, long timestamp, boolean insertDelay) {
    responseStringBuffer.append(script);
  }

  /**
   * The cast is unchecked. Only the outer object is verified as a Vector, not the type of its
   * elements.
   */
  @SuppressWarnings("unchecked")
  private Vector<Action> loadUnprocessedActions(String filepath) {
    try (FileInputStream fileIn = new FileInputStream(filepath);
        ObjectInputStream in = new ObjectInputStream(fileIn)) {
      // The file must hold one serialized Vector of actions. Any read or cast error returns null,
      // and generateScript then reports failure; the streams are closed either way.
      return (Vector<Action>) in.readObject();
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Concatenates the clock in milliseconds with the counter. Two ids made in the same millisecond
   * differ by their counter, for example "1234560" and "1234561".
   */
  private String getUniqueId() {
    long millis = System.currentTimeMillis();
    String id = "" + millis + (counter++);
    // The counter wraps after 99, so the suffix has at most two digits.
    if (counter > 99)
      counter = 0;

    return id;
  }

}
